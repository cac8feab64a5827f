package com.beldarel.andreuccicodrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Shows a home label when the "addressType" extra equals Address.TYPE_HOME and a work label for
 * any other value, including when extras are missing. goHomeWorkAddress finishes with RESULT_OK
 * and the "pos" and "name" extras, and it does nothing while address is null.
 */
public class HomeWorkSelect extends Activity {
    private LatLng position;
    private Address address;
    private int addressType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home_work_select);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // get address type
        Bundle b = getIntent().getExtras();
        // -1 stays only when the intent has no extras; with extras but no "addressType" key,
        // getInt gives 0.
        addressType = -1;
        if (b != null) {
            addressType = b.getInt("addressType");
        }

        if (addressType == Address.TYPE_HOME) {
            findViewById(R.id.homeText).setVisibility(View.VISIBLE);
            findViewById(R.id.workText).setVisibility(View.GONE);
        } else {
            findViewById(R.id.homeText).setVisibility(View.GONE);
            findViewById(R.id.workText).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without an address this click is ignored and the screen stays open.
     */
    public void goHomeWorkAddress(View view) {
        if (address != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("pos", position);
            returnIntent.putExtra("name", address.getName());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }
}
