package com.beldarel.andreuccicodrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Usage events and drive telemetry reach the Parse server. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    @Test
    public void screensSendTheirUsageEvents() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Robolectric.buildActivity(LevelActivity.class).setup().get().findViewById(R.id.layoutBase).performClick();

        assertEquals(1, count(ParseQuery.getQuery("view").whereEqualTo("screen", "LevelActivity"), 1));
        assertEquals(1, count(ParseQuery.getQuery("event_level_selected").whereEqualTo("level", "base"), 1));
    }

    /** How many objects of this installation the query finds once at least expected are there, or after 5 s. */
    static int count(ParseQuery<ParseObject> query, int expected) throws Exception {
        query.whereEqualTo("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        int found = 0;
        for (int i = 0; i < 50 && found < expected; i++) {
            Start.idle(100);
            found = query.count();
        }
        return found;
    }
}
