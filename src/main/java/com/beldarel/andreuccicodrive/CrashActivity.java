/*
 * Shows the crash text from the "exception" extra and uploads a crash log to Parse. On a
 * background thread it exports the app log through LogManager and falls back to the exception text
 * when that fails. It stores the result as a ParseFile named after the current date, then links
 * the file to a new "AndroidLog" object with the device model. A button returns to MapsActivity.
 */
package com.beldarel.andreuccicodrive;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.util.LogManager;
import com.beldarel.andreuccicodrive.util.ThreadUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("CrashActivity", "create");

        setContentView(R.layout.activity_crash);

        Intent intent = getIntent();
        final String exception = intent.getStringExtra("exception");

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {

                Log.d("CrashActivity", "exception " + exception);

                byte[] logData = null;

                // The package name must be set before exporting; an IOException or
                // InterruptedException leaves logData null.
                try {
                    LogManager.getInstance().setPackageName("com.beldarel.andreuccicodrive");
                    LogManager.getInstance().exportLog();
                    logData = LogManager.getInstance().readLog();
                } catch (IOException e) {
                } catch (InterruptedException e) {
                }

                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy.MM.dd");
                Date curDate = new Date();
                // Year, month and day joined by dots, so each day's upload file is named
                // year.month.day.txt.
                String name = sdfDate.format(curDate);

                // With no exported log, the report still uploads, carrying the exception text
                // encoded in the platform default charset.
                if (logData == null) {
                    logData = exception.toString().getBytes();
                }

                final ParseFile file = new ParseFile(name + ".txt", logData);

                // The AndroidLog record is built in the save callback so it references the file
                // after its save completes; the callback's exception argument is not examined.
                file.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        ParseObject obj = new ParseObject("AndroidLog");
                        obj.put("logfile", file);
                        obj.put("device", MainApplication.getDeviceModel());
                        try {
                            obj.saveEventually();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            }
        });

        TextView report = (TextView)findViewById(R.id.textViewReport);
        report.setText(exception);
    }

    /**
     * Starts MapsActivity, blocks the calling thread for 100 ms, then closes this screen.
     */
    public void onClick(View view) {
        startActivity(new Intent(this, MapsActivity.class));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        finish();
    }
}
