/*
 * Drives the map screen end to end under Robolectric: address and coordinate search, route
 * planning and the choice between alternatives, navigation, replanning, dictation, offline routing
 * and the recent-places store. The routing and search requests go to a local server started for
 * each test. Before each test, startServers starts that server, points the app at it through the
 * tomtom.url property and the remote config, and puts the device at Casalpiano. Each test then
 * calls launch, which sets the shared activity and map fields, before touching either. The helpers
 * make progress by running the main looper with real time, and the NoPlatformGeocoder shadow
 * answers platform geocoding from a fixed list.
 */
package com.beldarel.andreuccicodrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.GraphhopperRouteAdapter;
import com.beldarel.andreuccicodrive.adapter.RouteAdapter;
import com.beldarel.andreuccicodrive.adapter.TomTomRouteService;
import com.beldarel.andreuccicodrive.guidance.Instruction2;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.beldarel.andreuccicodrive.views.DelayAutoCompleteTextView;
import com.graphhopper.directions.api.client.model.GeocodingLocation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import stubserver.Routing;
import stubserver.StubServer;

/** Search and routing from the map screen, against the TomTom stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoutingTest.NoPlatformGeocoder.class)
public class RoutingTest {
    /**
     * Serves as the server's key and as the remote config's "tk"; launch knows the config has been
     * applied once TomTomRouteService.apiKey equals it.
     */
    static final String KEY = "routing-test-key";
    /** Places of stubs/data/places.csv. */
    static final LatLng CASALPIANO = new LatLng(44.215, 10.538), STATION = new LatLng(44.211901, 10.542199),
            POGGIOVENTO = new LatLng(44.223366, 10.558644), TRATTORIA = new LatLng(44.218035, 10.559353),
            ROCCA_SERENA = new LatLng(44.217554, 10.567648);

    /**
     * Gives each test's server a fresh folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by startServers; the activity and map fields stay null until launch runs, which is why
     * stopServer checks activity first.
     */
    StubServer server;
    MapsActivity activity;
    MapboxMap map;

    @Before
    public void startServers() throws Exception {
        server = new StubServer(0, tmp.newFolder(), KEY);
        // The property is cleared in stopServer, so the address of a server that has stopped
        // doesn't reach later test classes.
        System.setProperty("tomtom.url", server.getUrl());
        // Lists "it" among the offline countries, which the offline-graph test relies on when it
        // stores its "it.*" preferences.
        MapsActivityTest.setServerConfig("{\"tk\": \"" + KEY + "\", \"offline_countries\": \"it,fr\"}");
        // Speed 0 and 5 m accuracy at Casalpiano; the tests that plan from the device's position
        // assert that routes start within 30 m of this point.
        fix(CASALPIANO, 0, 5);
    }

    @After
    public void stopServer() {
        if (activity != null) activity.onDestroy(); // its location timer stops: no guidance left running into later tests
        server.stop();
        System.clearProperty("tomtom.url");
        // The list is static, so addresses added by one test would otherwise be returned to every
        // later one.
        NoPlatformGeocoder.found.clear();
    }

    void launch() throws Exception {
        activity = (MapsActivity) Start.launch();
        waitFor(() -> KEY.equals(TomTomRouteService.apiKey));  // the remote config's "tk"
        // The map has no public getter on the activity, so the private field is read by reflection
        // through get.
        map = get(activity, "mapboxMap");
        // the "where to" prompt opens the origin and destination fields
        activity.findViewById(R.id.whereToBox).performClick();
    }

    @Test
    public void searchPlansRoutesAndAnotherAlternativeIsChosen() throws Exception {
        android.location.Address hill = new android.location.Address(Locale.ITALY);  // no street, no town
        hill.setFeatureName("Poggio Alto");
        hill.setAdminArea("Toscana");
        hill.setLatitude(44.226);
        hill.setLongitude(10.552);
        // Added before launch because the shadow returns every listed address for any query,
        // whatever the typed text.
        NoPlatformGeocoder.found.add(hill);
        launch();
        pick(R.id.textAddress, "poggio", "Poggiovento");

        // The returned list is the map's own polylines list, so the colour checks below see later
        // changes to it.
        List<Polyline> lines = waitForRoutes(2);
        ListView routeList = (ListView) activity.findViewById(R.id.listViewRoute);
        RouteAdapter routes = (RouteAdapter) routeList.getAdapter();
        assertEquals(2, routes.getCount());
        // the fastest (through the valley) is highlighted, the shortest (over the pass) is the alternative
        int blue = activity.getResources().getColor(R.color.uccinav_blue);
        assertEquals(blue, lines.get(0).getColor());
        // The alternative (index 1) must be strictly shorter than the highlighted route, which is
        // the fastest.
        assertTrue(routes.getRoute(1).distanceMeters < routes.getRoute(0).distanceMeters);
        assertNear(POGGIOVENTO, last(routes.getRoute(0).points), 30);

        // the first row, bound on a recycled view (the second's), picks the first route
        View row = routes.getView(0, routes.getView(1, null, routeList), routeList);
        row.performClick();
        assertEquals(blue, lines.get(0).getColor());
        assertNotEquals(blue, lines.get(1).getColor());

        // a tap on the second line picks it and shows its distance and time; navigation then follows it
        TextView info = (TextView) activity.findViewById(R.id.textNavRouteInfo);
        // Kept so the check after the switch can show that the distance and time text changed.
        String first = info.getText().toString();
        // The listener is called directly, as a tap would; the looper idle that follows runs
        // whatever work the selection posts.
        map.polylineClickListener.onPolylineClick(lines.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(blue, lines.get(1).getColor());
        assertNotEquals(blue, lines.get(0).getColor());
        assertNotEquals(first, info.getText().toString());
        // Accepts texts such as "850 m 5 min" or "3 Km  12 min", with one or more spaces before
        // the minutes.
        assertTrue(info.getText().toString().matches("\\d+ (m|Km) +\\d+ min"));
        activity.findViewById(R.id.textStartNavigation).performClick();
        waitFor(() -> activity.findViewById(R.id.headerNavigationView).isShown());
        // Once navigation starts, the first polyline on the map must carry exactly the points of
        // the route chosen by the tap.
        assertEquals(routes.getRoute(1).points, map.polylines.get(0).points);

        // a pan locks the camera away from the user; "Centra" brings it back
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(45, 9)).build()));
        // Each camera-move-started listener is called by hand with the gesture reason, so the
        // activity treats the move as a user pan and locks the camera.
        for (MapboxMap.OnCameraMoveStartedListener l : map.cameraMoveStartedListeners) {
            l.onCameraMoveStarted(MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE);
        }
        assertTrue((Boolean) get(activity, "cameraLocked"));
        click("Centra");
        assertFalse((Boolean) get(activity, "cameraLocked"));
        // Within 1 m of the fix set in startServers, so "Centra" returns to the device's position
        // and not to an earlier camera target.
        assertNear(CASALPIANO, map.getCameraPosition().target, 1);
    }

    @Test
    public void aStartPointSetInTheOriginFieldLeadsTheRouteAndSwappingReplans() throws Exception {
        launch();
        pick(R.id.textAddress0, "stazione", "Stazione di Casalpiano, Viale della Stazione");
        pick(R.id.textAddress, "poggio", "Poggiovento");
        // Both alternatives must start at the station picked as origin and not at the device's
        // position.
        for (Polyline line : waitForRoutes(2)) {
            assertNear(STATION, line.points.get(0), 30);
            assertNear(POGGIOVENTO, last(line.points), 30);
        }

        click("Inverti");
        // Waits until the newest polyline starts at Poggiovento, which shows the swapped plan has
        // been drawn.
        waitFor(() -> map.polylines.size() > 0 && near(POGGIOVENTO, map.polylines.get(map.polylines.size() - 1).points.get(0), 30));
        // Gives any redraw still pending time to finish, so the count of exactly 2 confirms the
        // pre-swap lines were removed and not left beside the new ones.
        idle(500);
        assertEquals(2, map.polylines.size());
        for (Polyline line : map.polylines) {
            assertNear(POGGIOVENTO, line.points.get(0), 30);
            assertNear(STATION, last(line.points), 30);
        }
    }

    @Test
    public void typedCoordinatesWithAWaypointLeadToARoute() throws Exception {
        launch();
        // the trattoria as a waypoint, then Poggiovento in degrees, minutes and seconds
        ((DelayAutoCompleteTextView) activity.findViewById(R.id.textAddress)).setText("44.218035,10.559353;441324N 0103331");
        // With text already in the field, this click plans from that text here, and no speech
        // recognizer starts.
        activity.findViewById(R.id.buttonMic).performClick();

        Route route = ((RouteAdapter) waitForRouteList()).getRoute(0);
        assertNear(CASALPIANO, route.points.get(0), 30);
        assertNear(POGGIOVENTO, last(route.points), 30);
        boolean viaTrattoria = false;
        for (Instruction2 step : route.steps) {
            // One highlighted waypoint step in the result shows that the route really passes the
            // trattoria.
            viaTrattoria |= step.highlighted && step.type == Instruction2.LOCATION_WAYPOINT;
        }
        assertTrue(viaTrattoria);
    }

    @Test
    public void aWrongCoordinateWarnsAndPlansNothing() throws Exception {
        launch();
        ((DelayAutoCompleteTextView) activity.findViewById(R.id.textAddress)).setText("44.2n,10.5");
        activity.findViewById(R.id.buttonMic).performClick();
        // Gives any planning two seconds to start, so the empty-map checks below mean it never
        // began.
        idle(2000);

        assertTrue(alerted(R.string.maps_wrong_coordinate));
        assertEquals(View.GONE, activity.findViewById(R.id.indicatorLayout).getVisibility());
        assertTrue(map.polylines.isEmpty());
        // No finish marker titled "Arrivo" may be placed for the rejected input.
        for (Marker marker : map.markers) {
            assertNotEquals("Arrivo", marker.getTitle());
        }

        // a place a few metres away gives no route worth driving: the calculating panel goes away
        ((DelayAutoCompleteTextView) activity.findViewById(R.id.textAddress)).setText("44.21505,10.538");
        activity.findViewById(R.id.buttonMic).performClick();
        // Checked right after the click: the calculating panel appears at once and must then close
        // without any line being drawn.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicatorLayout).getVisibility());
        waitFor(() -> activity.findViewById(R.id.indicatorLayout).getVisibility() == View.GONE);
        assertTrue(map.polylines.isEmpty());
    }

    @Test
    public void aLongPressOnTheMapLeadsToARoute() throws Exception {
        launch();
        // The first long-click listener sets the destination at the pressed point; the mic click
        // then plans to it.
        map.mapLongClickListeners.get(0).onMapLongClick(TRATTORIA);
        activity.findViewById(R.id.buttonMic).performClick();

        List<Polyline> lines = waitForRoutes(1);
        assertNear(CASALPIANO, lines.get(0).points.get(0), 30);
        assertNear(TRATTORIA, last(lines.get(0).points), 30);
    }

    @Test
    public void aDictatedAddressLeadsToARoute() throws Exception {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        // Without a resolvable activity for ACTION_RECOGNIZE_SPEECH, the package manager reports
        // that no speech recognizer exists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        launch();
        activity.findViewById(R.id.buttonMic).performClick();
        // A recognizer that has received an intent has started listening, so the results can be
        // delivered.
        waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("rocca serena")));
        // A single recognition result with confidence 0.9.
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[]{0.9f});
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);

        AutoCompleteTextView destination = (AutoCompleteTextView) activity.findViewById(R.id.textAddress);
        // The heard words are put into the destination field; the place is then picked from the
        // suggestions that the words bring up.
        waitFor(() -> destination.getText().toString().equals("rocca serena"));
        destination.requestFocus();
        choose(destination, "Rocca Serena");
        assertNear(ROCCA_SERENA, last(waitForRoutes(1).get(0).points), 30);

        // on the places screen: nothing heard ends the listening; words heard without scores fill the search
        AddressActivity places = Robolectric.buildActivity(AddressActivity.class).setup().get();
        View listening = places.findViewById(R.id.pb_loading_indicator);
        // An empty result list: the loading indicator shown on ready-for-speech must go away.
        dictate(places, new ArrayList<String>());
        waitFor(() -> listening.getVisibility() == View.GONE);
        // This bundle has no CONFIDENCE_SCORES entry, because dictate adds none.
        dictate(places, new ArrayList<>(Arrays.asList("torre")));
        waitFor(() -> ((TextView) places.findViewById(R.id.textAddress)).getText().toString().equals("torre"));
    }

    /** Taps the places screen's microphone; the recognizer gets ready, shows it, and hears these words. */
    static void dictate(AddressActivity places, ArrayList<String> heard) throws Exception {
        // Called as the microphone's click handler would be; the view argument is null here.
        places.onListenAddress(null);
        idle(500);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Ready-for-speech must make the loading indicator visible, which the next line checks
        // before any results arrive.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        idle(100);
        assertEquals(View.VISIBLE, places.findViewById(R.id.pb_loading_indicator).getVisibility());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
        recognizer.triggerOnResults(results);
    }

    @Test
    public void withTheRoutingServerDownARouteComesFromTheDownloadedGraph() throws Exception {
        // the offline map of "it" as its download leaves it
        File graph = new File(MainApplication.dataDirectory, "maps/it/graph-data.osm-gh");
        // Builds a routing graph from the sample roads into the path where a downloaded "it" map
        // lives, and closes it so it is written to disk before the app opens it.
        Routing.graph(new File(StubServer.DATA, "roads.osm"), graph, true).close();
        // The bounds and graph path are stored under the "it" keys that the offline lookup reads.
        PreferencesHelper.putString("it.bounds", GraphhopperRouteAdapter.readGraphBounds(graph.getPath()));
        PreferencesHelper.putString("it.graphhopper", graph.getPath());
        // With the server stopped before launch, online routing cannot answer, and the route must
        // come from the graph adapter.
        server.stop();
        launch();
        ((DelayAutoCompleteTextView) activity.findViewById(R.id.textAddress)).setText("44.223366,10.558644");
        activity.findViewById(R.id.buttonMic).performClick();

        RouteAdapter routes = (RouteAdapter) waitForRouteList();
        assertTrue(routes instanceof GraphhopperRouteAdapter);
        assertNear(CASALPIANO, routes.getRoute(0).points.get(0), 30);
        assertNear(POGGIOVENTO, last(routes.getRoute(0).points), 30);

        // in Italian too the bounds have decimal points; a graph whose folder is gone leaves none loaded
        Locale.setDefault(Locale.ITALY);
        assertEquals(PreferencesHelper.getString("it.bounds", null), GraphhopperRouteAdapter.loadGraph(graph.getPath()));
        // A path that does not exist loads nothing and returns null.
        assertNull(GraphhopperRouteAdapter.loadGraph(new File(graph.getParentFile(), "gone").getPath()));
        final List<Throwable> errors = new ArrayList<>();
        routes.setListener(new RouteAdapter.RouteListener() {
            public void onRoutesReady(List<Route> found, RouteAdapter adapter) { }
            public void onError(Throwable error, RouteAdapter adapter) { errors.add(error); }
            public void onRouteSelected(Route route, int index) { }
        });
        // No looper is run before the next line, so the error has to be delivered during
        // requestRoutes itself; otherwise errors.get(0) would throw.
        routes.requestRoutes(new ArrayList<>(Arrays.asList(CASALPIANO, POGGIOVENTO)), -1, "Poggiovento");
        assertEquals("Mappe offline non disponibili", errors.get(0).getMessage());
    }

    @Test
    public void leavingTheRouteDuringNavigationReplansFromWhereTheCarIs() throws Exception {
        launch();
        ((DelayAutoCompleteTextView) activity.findViewById(R.id.textAddress)).setText("44.223366,10.558644");
        activity.findViewById(R.id.buttonMic).performClick();
        waitForRouteList();
        activity.findViewById(R.id.textStartNavigation).performClick();
        // Tilt is switched on when navigation starts; the test uses it as the sign that guidance
        // is running.
        waitFor(() -> (Boolean) get(activity, "tiltEnabled"));

        // the car drives west, away from the route, a little farther at every fix
        for (int i = 1; i <= 40 && !replannedWestOf(10.537); i++) {
            fix(new LatLng(44.215, 10.538 - i * 0.0004), 10, 5);
            idle(400);
        }
        assertTrue(replannedWestOf(10.537));
    }

    /**
     * The original route starts near 10.538; a line starting west of 10.537, about 80 m away, can
     * only come from a replan at a later position.
     */
    boolean replannedWestOf(double lon) {
        for (Polyline line : map.polylines) {
            if (line.points.get(0).getLongitude() < lon) return true;
        }
        return false;
    }

    @Test
    public void southernCoordinatesAreNotSearchedButPlanned() throws Exception {
        // The server is stopped, so any search sent for the coordinates would fail and raise the
        // no-internet alert asserted below.
        server.stop();
        launch();
        ((DelayAutoCompleteTextView) activity.findViewById(R.id.textAddress)).setText("335400S,0182400E");
        // Gives the field's delayed search time to run, if the typed text would start one.
        idle(1500);
        activity.findViewById(R.id.buttonMic).performClick();
        idle(1000);

        assertFalse(alerted(R.string.geocoder_no_internet));
        Marker finish = get(activity, "finishMarker");
        // The typed south/east text must place the finish marker within 1 m of -33.9, 18.4, south
        // of the equator.
        assertNear(new LatLng(-33.9, 18.4), finish.getPosition(), 1);
    }

    @Test
    public void aLongWaypointListIsThinnedButKeepsItsDestination() throws Exception {
        launch();
        ArrayList<LatLng> points = new ArrayList<>();
        // 100 points 0.00005° apart, about 4 m each, cover some 400 m; with the destination
        // appended there are 101 points.
        for (int i = 0; i < 100; i++) {
            points.add(new LatLng(44.215, 10.5330 + i * 0.00005));  // along Via Roma
        }
        points.add(POGGIOVENTO);
        TomTomRouteService service = new TomTomRouteService(activity, 1);
        final List<Route> found = new ArrayList<>();
        service.setListener(new RouteAdapter.RouteListener() {
            public void onRoutesReady(List<Route> routes, RouteAdapter adapter) { found.addAll(routes); }
            public void onError(Throwable error, RouteAdapter adapter) { throw new AssertionError(error); }
            public void onRouteSelected(Route route, int index) { }
        });
        // found is read right after the call returns, so the routes must be delivered during
        // requestRoutes; an error fails the test through the AssertionError.
        service.requestRoutes(points, -1, "Poggiovento");
        assertNear(POGGIOVENTO, last(found.get(0).points), 30);
    }

    @Test
    public void theAddressScreenSearchesAndKeepsThePickedPlaceAsRecent() throws Exception {
        launch();  // the app opens on the map screen, which knows where the device is
        EditTextActivity screen = Robolectric.buildActivity(EditTextActivity.class).setup().get();
        AutoCompleteTextView field = (AutoCompleteTextView) screen.findViewById(R.id.textAddress);
        String name = "Torre di Rocca Serena, Via della Torre, 2, Rocca Serena";
        // Counts the locally pinned "Address" objects with this exact name, before and after
        // picking.
        ParseQuery<ParseObject> recent = new ParseQuery<ParseObject>("Address").fromPin("Address").whereEqualTo("name", name);
        int before = recent.count();
        // The place is picked twice, yet the count may grow by only one.
        for (int i = 0; i < 2; i++) {  // a place picked twice is kept once
            field.requestFocus();
            field.setText("torre");
            choose(field, "Torre di Rocca Serena, Via della Torre, 2");
            // The field shows the full name, which adds ", Rocca Serena" to the suggestion that
            // was picked.
            assertEquals(name, field.getText().toString());
        }
        assertEquals(before + 1, recent.count());
        // The stored entry is typed as history, i.e. a recent place.
        assertEquals(Address.TYPE_HISTORY, recent.getFirst().getInt("type"));
    }

    /** Types into a search field, waits for the server's suggestions and clicks the one named so. */
    void pick(int fieldId, String typed, String name) throws Exception {
        DelayAutoCompleteTextView field = (DelayAutoCompleteTextView) activity.findViewById(fieldId);
        field.requestFocus();
        field.setText(typed);
        choose(field, name);
    }

    static void choose(final AutoCompleteTextView field, String name) throws Exception {
        // Waits until the field's adapter holds suggestions; the click and short idle then let the
        // suggestion popup show them.
        waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
        field.performClick();
        idle(100);
        // Uses the most recently created popup's list, whose adapter items must be
        // GeocodingLocation for the cast below.
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        ListAdapter suggestions = list.getAdapter();
        for (int i = 0; i < suggestions.getCount(); i++) {
            // Names must match exactly; for example, "Poggiovento" would not match "Poggiovento
            // Alto".
            if (((GeocodingLocation) suggestions.getItem(i)).getName().equals(name)) {
                list.performItemClick(suggestions.getView(i, null, list), i, i);
                return;
            }
        }
        // Fails the test naming the suggestion that was missing.
        throw new AssertionError("no suggestion " + name);
    }

    List<Polyline> waitForRoutes(int count) throws Exception {
        // At least count lines, not exactly; the caller gets the live list and can check more.
        waitFor(() -> map.polylines.size() >= count);
        return map.polylines;
    }

    ListAdapter waitForRouteList() throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.listViewRoute);
        // Waits for both the route list rows and a line on the map, since the two may appear at
        // different times.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && !map.polylines.isEmpty());
        return list.getAdapter();
    }

    void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Collects views whose text contains the given words; found.get(0) throws if none matches
        // and clicks the first one otherwise.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    boolean alerted(int message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Compares the message text of every AlertDialog shown so far with the string
            // resource's text.
            if (d instanceof AlertDialog && activity.getString(message).equals(((ShadowAlertDialog) Shadow.extract(d)).getMessage().toString())) return true;
        }
        return false;
    }

    static boolean near(LatLng expected, LatLng actual, double metres) {
        float[] d = new float[1];
        // distanceBetween writes the distance in metres into d[0].
        Location.distanceBetween(expected.getLatitude(), expected.getLongitude(), actual.getLatitude(), actual.getLongitude(), d);
        return d[0] <= metres;
    }

    static void fix(LatLng at, float speed, float accuracy) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // With location off or a provider disabled, the simulated fix would not match the
        // high-accuracy mode the app sees.
        shadowOf(lm).setLocationEnabled(true);  // high accuracy: GPS and network on
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(at.getLatitude());
        l.setLongitude(at.getLongitude());
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        // Current time, so the fix is not treated as stale.
        l.setTime(System.currentTimeMillis());
        // Delivers the fix to the location listeners registered with the shadow manager.
        shadowOf(lm).simulateLocation(l);
    }

    static LatLng last(List<LatLng> points) {
        return points.get(points.size() - 1);
    }

    static void assertNear(LatLng expected, LatLng actual, double metres) {
        assertTrue(actual + " is not near " + expected, near(expected, actual, metres));
    }

    /** Runs the main looper, its clock with real time, until the condition holds (at most 20 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s of real time; each failed check runs the looper for another 50 ms.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
        }
    }

    static void idle(long ms) throws InterruptedException {
        // Sleeps first so that code timed with the real clock moves on, then advances the looper
        // clock by the same amount to run the delayed messages now due.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A device whose platform geocoder finds only the places in found (Robolectric's own waits a minute for a service). */
    @Implements(Geocoder.class)
    public static class NoPlatformGeocoder {
        /**
         * Static, so a test can fill it before the activity exists; stopServer empties it.
         */
        static final List<android.location.Address> found = new ArrayList<>();

        @Implementation
        protected List<android.location.Address> getFromLocationName(String name, int max) {
            // Ignores the name and the maximum: every query gets a copy of all listed addresses.
            return new ArrayList<>(found);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The unchecked cast takes the type the caller expects; a wrong type fails where the
        // result is assigned.
        return (T) f.get(o);
    }
}
