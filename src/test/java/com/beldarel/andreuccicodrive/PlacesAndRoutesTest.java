/*
 * Tests saved places, saved routes, sharing, and opening route links and GPX files, across the map
 * screen and its places and routes screens. Helpers drive the UI by name: click and sheet tap a
 * list row or an entry of its options sheet, and menu fires a drawer item. assertStarted checks
 * the next activity started for a result, open builds it with that intent, and tests hand its
 * result back to the map screen through receiveResult. planned waits until a route is drawn and
 * the planning panel is hidden, and marker finds a map marker by title. What was stored is checked
 * with Parse queries over the locally pinned Address and SavedRoute objects. setUp points routing
 * at a stub server, puts the device at BAR, and registers an activity that accepts ACTION_SEND, so
 * sharing has a target.
 */
package com.beldarel.andreuccicodrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.beldarel.andreuccicodrive.RoutingTest.assertNear;
import static com.beldarel.andreuccicodrive.RoutingTest.fix;
import static com.beldarel.andreuccicodrive.RoutingTest.last;
import static com.beldarel.andreuccicodrive.RoutingTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.AddressListAdapter;
import com.graphhopper.directions.api.client.model.GeocodingLocation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Jobs 10-13: saved places, saved routes, sharing, and opening GPX files and links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoutingTest.NoPlatformGeocoder.class)
public class PlacesAndRoutesTest {
    /**
     * Fixed positions used as start, destinations and saved places; checks compare them with a
     * tolerance in metres.
     */
    static final LatLng BAR = new LatLng(44.215, 10.538), TRATTORIA = new LatLng(44.218035, 10.559353),
            TORRE = new LatLng(44.218969, 10.567997), CHIESA = new LatLng(44.223366, 10.559897);

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer tomtom;

