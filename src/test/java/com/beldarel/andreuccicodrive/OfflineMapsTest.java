/*
 * Tests downloading country maps for offline use from the map screen's menu, with Map rows on the
 * Parse server and zip files on a stub server. Work that download tasks hand to their executor is
 * collected in background instead of running. Each test therefore decides when a download runs and
 * with which listener, and runBackground waits for exactly one queued task. Wi-Fi is switched by
 * setting the active network's type and broadcasting a connectivity change. mapRow records the Map
 * rows it creates, and tearDown deletes them along with stopping the server and clearing its
 * property.
 */
package com.beldarel.andreuccicodrive;

import static com.beldarel.andreuccicodrive.MapsActivityTest.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.util.MapDownloadTask;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/** Offline maps (job 17) from the map screen's menu, on the stand-in map host and the Parse server's Map rows. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {
    /**
     * A fresh folder per test for the stub server's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    /**
     * objectIds of the Map rows mapRow created, deleted in tearDown.
     */
    private final List<String> rows = new ArrayList<>();
    /** The downloads' background work, run when the test says. */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0, tmp.newFolder(), null);
        System.setProperty("tomtom.url", server.getUrl());
        // RoutingTest sets the same list: runs sharing the Parse server don't flip it
        MapsActivityTest.setServerConfig("{\"offline_countries\": \"it,fr\"}");
        // Tasks executed through AsyncTask's executor are added to background, so nothing
        // downloads until a test removes and runs one.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("tomtom.url");
        // Removes only this run's rows; mapRow also drops rows a run left behind for the same
        // country.
        for (String id : rows) parse("DELETE", "/classes/Map/" + id, null);
    }

    @Test
    public void listsDownloadsResumesDeletesDownloadsAgainAndRoutesOffline() throws Exception {
        // mapRow stores the code with a "-g" suffix, as the rows it clears are looked up.
        mapRow("it", server.getUrl() + "/maps/italy-latest.zip");
        mapRow("fr", server.getUrl() + "/maps/france-latest.zip");
        MapsActivity maps = (MapsActivity) Start.launch();
        wifi(false);
        DownloadMapsActivity screen = open(maps);
        // No maps downloaded yet; addMaps switches the list to the available countries, sorted by
        // display name.
        assertEquals(0, list(screen).getCount());
        screen.findViewById(R.id.addMaps).performClick();
        assertEquals(Arrays.asList("Francia", "Italia"), names(screen));

        // with no Wi-Fi the download waits and asks nothing of the server
        download(screen, "Italia");
        assertEquals(View.VISIBLE, row(screen, "Italia").findViewById(R.id.layerWaitingWIFI).getVisibility());
        // ranges records each request's Range header, null for a request without one, so an empty
        // list means no request was made.
        assertTrue(server.maps.ranges.isEmpty());

        // on Wi-Fi the map screen's receiver starts it; the Wi-Fi drops after the first kilobyte
        wifi(true);
        // Dropped becomes the listener, so the first progress report fails the read and turns
        // Wi-Fi off, leaving a partial zip.
        runBackground(new Dropped());
        long partial = new File(MainApplication.dataDirectory, "files/Download/it.zip").length();
        assertTrue(partial > 0);
        // A failed download records no graph for the country.
        assertNull(PreferencesHelper.getString("it.graphhopper", null));

        // when the Wi-Fi comes back, the receiver resumes from the partial file and records the map
        wifi(true);
        // The broadcast queues the download again; a null listener keeps the one the task already
        // has.
        runBackground(null);
        // The second request resumes at the partial size: a 1024-byte partial file gives
        // "bytes=1024-".
        assertEquals(Arrays.asList(null, "bytes=" + partial + "-"), server.maps.ranges);
        // waitForGraph polls for the preference the finished unzip sets.
        String graph = waitForGraph("it");
        assertEquals(new File(MainApplication.dataDirectory, "maps/italy/graph-data.osm-gh").getPath(), graph);
        assertNotNull(PreferencesHelper.getString("it.bounds", null));
        assertTrue(new File(MainApplication.dataDirectory, "maps/italy/italy.map").exists());

        // France waits for Wi-Fi while Italia is deleted, after a confirmation, from the downloaded maps
        screen.onBackPressed(null);
        screen.findViewById(R.id.addMaps).performClick();
        assertEquals(Arrays.asList("Francia"), names(screen));
        wifi(false);
        download(screen, "Francia");
        screen.onBackPressed(null);
        assertEquals(Arrays.asList("Italia"), names(screen));
        row(screen, "Italia").findViewById(R.id.optionsButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        TextView spaceLeft = (TextView) screen.findViewById(R.id.textSpaceLeft);
        // Cleared so the check below shows the deletion refreshed the free-space text.
        spaceLeft.setText("");
        confirm.findViewById(R.id.btnYes).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(new File(graph).exists());
        assertNull(PreferencesHelper.getString("it.graphhopper", null));
        assertNull(PreferencesHelper.getString("it.bounds", null));
        assertEquals(0, list(screen).getCount());
        // Formatting spaceleft with empty arguments and trimming gives its fixed leading text,
        // compared as a prefix.
        assertTrue(spaceLeft.getText().toString().startsWith(screen.getString(R.string.spaceleft, "", "").trim()));

        // France stopped, Italia again: its whole zip is still there, asked from its end (416), then whole
        screen.findViewById(R.id.addMaps).performClick();
        // Tapping the waiting France row's options button stops it, so only Italia runs next.
        row(screen, "Francia").findViewById(R.id.optionsButton).performClick();
        wifi(true);
        download(screen, "Italia");
        assertEquals(graph, waitForGraph("it"));
        long whole = new File(MainApplication.dataDirectory, "files/Download/it.zip").length();
        // The list grows by two: a request from the whole zip's end, then one with no Range for
        // the whole file.
        assertEquals(Arrays.asList(null, "bytes=" + partial + "-", "bytes=" + whole + "-", null), server.maps.ranges);

        // with the routing server stopped, the route comes from the downloaded graph
        server.stop();
        MapboxMap map = RoutingTest.get(maps, "mapboxMap");
        // A route link with two waypoints; its routing also runs through the captured executor.
        maps.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://routeshare.example/route?wp=44.215,10.538;44.223366,10.558644")));
        runBackground(null);
        // One route drawn from the downloaded graph with the routing server already stopped.
        assertEquals(1, map.polylines.size());
    }

    @Test
    public void aDownloadThatFailedOrWasStoppedOnceItsSizeShowsWritesNothing() throws Exception {
        wifi(true);
        MapDownloadTask.getInstance().start(server.getUrl() + "/maps/none.zip", "it", new Dropped());  // no such map
        // Run directly: the failing request leaves no zip behind.
        background.remove(0).run();
        Start.idle(500);
        assertFalse(new File(MainApplication.dataDirectory, "files/Download/it.zip").exists());
        final MapDownloadTask task = MapDownloadTask.getInstance();
        task.start(server.getUrl() + "/maps/italy-latest.zip", "it", new MapDownloadTask.DownloadListener() {
            public void onSize(long totalBytes) { task.cancelAndClean(); }  // the row's stop button
            public void onProgress(int percent, long totalBytes) {}
            public void onUnzipStart(String countryCode) {}
            public void onFailed() {}
            public void onMapReady(String countryCode, String mapFile, String graphFile) {}
        });
        Thread download = new Thread(background.remove(0));  // its own thread, which the stop interrupts
        download.start();
        download.join();
        // File.length gives 0 for a missing file as well, so this shows no bytes were kept either
        // way.
        assertEquals(0, new File(MainApplication.dataDirectory, "files/Download/it.zip").length());
    }

    /** Stands for the Wi-Fi dropping during a download: the read fails and the Wi-Fi is gone. */
    private static class Dropped implements MapDownloadTask.DownloadListener {
        public void onProgress(int percent, long totalBytes) {
            // Turning Wi-Fi off before throwing means the task sees the failure and the lost Wi-Fi
            // together, as a real drop would give.
            wifi(false);
            throw new IllegalStateException("Wi-Fi lost");
        }

        public void onUnzipStart(String countryCode) {}
        public void onSize(long totalBytes) {}
        public void onFailed() {}
        public void onMapReady(String countryCode, String mapFile, String graphFile) {}
    }

    private static String waitForGraph(String country) throws Exception {
        // Up to 200 idles of 100 ms; returns null if the preference is never set.
        for (int i = 0; i < 200 && PreferencesHelper.getString(country + ".graphhopper", null) == null; i++) Start.idle(100);
        return PreferencesHelper.getString(country + ".graphhopper", null);
    }

    private DownloadMapsActivity open(MapsActivity maps) {
        while (shadowOf(maps).getNextStartedActivity() != null) ;
        maps.onDownloadMapsSelected(null);
        return Robolectric.buildActivity(DownloadMapsActivity.class, shadowOf(maps).getNextStartedActivity()).setup().get();
    }

    private static ListView list(DownloadMapsActivity screen) {
        return (ListView) screen.findViewById(R.id.listViewMaps);
    }

    private static List<String> names(DownloadMapsActivity screen) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's model rather than its views, so rows not laid out are counted too.
        for (int i = 0; i < list(screen).getCount(); i++) names.add(DownloadMapsActivity.mapsAdapter.getMap(i).displayName);
        return names;
    }

    private static View row(DownloadMapsActivity screen, String name) throws Exception {
        // Idling first lets the list lay out its rows; only laid-out children are searched.
        Start.idle(100);
        ListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.textMapName)).getText().toString())) return row;
        }
        throw new AssertionError(name + " not shown");
    }

    private void download(DownloadMapsActivity screen, String name) throws Exception {
        row(screen, name).findViewById(R.id.optionsButton).performClick();
        // runBackground asserts one queued task, so each tap here must queue exactly one.
        runBackground(null);
    }

    /** Waits for the download task to be queued and runs it, with listener as its listener when not null. */
    private void runBackground(MapDownloadTask.DownloadListener listener) throws Exception {
        // Waits up to 200 idles of 50 ms for the task to be queued.
        for (int i = 0; i < 200 && background.isEmpty(); i++) Start.idle(50);
        assertEquals(1, background.size());
        // The listener is swapped before the run, so progress reaches the test's listener.
        if (listener != null) MapDownloadTask.getInstance().setListener(listener);
        background.remove(0).run();
        // Lets main-thread callbacks posted by the run take effect.
        Start.idle(1000);
    }

    private static void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Connected in both cases: "off" means mobile data, not no network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast lets registered receivers react to the change at once.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Adds a Map row for the country, after dropping the rows other runs left for it. */
    private void mapRow(String country, String url) throws Exception {
        // The where clause is JSON, URL-encoded for the query string.
        String where = URLEncoder.encode("{\"countryCode\":\"" + country + "-g\"}", "UTF-8");
        JSONArray old = parse("GET", "/classes/Map?where=" + where, null).getJSONArray("results");
        for (int i = 0; i < old.length(); i++) parse("DELETE", "/classes/Map/" + old.getJSONObject(i).getString("objectId"), null);
        rows.add(parse("POST", "/classes/Map", "{\"countryCode\":\"" + country + "-g\",\"mapPath\":\"" + url + "\"}").getString("objectId"));
    }
}
