/*
 * Base for the app's screens. On every resume it requests a banner ad when the current layout
 * holds an adView, and it reports a "view" analytics event named after the screen class. It also
 * provides a back handler and a dialog helper that can be called from any thread.
 */
package com.beldarel.andreuccicodrive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.beldarel.andreuccicodrive.util.Analytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

public class BaseActivity extends AppCompatActivity {
    private AdView adView;

    @Override
    protected void onResume() {
        super.onResume();
        // Looked up on each resume, after the subclass has set its content view; layouts without
        // it give null and skip the ad request.
        adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adView.loadAd(adRequest);
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("screen", getLocalClassName());
        Analytics.sendEvent("view",params);
    }

    public void onBack(View v) {
        finish();
    }

    protected void showMessageDialog(final String title, final String message) {
        // Posted to the UI thread because callers such as the log upload in SettingsActivity run
        // on a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder;
                // API 21 and above use the Material alert theme, older devices the default one.
                if (Build.VERSION.SDK_INT >= 21) {
                    builder = new AlertDialog.Builder(BaseActivity.this,
                            android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(BaseActivity.this);
                }

                builder
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        });
    }
}