    /** The TomTom stand-in, the device at Casalpiano, and a share target as a device has one. */
    @Before
    public void setUp() throws Exception {
        // A fresh folder per test for the stub server's files.
        tomtom = new StubServer(0, tmp.newFolder(), null);
        System.setProperty("tomtom.url", tomtom.getUrl());
        // Speed 0 at BAR: planned routes start there unless a test moves the device.
        fix(BAR, 0, 5);
        // The filter takes ACTION_SEND with any data type in the default category, so a share
        // intent resolves to this activity.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    @After
    public void tearDown() {
        // Cleared so a later test class does not find the address of a stopped server.
        tomtom.stop();
        System.clearProperty("tomtom.url");
    }

    @Test
    public void theMapsPlacesListsOpenTheAddressScreenOnAHintRowAndPlanASavedPlace() throws Exception {
        new Address(BAR.getLatitude(), BAR.getLongitude(), "Bar Centrale", Address.TYPE_FAVORITE, 1).save();
        new Address(TRATTORIA.getLatitude(), TRATTORIA.getLongitude(), "Trattoria del Passo", Address.TYPE_FAVORITE, 2).save();
        MapsActivity maps = launch();
        ListView list = (ListView) maps.findViewById(R.id.listViewAddress);

        // This list's add-favourite hint row opens the places screen with request code 255; a
        // saved place tapped in it is set as the start, marked "Partenza".
        maps.onMenu0Clicked(null);
        click(list, maps.getString(R.string.add_favorite));
        assertStarted(maps, AddressActivity.class, 255);
        click(list, "Bar Centrale");
        assertNear(BAR, marker(maps, "Partenza").getPosition(), 1);

        maps.onMenuClicked(null);
        // From the other list a saved place becomes the destination: its marker carries its name,
        // and the route is planned from BAR to it.
        click(list, maps.getString(R.string.address_hinthome));
        assertStarted(maps, AddressActivity.class, 255);
        click(list, "Trattoria del Passo");
        assertNear(TRATTORIA, marker(maps, "Trattoria del Passo").getPosition(), 1);
        Polyline route = planned(maps).get(0);
        // 30 m, because the route follows the road network and its ends need not lie on the exact
        // points.
        assertNear(BAR, route.points.get(0), 30);
        assertNear(TRATTORIA, last(route.points), 30);
    }

    @Test
    public void hintRowsSearchAndSaveTheFoundPlaceWithTheirTypeAndASavedPlaceIsPlanned() throws Exception {
        MapsActivity maps = launch();
        menu(maps, R.id.nav_home);  // no home yet: the choice leads to the places screen for one
        ShadowDialog.getLatestDialog().findViewById(R.id.gotopersonaladdresses).performClick();
        Intent places = assertStarted(maps, AddressActivity.class, 255);
        // The places screen is asked for a place of home type.
        assertEquals(Address.TYPE_HOME, places.getIntExtra("type", -1));
        AddressActivity screen = open(AddressActivity.class, places);
        ListView list = (ListView) screen.findViewById(R.id.listViewAddress);

        String trattoria = "Trattoria del Passo, Strada del Passo, 21, Poggiovento";
        String torre = "Torre di Rocca Serena, Via della Torre, 2, Rocca Serena";
        String castello = "Castello di Poggiovento, Via del Castello, 1, Poggiovento";
        // A hint row before a search sets the type the found place is saved with: home, then
        // favourite; a search with no hint row saves a recent place.
        click(list, screen.getString(R.string.address_hinthome));
        search(screen, "trattoria", "Trattoria del Passo, Strada del Passo, 21");
        click(list, screen.getString(R.string.add_favorite));
        search(screen, "torre", "Torre di Rocca Serena, Via della Torre, 2");
        search(screen, "castello", "Castello di Poggiovento, Via del Castello, 1");  // then a recent place
        assertEquals(Address.TYPE_HOME, saved(trattoria).getInt("type"));
        assertEquals(Address.TYPE_FAVORITE, saved(torre).getInt("type"));
        assertEquals(Address.TYPE_HISTORY, saved(castello).getInt("type"));
        // Recent places are not among the rows of this list.
        assertEquals(-1, find(list, castello));

        click(list, torre);
        // Tapping a saved place returns RESULT_OK, delivered here by hand to the map screen, which
        // plans to it.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(maps).receiveResult(places, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertNear(TORRE, last(planned(maps).get(0).points), 30);

        menu(maps, R.id.nav_home);  // home is set now: it is planned at once
        Marker home = marker(maps, trattoria);
        assertNear(TRATTORIA, home.getPosition(), 1);

        menu(maps, R.id.nav_recent);
        Intent recent = assertStarted(maps, AddressActivity.class, 255);
        // The recent list holds just the one place searched without a hint row.
        ListView recents = (ListView) open(AddressActivity.class, recent).findViewById(R.id.listViewAddress);
        assertEquals(1, recents.getAdapter().getCount());
        assertEquals(castello, ((Address) recents.getAdapter().getItem(0)).getName());
        sheet(recents, castello, R.id.fragment_dialog_sethome);  // the home before becomes a favourite
        assertEquals(Address.TYPE_HOME, saved(castello).getInt("type"));
        assertEquals(Address.TYPE_FAVORITE, saved(trattoria).getInt("type"));
    }

    @Test
    public void aPlacesSheetSetsHomeWorkAndFavouriteRemovesOnConfirmationAndSharesThePosition() throws Exception {
        new Address(BAR.getLatitude(), BAR.getLongitude(), "Bar Centrale", Address.TYPE_FAVORITE, 1).save();
        new Address(CHIESA.getLatitude(), CHIESA.getLongitude(), "Via della Chiesa 5", Address.TYPE_FAVORITE, 2).save();
        MapsActivity maps = launch();
        menu(maps, R.id.nav_saved_places);
        AddressActivity screen = open(AddressActivity.class, assertStarted(maps, AddressActivity.class, 255));
        ListView list = (ListView) screen.findViewById(R.id.listViewAddress);

        // Setting home and work here hides their hint rows below.
        sheet(list, "Bar Centrale", R.id.fragment_dialog_sethome);
        sheet(list, "Via della Chiesa 5", R.id.fragment_dialog_setwork);
        assertEquals(Address.TYPE_HOME, saved("Bar Centrale").getInt("type"));
        assertEquals(Address.TYPE_WORK, saved("Via della Chiesa 5").getInt("type"));
        assertEquals(-1, find(list, screen.getString(R.string.address_hinthome)));
        assertEquals(-1, find(list, screen.getString(R.string.address_hintwork)));

        // Home turned back into a favourite brings its hint row back.
        sheet(list, "Bar Centrale", R.id.fragment_dialog_setfavorite);
        assertEquals(Address.TYPE_FAVORITE, saved("Bar Centrale").getInt("type"));
        assertTrue(find(list, screen.getString(R.string.address_hinthome)) >= 0);

        sheet(list, "Bar Centrale", R.id.fragment_dialog_share);
        Intent send = sent();
        // Coordinates are shared with six decimals, so 44.215 becomes 44.215000.
        assertEquals("https://routeshare.example/geopoint?p=44.215000,10.538000", send.getStringExtra(Intent.EXTRA_TEXT));

        sheet(list, "Via della Chiesa 5", R.id.fragment_dialog_remove);
        // No keeps the place; the Yes that follows deletes it and its row, and leaves the other
        // place stored.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertNotNull(saved("Via della Chiesa 5"));
        sheet(list, "Via della Chiesa 5", R.id.fragment_dialog_remove);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertNull(saved("Via della Chiesa 5"));
        assertEquals(-1, find(list, "Via della Chiesa 5"));
        assertNotNull(saved("Bar Centrale"));
    }

    @Test
    public void plannedRoutesAreSavedByNameAndASavedOneIsPlannedAgain() throws Exception {
        MapsActivity maps = launch();
        // routes with two and three turns: the waypoints saved are the turns (Route.getCoordinatesString)
        String toChiesa = save(maps, CHIESA, "In paese");
        // Moving the device makes CHIESA the start of the second route.
        fix(CHIESA, 0, 5);
        String toTorre = save(maps, TORRE, "Alla torre");
        assertEquals(2, toChiesa.split(";").length);
        assertEquals(3, toTorre.split(";").length);
        // Counts the routes pinned locally under SavedRoute.
        ParseQuery<ParseObject> savedRoutes = new ParseQuery<ParseObject>("SavedRoute").fromPin("SavedRoute");
        assertEquals(2, savedRoutes.count());
        assertEquals(toTorre, savedRoutes.whereEqualTo("name", "Alla torre").getFirst().getString("waypoints"));

        menu(maps, R.id.nav_saved_routes);
        // The saved-routes screen opens with request code 256.
        Intent list = assertStarted(maps, SavedRouteActivity.class, 256);
        SavedRouteActivity screen = open(SavedRouteActivity.class, list);
        routeRow((ListView) screen.findViewById(R.id.listViewRoutes), "Alla torre").performClick();
        // The tapped route's result is delivered by hand, and the map screen plans through its
        // waypoints.
        shadowOf(maps).receiveResult(list, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertPlannedThrough(maps, toTorre);
    }

    @Test
    public void savedRoutesAreListedAndSharedAndRemovedFromTheList() throws Exception {
        // Stored directly, without planning, so the list shows exactly these two.
        route("Passo", "44.215,10.538;44.218035,10.559353");
        route("Torre", "44.215,10.538;44.218969,10.567997");
        MapsActivity maps = launch();
        menu(maps, R.id.nav_saved_routes);
        SavedRouteActivity screen = open(SavedRouteActivity.class, assertStarted(maps, SavedRouteActivity.class, 256));
        ListView list = (ListView) screen.findViewById(R.id.listViewRoutes);
        assertEquals(2, list.getAdapter().getCount());

        routeSheet(list, "Passo", R.id.fragment_dialog_share);
        // The link format: name, newline, then the waypoints after wp=.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCoDrive).performClick();
        assertEquals("Passo\nhttps://routeshare.example/route?wp=44.215,10.538;44.218035,10.559353",
                sent().getStringExtra(Intent.EXTRA_TEXT));

        routeSheet(list, "Torre", R.id.fragment_dialog_remove);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // The removed route is gone from both the list and the local store.
        assertEquals(1, new ParseQuery<ParseObject>("SavedRoute").fromPin("SavedRoute").count());
        assertEquals("Passo", ((SavedRoute) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void aRouteIsSharedAsALinkAndAsAGpxFileAndBothOpenBackIntoItsWaypoints() throws Exception {
        fix(CHIESA, 0, 5);
        MapsActivity maps = launch();
        // A point link plans to that point from where the device is.
        maps.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://routeshare.example/geopoint?p=44.218969,10.567997")));
        assertNear(TORRE, last(planned(maps).get(0).points), 30);
        // The active route's waypoints, which both shares should carry and opening them should
        // restore.
        String waypoints = ((Route) RoutingTest.get(maps, "activeRoute")).getCoordinatesString();

        share(maps, "Gita", "CoDrive");
        String link = "https://routeshare.example/route?wp=" + waypoints;
        assertEquals("Gita\n" + link, sent().getStringExtra(Intent.EXTRA_TEXT));
        share(maps, "Gita", "GPX");
        Intent gpx = sent();
        assertEquals("application/gpx+xml", gpx.getType());
        assertEquals("Gita", gpx.getStringExtra(Intent.EXTRA_TEXT));
        // it leaves the app as Android 7 and later let it (targetSdk 24 and up: a file:// URI throws)
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        gpx.migrateExtraStreamToClipData(app);
        gpx.prepareToLeaveProcess(app);
        // Restored so the strict policy does not affect later code.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);

        // the receiver reads the file, keeps it among its own, and opens it
        File received = tmp.newFile("Gita.gpx");
        // Read through the content resolver, as a receiving app would, and copied to a real file
        // for the VIEW intent.
        Files.copy(app.getContentResolver().openInputStream((Uri) gpx.getParcelableExtra(Intent.EXTRA_STREAM)), received.toPath(), StandardCopyOption.REPLACE_EXISTING);
        maps.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(received)));
        assertPlannedThrough(maps, waypoints);

        // A link with one extra waypoint before the others is planned through all of them.
        maps.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://routeshare.example/route?wp=" + TORRE.getLatitude() + "," + TORRE.getLongitude() + ";" + waypoints)));
        assertPlannedThrough(maps, TORRE.getLatitude() + "," + TORRE.getLongitude() + ";" + waypoints);
    }

    @Test
    public void aFileThatIsNotGpxIsRefusedAndOneOrALinkWithoutPointsPlansNothing() throws Exception {
        File notGpx = tmp.newFile("notes.gpx");
        Files.write(notGpx.toPath(), "not a route".getBytes("UTF-8"));
        File emptyTrack = tmp.newFile("empty.gpx");
        Files.write(emptyTrack.toPath(), "<gpx version=\"1.1\"><trk><trkseg></trkseg></trk></gpx>".getBytes("UTF-8"));
        MapsActivity maps = launch();
        // A point link without a point, then a track with no points, plan nothing; only the
        // non-GPX file raises the alert.
        maps.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://routeshare.example/geopoint")));
        maps.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(emptyTrack)));
        maps.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(notGpx)));
        assertTrue(alerted(maps.getString(R.string.gpx_not_valid)));
        // Gives any planning started by the three intents time to draw markers before checking
        // there are none.
        Start.idle(500);
        assertNull(marker(maps, "Partenza"));
        assertNull(marker(maps, "Arrivo"));
    }

    // --- helpers ---

    static MapsActivity launch() throws Exception {
        MapsActivity maps = (MapsActivity) Start.launch();
        while (shadowOf(maps).getNextStartedActivity() != null) ;
        return maps;
    }

    /** Plans a route from where the device is to there, saves it under that name and gives its waypoints. */
    static String save(MapsActivity maps, LatLng to, String name) throws Exception {
        maps.findViewById(R.id.whereToBox).performClick();
        ((TextView) maps.findViewById(R.id.textAddress)).setText(to.getLatitude() + "," + to.getLongitude());
        // The mic button with text typed starts planning; planned waits for the drawn route.
        maps.findViewById(R.id.buttonMic).performClick();
        assertNear(to, last(planned(maps).get(0).points), 30);
        maps.onSaveRoute(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.textAddress)).setText(name);
        dialog.findViewById(R.id.saveHomeWorkAddress).performClick();
        // Saving leaves the route active, so its waypoints are what was stored.
        Route route = RoutingTest.get(maps, "activeRoute");
        return route.getCoordinatesString();
    }

    /** A route is planned with markers on the first and last of the waypoints, and passes all of them. */
    static void assertPlannedThrough(MapsActivity maps, String waypoints) throws Exception {
        String[] points = waypoints.split(";");
        // Waits for a start marker within 1 m of the first waypoint, which also means the new plan
        // replaced any older one.
        waitFor(() -> marker(maps, "Partenza") != null && RoutingTest.near(latLng(points[0]), marker(maps, "Partenza").getPosition(), 1));
        assertNear(latLng(points[points.length - 1]), marker(maps, "Arrivo").getPosition(), 1);
        List<LatLng> route = planned(maps).get(0).points;
        for (String p : points) {
            boolean passed = false;
            // A waypoint passes if any route point lies within 30 m of it; |= keeps it true once
            // found.
            for (LatLng q : route) passed |= RoutingTest.near(latLng(p), q, 30);
            assertTrue("the route misses " + p, passed);
        }
    }

    static LatLng latLng(String latLon) {
        // Expects "lat,lon" with a comma and no spaces.
        String[] p = latLon.split(",");
        return new LatLng(Double.parseDouble(p[0]), Double.parseDouble(p[1]));
    }

    /** Shares the active route under that name in that format ("CoDrive" or "GPX"). */
    static void share(MapsActivity maps, String name, String format) {
        maps.onShareRoute(null);
        AlertDialog askName = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(askName).getView()).setText(name);
        askName.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog askFormat = ShadowAlertDialog.getLatestAlertDialog();
        // Negative picks GPX; positive, for any other format, the link.
        askFormat.getButton("GPX".equals(format) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void menu(MapsActivity maps, int item) {
        ((NavigationView) maps.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Types into the places screen's search and picks the suggestion of that name. */
    static void search(AddressActivity screen, String typed, String name) throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) screen.findViewById(R.id.textAddress);
        field.requestFocus();
        field.setText(typed);
        waitFor(() -> {  // the suggestions of this search, not of the one before
            // Looks for a suggestion named exactly name among the adapter's current items.
            for (int i = 0; i < field.getAdapter().getCount(); i++) {
                if (name.equals(((GeocodingLocation) field.getAdapter().getItem(i)).getName())) return true;
            }
            return false;
        });
        // Picks that suggestion, which saves it with the type the hint row chose.
        RoutingTest.choose(field, name);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next activity started, which must be screen for requestCode. */
    static Intent assertStarted(Activity from, Class<?> screen, int requestCode) {
        // Checks both the target class and the request code, then gives the intent to feed into
        // open.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    /** The intent sent through the share chooser. */
    Intent sent() {
        // Shares go through a chooser started on the app; the send intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    static int find(ListView list, String name) {
        // Gives the first row whose place has that name, or -1.
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((Address) adapter.getItem(i)).getName())) return i;
        }
        return -1;
    }

    /** Taps the list's row of that name. */
    static void click(ListView list, String name) {
        int i = find(list, name);
        ((AddressListAdapter) list.getAdapter()).getView(i, null, list).performClick();
    }

    /** Opens the row's bottom sheet and taps one of its entries. */
    static void sheet(ListView list, String name, int entry) {
        int i = find(list, name);
        ((AddressListAdapter) list.getAdapter()).getView(i, null, list).findViewById(R.id.optionsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    /** The place of that name pinned locally, or null. */
    static ParseObject saved(String name) throws Exception {
        // Searches only the local pin, not the server; the first match or null.
        List<ParseObject> found = new ParseQuery<ParseObject>("Address").fromPin("Address").whereEqualTo("name", name).find();
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether an alert with that message shows within a few seconds. */
    static boolean alerted(String message) throws Exception {
        // Up to five seconds of wall time, idling 100 ms a pass; every shown dialog is checked,
        // not only the latest.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Start.idle(100)) {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
            }
        }
        return false;
    }

    static void route(String name, String waypoints) {
        // Stored with the name and the semicolon-separated waypoints as given.
        SavedRoute route = new SavedRoute();
        route.setName(name);
        route.setWaypoints(waypoints);
        route.save();
    }

    static View routeRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds the view of the first route with that name, or throws with the name.
            if (name.equals(((SavedRoute) list.getAdapter().getItem(i)).getName())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(name);
    }

    static void routeSheet(ListView list, String name, int entry) {
        routeRow(list, name).findViewById(R.id.optionsButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    static MapboxMap map(MapsActivity maps) throws Exception {
        // Reads the screen's map field by its name.
        return RoutingTest.get(maps, "mapboxMap");
    }

    static Marker marker(MapsActivity maps, String title) throws Exception {
        // The first marker with exactly that title, or null when there is none.
        for (Marker m : map(maps).markers) {
            if (title.equals(m.getTitle())) return m;
        }
        return null;
    }

    /** The routes drawn once planning is done. */
    static List<Polyline> planned(MapsActivity maps) throws Exception {
        final MapboxMap map = map(maps);
        final View panel = maps.findViewById(R.id.indicatorLayout);
        // The panel is hidden once planning ends, so a drawn polyline with the panel gone is a
        // finished plan; the live list is returned.
        waitFor(() -> !map.polylines.isEmpty() && panel.getVisibility() == View.GONE);
        return map.polylines;
    }
}
