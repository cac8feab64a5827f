package com.beldarel.andreuccicodrive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.beldarel.andreuccicodrive.util.Analytics;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.parse.ParseUser;

import java.util.HashMap;

import pl.pawelkleczkowski.customgauge.CustomGauge;

/**
 * Lets the user choose a driving level stored in the "LEVEL" preference: 0 base, 1 advanced, 2
 * expert. The stored level's panel is highlighted light grey 200 ms after creation. Choosing a
 * level saves it, updates the highlights, sends an "event_level_selected" analytics event and
 * closes the screen. Advanced also needs a logged-in Parse user; without one, a dialog offers to
 * open the account screen.
 */
public class LevelActivity extends BaseActivity {
    private LinearLayout baseLayout;
    private LinearLayout advancedLayout;
    private LinearLayout expertLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        baseLayout = (LinearLayout) findViewById(R.id.layoutBase);
        advancedLayout = (LinearLayout) findViewById(R.id.layoutAvanzato);
        expertLayout = (LinearLayout) findViewById(R.id.layoutExpert);
        // Each gauge shows a fixed value, 1 to 3, matching its level panel.
        CustomGauge gBase = (CustomGauge) findViewById(R.id.levelSpeedometerBase);
        gBase.setValue(1);
        CustomGauge gAdvanced = (CustomGauge) findViewById(R.id.levelSpeedometerAvanzato);
        gAdvanced.setValue(2);
        CustomGauge gExpert = (CustomGauge) findViewById(R.id.levelSpeedometerExpert);
        gExpert.setValue(3);
        // The highlight runs 200 ms after creation. Any stored value other than 0, 1 or 2
        // highlights the base panel, as 0 does.
        baseLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (PreferencesHelper.getInt("LEVEL", 0)) {
                    case 0:
                        baseLayout.setBackgroundColor(0xffdddddd);
                        break;
                    case 1:
                        advancedLayout.setBackgroundColor(0xffdddddd);
                        break;
                    case 2:
                        expertLayout.setBackgroundColor(0xffdddddd);
                        break;
                    default:
                        baseLayout.setBackgroundColor(0xffdddddd);
                        break;
                }
            }
        }, 200);
    }

    /**
     * Opaque light grey (0xffdddddd) marks the chosen panel and opaque white clears the other two
     * before the screen closes.
     */
    public void onBaseSelected(View view) {
        PreferencesHelper.putInt("LEVEL", 0);
        baseLayout.setBackgroundColor(0xffdddddd);
        expertLayout.setBackgroundColor(0xffffffff);
        advancedLayout.setBackgroundColor(0xffffffff);
        HashMap<String, String> params = new HashMap<>();
        params.put("level", "base");
        Analytics.sendEvent("event_level_selected", params);
        finish();
    }

    public void onAvanzatoSelected(View view) {
        // No current Parse user means advanced cannot be chosen; the stored level stays unchanged.
        if (ParseUser.getCurrentUser() == null) {
            AlertDialog.Builder builder;

            // From API 21 the dialog uses the Material alert theme; older devices get the default
            // builder theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }

            builder.setTitle(getString(R.string.title_login_required))
                    .setMessage(R.string.message_login_required)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes opens AccountActivity with "asklogin" set to true; this screen
                            // stays open underneath.
                            Intent intent = new Intent(LevelActivity.this, AccountActivity.class);
                            intent.putExtra("asklogin", true);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            // Logged-in path: store 1, highlight the advanced panel, report "advanced" and close.
            PreferencesHelper.putInt("LEVEL", 1);
            advancedLayout.setBackgroundColor(0xffdddddd);
            expertLayout.setBackgroundColor(0xffffffff);
            baseLayout.setBackgroundColor(0xffffffff);
            HashMap<String, String> params = new HashMap<>();
            params.put("level", "advanced");
            Analytics.sendEvent("event_level_selected", params);
            finish();
        }
    }

    /**
     * Unlike advanced, expert is saved without any login check.
     */
    public void onExpertSelected(View view) {
        PreferencesHelper.putInt("LEVEL", 2);
        expertLayout.setBackgroundColor(0xffdddddd);
        baseLayout.setBackgroundColor(0xffffffff);
        advancedLayout.setBackgroundColor(0xffffffff);
        HashMap<String, String> params = new HashMap<>();
        params.put("level", "expert");
        Analytics.sendEvent("event_level_selected", params);
        finish();
    }

    /**
     * Layout click handler; the system back key does not call this overload.
     */
    public void onBackPressed(View view) {
        finish();
    }
}
