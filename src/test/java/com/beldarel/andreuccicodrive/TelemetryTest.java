/*
 * Checks that usage events and drive data reach the Parse server, reading them back through count,
 * which limits each query to this installation and polls, since the objects appear only some time
 * after the clicks. One test picks a level on LevelActivity and expects one view event and one
 * level-selected event. The other runs a full navigation against a local StubServer serving the
 * TomTom URL and forces three car points before pausing and stopping. It expects one route, three
 * points, and one start, pause and cancel event each.
 */
package com.beldarel.andreuccicodrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.TomTomRouteService;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Usage events and drive telemetry reach the Parse server. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    /**
     * A fresh folder for the stub server's files, removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void screensSendTheirUsageEvents() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Clicking layoutBase is what must produce the level value "base" queried below.
        Robolectric.buildActivity(LevelActivity.class).setup().get().findViewById(R.id.layoutBase).performClick();

        assertEquals(1, count(ParseQuery.getQuery("view").whereEqualTo("screen", "LevelActivity").whereEqualTo("platform", "android"), 1));
        assertEquals(1, count(ParseQuery.getQuery("event_level_selected").whereEqualTo("level", "base"), 1));
    }

    /** While navigating, the route, the start event and the car's points (one at most every 9 s) are saved on the server. */
    @Test
    public void aDriveSavesItsRouteStartEventAndPoints() throws Exception {
        // Its URL is set as the tomtom.url system property and cleared in the finally block, so
        // later tests in the same JVM do not see it.
        StubServer tomtom = new StubServer(0, tmp.newFolder(), RoutingTest.KEY);
        System.setProperty("tomtom.url", tomtom.getUrl());
        try {
            MapsActivityTest.setServerConfig("{\"tk\": \"" + RoutingTest.KEY + "\"}");
            RoutingTest.fix(RoutingTest.CASALPIANO, 0, 5);
            MapsActivity map = (MapsActivity) Start.launch();
            RoutingTest.waitFor(() -> RoutingTest.KEY.equals(TomTomRouteService.apiKey));
            map.findViewById(R.id.whereToBox).performClick();
            ((TextView) map.findViewById(R.id.textAddress)).setText("44.223366,10.558644");
            // The destination is typed as a latitude,longitude pair; after the mic button click
            // the test waits for activeRoute to be set before starting navigation.
            map.findViewById(R.id.buttonMic).performClick();
            RoutingTest.waitFor(() -> RoutingTest.get(map, "activeRoute") != null);
            map.findViewById(R.id.textStartNavigation).performClick();
            // tiltEnabled turning true is the test's sign that navigation is running.
            RoutingTest.waitFor(() -> (Boolean) RoutingTest.get(map, "tiltEnabled"));

            // the car stands at the start; the location timer reads it every second and queues a point
            // once the last one is 9 s old, here made so three times
            List<?> pending = RoutingTest.get(map, "pendingParseObjects");
            // lastPointTime is reset by reflection to the epoch, so the last point always looks
            // older than 9 s. Each round then waits for the pending queue to grow to exactly 1, 2
            // and then 3. queued is a final copy because the lambda cannot capture the loop
            // variable.
            Field lastPointTime = MapsActivity.class.getDeclaredField("lastPointTime");
            lastPointTime.setAccessible(true);
            for (int points = 1; points <= 3; points++) {
                lastPointTime.set(map, new Date(0));
                final int queued = points;
                RoutingTest.waitFor(() -> pending.size() == queued);
            }
            // Read before the navigation ends, for the distance and duration that the start event
            // must carry.
            Route route = RoutingTest.get(map, "activeRoute");
            map.onPauseNavigation(null);
            map.onStopNavigation(null);

            assertEquals(1, count(ParseQuery.getQuery("Route"), 1));
            String routeId = ParseQuery.getQuery("Route").whereEqualTo("installationId",
                    ParseInstallation.getCurrentInstallation().getInstallationId()).getFirst().getString("routeId");
            // Points are matched through the routeId of this installation's single route, and
            // exactly three are expected.
            assertEquals(3, count(ParseQuery.getQuery("Point").whereEqualTo("routeId", routeId), 3));
            // The event fields are stored as strings, so distanceMeters and durationSeconds are
            // turned to text. Level "3" and instructions "1" must match as well.
            assertEquals(1, count(ParseQuery.getQuery("event_start_navigation").whereEqualTo("length", "" + route.distanceMeters)
                    .whereEqualTo("level", "3").whereEqualTo("instructions", "1").whereEqualTo("time", "" + route.durationSeconds), 1));
            assertEquals(1, count(ParseQuery.getQuery("event_pause"), 1));
            assertEquals(1, count(ParseQuery.getQuery("event_cancel_navigation"), 1));
        } finally {
            // Runs even when an assertion fails, so the server port and the property never leak
            // into the next test.
            tomtom.stop();
            System.clearProperty("tomtom.url");
        }
    }

    /** How many objects of this installation the query finds once at least expected are there, or after 5 s. */
    static int count(ParseQuery<ParseObject> query, int expected) throws Exception {
        // Adds the installation filter to the caller's query object itself. The loop runs up to 50
        // rounds of about 100 ms and returns as soon as the count reaches expected, or else the
        // last count seen. Objects that arrive after that point are not noticed.
        query.whereEqualTo("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        int found = 0;
        for (int i = 0; i < 50 && found < expected; i++) {
            Start.idle(100);
            found = query.count();
        }
        return found;
    }
}
