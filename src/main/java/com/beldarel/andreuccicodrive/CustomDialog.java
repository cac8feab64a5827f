/*
 * Yes/no confirmation screen. Each button copies the extras of the starting intent into the result
 * and finishes with RESULT_OK or RESULT_CANCELED, so the caller gets back whatever identifying
 * data it sent along with the answer.
 */
package com.beldarel.andreuccicodrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class CustomDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirmation_remove);
    }

    public void returnNo(View view) {
        Bundle b = getIntent().getExtras();

        Intent returnIntent = new Intent();
        returnIntent.putExtras(b);

        setResult(Activity.RESULT_CANCELED, returnIntent);

        finish();
    }

    public void returnYes(View view) {
        Bundle b = getIntent().getExtras();

        Intent returnIntent = new Intent();
        returnIntent.putExtras(b);

        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }
}
