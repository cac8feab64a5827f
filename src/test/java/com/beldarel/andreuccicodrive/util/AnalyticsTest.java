package com.beldarel.andreuccicodrive.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.beldarel.andreuccicodrive.MainApplication;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A usage event reaches the Parse server that MainApplication connects to (server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void sentEventIsSavedOnTheServer() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // A normal permission, granted when the app is installed; Robolectric grants none by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        String screen = "AnalyticsTest-" + UUID.randomUUID();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("screen", screen);

        Analytics.sendEvent("view", params);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("view").whereEqualTo("screen", screen);
        int found = 0;
        for (int i = 0; i < 100 && found == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            found = query.count();
        }
        assertEquals(1, found);
        ParseObject event = query.getFirst();
        assertEquals("android", event.getString("platform"));
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), event.getString("installationId"));
    }
}
