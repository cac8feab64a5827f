package com.beldarel.andreuccicodrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.widget.Adapter;
import android.widget.ListView;

import com.beldarel.andreuccicodrive.adapter.AddressListAdapter;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Jobs 10-13: saved places, saved routes, sharing, and opening GPX files and links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoutingTest.NoPlatformGeocoder.class)
public class PlacesAndRoutesTest {
    static final LatLng BAR = new LatLng(44.215, 10.538), TRATTORIA = new LatLng(44.218035, 10.559353);

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer tomtom;

    /** The TomTom stand-in, the device at Casalpiano, and a share target as a device has one. */
    @Before
    public void setUp() throws Exception {
        tomtom = new StubServer(0, tmp.newFolder(), null);
        System.setProperty("tomtom.url", tomtom.getUrl());
        fix(BAR, 0, 5);
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    @After
    public void tearDown() {
        tomtom.stop();
        System.clearProperty("tomtom.url");
    }

    @Test
    public void theMapsPlacesListsOpenTheAddressScreenOnAHintRowAndPlanASavedPlace() throws Exception {
        new Address(BAR.getLatitude(), BAR.getLongitude(), "Bar Centrale", Address.TYPE_FAVORITE, 1).save();
        new Address(TRATTORIA.getLatitude(), TRATTORIA.getLongitude(), "Trattoria del Passo", Address.TYPE_FAVORITE, 2).save();
        MapsActivity maps = launch();
        ListView list = (ListView) maps.findViewById(R.id.listViewAddress);

        maps.onMenu0Clicked(null);
        click(list, maps.getString(R.string.add_favorite));
        assertStarted(maps, AddressActivity.class, 255);
        click(list, "Bar Centrale");
        assertNear(BAR, marker(maps, "Partenza").getPosition(), 1);

        maps.onMenuClicked(null);
        click(list, maps.getString(R.string.address_hinthome));
        assertStarted(maps, AddressActivity.class, 255);
        click(list, "Trattoria del Passo");
        assertNear(TRATTORIA, marker(maps, "Trattoria del Passo").getPosition(), 1);
        Polyline route = planned(maps).get(0);
        assertNear(BAR, route.points.get(0), 30);
        assertNear(TRATTORIA, last(route.points), 30);
    }

    @Test
    public void aPlacesSheetSetsHomeWorkAndFavouriteRemovesOnConfirmationAndSharesThePosition() throws Exception {
        new Address(44.215, 10.538, "Bar Centrale", Address.TYPE_FAVORITE, 1).save();
        new Address(44.223366, 10.559897, "Via della Chiesa 5", Address.TYPE_FAVORITE, 2).save();
        MapsActivity maps = launch();
        ((NavigationView) maps.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_saved_places, 0);
        AddressActivity screen = open(AddressActivity.class, assertStarted(maps, AddressActivity.class, 255));
        ListView list = (ListView) screen.findViewById(R.id.listViewAddress);

        sheet(list, "Bar Centrale", R.id.fragment_dialog_sethome);
        sheet(list, "Via della Chiesa 5", R.id.fragment_dialog_setwork);
        assertEquals(Address.TYPE_HOME, saved("Bar Centrale").getInt("type"));
        assertEquals(Address.TYPE_WORK, saved("Via della Chiesa 5").getInt("type"));
        assertEquals(-1, find(list, screen.getString(R.string.address_hinthome)));
        assertEquals(-1, find(list, screen.getString(R.string.address_hintwork)));

        sheet(list, "Bar Centrale", R.id.fragment_dialog_setfavorite);
        assertEquals(Address.TYPE_FAVORITE, saved("Bar Centrale").getInt("type"));
        assertTrue(find(list, screen.getString(R.string.address_hinthome)) >= 0);

        sheet(list, "Bar Centrale", R.id.fragment_dialog_share);
        Intent send = sent();
        assertEquals("https://routeshare.example/geopoint?p=44.215000,10.538000", send.getStringExtra(Intent.EXTRA_TEXT));

        sheet(list, "Via della Chiesa 5", R.id.fragment_dialog_remove);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertNotNull(saved("Via della Chiesa 5"));
        sheet(list, "Via della Chiesa 5", R.id.fragment_dialog_remove);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertNull(saved("Via della Chiesa 5"));
        assertEquals(-1, find(list, "Via della Chiesa 5"));
        assertNotNull(saved("Bar Centrale"));
    }

    @Test
    public void savedRoutesAreListedSharedRemovedAndTheChosenOneReturned() throws Exception {
        route("Passo", "44.215,10.538;44.218035,10.559353");
        route("Torre", "44.215,10.538;44.218969,10.567997");
        MapsActivity maps = launch();
        ((NavigationView) maps.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_saved_routes, 0);
        SavedRouteActivity screen = open(SavedRouteActivity.class, assertStarted(maps, SavedRouteActivity.class, 256));
        ListView list = (ListView) screen.findViewById(R.id.listViewRoutes);
        assertEquals(2, list.getAdapter().getCount());

        routeSheet(list, "Passo", R.id.fragment_dialog_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCoDrive).performClick();
        assertEquals("Passo\nhttps://routeshare.example/route?wp=44.215,10.538;44.218035,10.559353",
                sent().getStringExtra(Intent.EXTRA_TEXT));

        routeSheet(list, "Torre", R.id.fragment_dialog_remove);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, new ParseQuery<ParseObject>("SavedRoute").fromPin("SavedRoute").count());

        routeRow(list, "Passo").performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("44.215,10.538;44.218035,10.559353", shadowOf(screen).getResultIntent().getStringExtra("waypoints"));
    }

    @Test
    public void aFileThatIsNotGpxIsRefused() throws Exception {
        File notGpx = File.createTempFile("notes", ".gpx");
        Files.write(notGpx.toPath(), "not a route".getBytes("UTF-8"));
        MapsActivity maps = launch();
        maps.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(notGpx)));
        assertTrue(alerted(maps.getString(R.string.gpx_not_valid)));
    }

    // --- helpers ---

    static MapsActivity launch() throws Exception {
        MapsActivity maps = (MapsActivity) Start.launch();
        while (shadowOf(maps).getNextStartedActivity() != null) ;
        return maps;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next activity started, which must be screen for requestCode. */
    static Intent assertStarted(Activity from, Class<?> screen, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    /** The intent sent through the share chooser. */
    Intent sent() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    static int find(ListView list, String name) {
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
        List<ParseObject> found = new ParseQuery<ParseObject>("Address").fromPin("Address").whereEqualTo("name", name).find();
        return found.isEmpty() ? null : found.get(0);
    }

    /** Whether an alert with that message shows within a few seconds. */
    static boolean alerted(String message) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Start.idle(100)) {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
            }
        }
        return false;
    }

    static void route(String name, String waypoints) {
        SavedRoute route = new SavedRoute();
        route.setName(name);
        route.setWaypoints(waypoints);
        route.save();
    }

    static View routeRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
        return RoutingTest.get(maps, "mapboxMap");
    }

    static Marker marker(MapsActivity maps, String title) throws Exception {
        for (Marker m : map(maps).markers) {
            if (title.equals(m.getTitle())) return m;
        }
        throw new AssertionError("no marker " + title);
    }

    /** The routes drawn once planning is done. */
    static List<Polyline> planned(MapsActivity maps) throws Exception {
        final MapboxMap map = map(maps);
        final View panel = maps.findViewById(R.id.indicatorLayout);
        waitFor(() -> !map.polylines.isEmpty() && panel.getVisibility() == View.GONE);
        return map.polylines;
    }
}
