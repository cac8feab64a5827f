/*
 * Raises an exception through the default handler that MainApplication installs, then follows it
 * to the crash screen, the report on the Parse server and the restart of the map screen. A live
 * server is needed, since the upload is found by querying AndroidLog.
 */
package com.beldarel.andreuccicodrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    /** The crash screen shows the report, uploads it to the server and restarts the map screen. */
    @Test
    public void uncaughtExceptionOpensTheCrashScreenWithTheReport() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // start sits a second before now, so a log created at the moment of the call still passes
        // the createdAt filter.
        Date start = new Date(System.currentTimeMillis() - 1000);
        // A random suffix lets the search tell this run's report from earlier ones.
        String boom = "boom " + UUID.randomUUID();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(boom));

        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        assertTrue(crash.getStringExtra("exception").startsWith("java.lang.IllegalStateException: " + boom));
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        assertEquals(crash.getStringExtra("exception"), ((TextView) screen.findViewById(R.id.textViewReport)).getText().toString());

        // here no system log can be exported, so the report itself is uploaded
        ParseQuery<ParseObject> logs = ParseQuery.getQuery("AndroidLog").whereGreaterThan("createdAt", start).whereDoesNotExist("noteLogfile");
        boolean uploaded = false;
        // Polls up to 50 times, 100 ms apart, reading every matching log's file until one contains
        // the marker.
        for (int i = 0; i < 50 && !uploaded; i++) {
            Start.idle(100);
            for (ParseObject log : logs.find()) {
                uploaded |= new String(log.getParseFile("logfile").getData(), "UTF-8").contains(boom);
            }
        }
        assertTrue(uploaded);

        // A click on the crash screen opens the map screen again and finishes the crash screen.
        screen.onClick(null);
        assertEquals(MapsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
