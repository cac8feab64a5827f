/*
 * Shows the about screen by inflating activity_about on top of whatever BaseActivity sets up.
 */
package com.beldarel.andreuccicodrive;

import android.os.Bundle;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
