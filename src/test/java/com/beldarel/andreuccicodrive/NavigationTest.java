/*
 * Drives a simulated car along a planned route on the map screen under Robolectric and checks what
 * guidance shows and speaks. Tests call launch, then navigate, then drive, in that order. launch
 * places the device, opens the screen and captures the MapboxMap. navigate plans to the typed
 * destination, starts guidance and records the drawn polyline in route. drive feeds location fixes
 * at points that along interpolates on that polyline, and the shared driven field records how far
 * the car has got. The routing server's URL is put in a system property before each test and
 * cleared after it, when the activity is also destroyed.
 */
package com.beldarel.andreuccicodrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubserver.StubServer;

/** Navigation on the running map screen, on a route planned by the TomTom stand-in over its road network. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /** On Via per Rocca Serena, 150 m before it meets Strada del Passo with a sharp right turn. */
    static final LatLng START = new LatLng(44.217361, 10.560981);
    /** On Strada del Passo, up its bends, before the first hairpin. */
    static final String DESTINATION = "44.220386,10.561414";
    /** By the straight after the turn: a camera of the shipped database. */
    static final LatLng CAMERA = new LatLng(44.218942, 10.559917);

    /**
     * Server the test's routing requests go to, through the tomtom.url property that startServer
     * sets.
     */
    StubServer tomtom;
    MapsActivity activity;
    MapboxMap map;
    /**
     * Points of the first polyline drawn once guidance starts; along and drive walk it, so
     * navigate must run before drive.
     */
    List<LatLng> route;
    /**
     * Metres along route already fed as fixes; drive adds 10 per fix and navigate resets it for
     * each new route.
     */
    double driven;

    @Before
    public void startServer() throws Exception {
        tomtom = new StubServer(0, new File("target/stub-server"), null);
        // Set before any test calls launch, so the screen opened there already sees this server's
        // address.
        System.setProperty("tomtom.url", tomtom.getUrl());
    }

    @After
    public void stop() {
        // Null when a test failed before launch; the guard keeps a NullPointerException here from
        // hiding that failure.
        if (activity != null) activity.onDestroy(); // its location timer and speech stop
        tomtom.stop();
        // Cleared so a later test class does not find the address of a stopped server.
        System.clearProperty("tomtom.url");
    }

    /** Opens the map screen where the car stands; the platform's voice data check passes. */
    void launch() throws Exception {
        // Speed 0: the car stands still at START. The last argument is the value the weak-GPS
        // alert reports, as the first test shows with 25.
        RoutingTest.fix(START, 0, 5);
        activity = (MapsActivity) Start.launch();
        // Drains every activity the screen started on launch; only the voice-data check gets a
        // result, the pass code, and the rest are dropped.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(i.getAction())) {
                shadowOf(activity).receiveResult(i, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
            }
        }
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(MapboxMap m) {
                map = m;
            }
        });
        // Idling lets the map-ready callback run, so map is set before navigate reads its
        // polylines.
        Start.idle(1000);
    }

    /** Plans the route to the typed destination and starts navigating it. */
    void navigate() throws Exception {
        activity.findViewById(R.id.whereToBox).performClick();
        ((TextView) activity.findViewById(R.id.textAddress)).setText(DESTINATION);
        // With the destination typed, tapping the mic button is what starts planning in these
        // tests; the waits below cover its asynchronous result.
        activity.findViewById(R.id.buttonMic).performClick();
        RoutingTest.waitFor(() -> activity.findViewById(R.id.textStartNavigation).isShown());
        activity.findViewById(R.id.textStartNavigation).performClick();
        RoutingTest.waitFor(() -> activity.findViewById(R.id.headerNavigationView).isShown());
        // Taken only after guidance is shown, so this is the polyline of the route being
        // navigated.
        route = map.polylines.get(0).points;
        driven = 0;
    }

    /** Drives on along the route at 36 km/h, at most to its end: a fix every 10 m, each second, as the screen polls them. */
    void drive(double metres) throws Exception {
        // One fix per 10 m, each followed by one idled second: 10 m/s, the 36 km/h the first test
        // reads back. From driven 0, drive(300) feeds fixes at 0, 10, … 290 and leaves driven at
        // 300. It stops early once along returns null.
        for (double end = driven + metres; driven < end && along(driven) != null; driven += 10) {
            RoutingTest.fix(along(driven), 10, 5);
            Start.idle(1000);
        }
    }

    /** The point of the route so many metres from its start; null past its end. */
    LatLng along(double metres) {
        // Walks the polyline's segments, taking each one's length off metres until the remainder
        // falls inside one.
        for (int i = 0; i + 1 < route.size(); i++) {
            LatLng a = route.get(i), b = route.get(i + 1);
            float[] length = new float[1];
            Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), length);
            // Linear interpolation in latitude and longitude inside the segment. For a 40 m
            // segment with 10 m left, f is 0.25: a quarter of the way from a to b.
            if (metres <= length[0]) {
                double f = metres / length[0];
                return new LatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * f, a.getLongitude() + (b.getLongitude() - a.getLongitude()) * f);
            }
            metres -= length[0];
        }
        // Past the total length, which drive treats as the end of the route.
        return null;
    }

    /** What the text-to-speech engine was given, the distances of early warnings left out. */
    List<String> spoken() {
        List<String> texts = new ArrayList<>();
        // Reads the engine created last, which is the one the screen speaks with.
        for (String s : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList()) {
            // Distances vary with where the fix falls, so "attenzione, tra 140 metri autovelox" is
            // compared as "attenzione, tra N metri autovelox".
            texts.add(s.replaceAll("\\d+ metri", "N metri"));
        }
        return texts;
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        // trim only strips the ends, so the double space inside "D4  DIV D6" stays in the compared
        // title.
        for (Marker m : map.markers) titles.add(m.getTitle().trim());
        return titles;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The stop button and its confirmation, answered yes or no. */
    void stopNavigation(boolean confirm) {
        // The stop button is inside the controls that toggleDuringButton shows, and the
        // confirmation then asks yes or no.
        activity.findViewById(R.id.toggleDuringButton).performClick();
        activity.findViewById(R.id.buttonCancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(confirm ? R.id.btnYes : R.id.btnNo).performClick();
    }

    @Test
    public void drivingTheRouteSpeaksNotesTurnCameraAndArrival() throws Exception {
        PreferencesHelper.putInt("LEVEL", 1); // advanced: every note is spoken
        launch();
        navigate();
        // Markers compared in map order, so index 2 below is the speed-camera marker.
        assertEquals(Arrays.asList("Arrivo", "AV 100", "autovelox", "D4  DIV D6", "D6"), titles());
        assertTrue(RoutingTest.near(CAMERA, map.markers.get(2).getPosition(), 1));

        // 300 m from START, 150 m before the turn, takes the car past the turn.
        drive(300);
        assertEquals("36", text(R.id.textSpeed));
        assertTrue(text(R.id.textNextDistance).matches(" \\d+ m"));
        assertTrue(text(R.id.textNavRouteInfo).matches("[1-9]\\d* m +\\d+ min"));
        assertTrue(text(R.id.textNavETA).startsWith(activity.getString(R.string.eta)));
        // A fix at the same point with accuracy 25 shows the GPS panel, formatted with that value
        // as 25f.
        RoutingTest.fix(along(driven), 10, 25);
        Start.idle(1000);
        assertTrue(activity.findViewById(R.id.gpsView).isShown());
        assertEquals(activity.getString(R.string.maps_weak_gps_val, 25f), text(R.id.textGPSAlert));
        // More than is left of the route, so the car drives to its end; the idle after gives the
        // arrival speech time.
        drive(1000);
        Start.idle(2000);

        assertEquals(Arrays.asList("Partiamo!", "attenzione, tra N metri autovelox", "svolta secca a destra", "a vista 100",
                "autovelox", "destra media", "Finish!", "Sei arrivato a destinazione"), spoken());
        assertFalse(activity.findViewById(R.id.headerNavigationView).isShown());
        assertTrue(map.polylines.isEmpty());
        // Finishing the route stores points in preferences.
        assertTrue(PreferencesHelper.getInt("USER_POINTS", 0) > 0);
    }

    @Test
    public void pauseSilencesGuidanceAndResumingGoesOnFromWhereTheCarIs() throws Exception {
        PreferencesHelper.putInt("LEVEL", 1);
        launch();
        navigate();
        activity.findViewById(R.id.toggleDuringButton).performClick();
        TextView pause = (TextView) activity.findViewById(R.id.buttonPause);
        // Pausing turns the label to the start text; while paused, nothing after the departure
        // line is spoken.
        pause.performClick();
        assertEquals(activity.getString(R.string.maps_start), pause.getText().toString());
        drive(250); // on past the turn
        assertEquals(Arrays.asList("Partiamo!"), spoken());

        pause.performClick();
        assertEquals(activity.getString(R.string.maps_pause), pause.getText().toString());
        // After resuming, only notes still ahead of the car are spoken: the turn already passed is
        // not.
        drive(100);
        assertTrue(spoken().contains("destra media")); // the bend ahead
    }

    @Test
    public void stopAsksForConfirmationAndEndsGuidance() throws Exception {
        launch();
        navigate();
        // Answering no keeps guidance; the yes below clears both the route and its markers.
        stopNavigation(false);
        assertTrue(activity.findViewById(R.id.headerNavigationView).isShown());

        stopNavigation(true);
        assertFalse(activity.findViewById(R.id.headerNavigationView).isShown());
        assertTrue(map.polylines.isEmpty() && map.markers.isEmpty());
        // Fixes after stopping add nothing to what was spoken.
        drive(100);
        assertEquals(Arrays.asList("Partiamo!"), spoken());
    }

    @Test
    public void turnsAndCamerasAreLeftOutWithTheSettingsSwitchesOff() throws Exception {
        launch();
        // The settings screen is built on its own; the map screen's navigate then plans with the
        // two switches clicked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.switchIndicazioni).performClick();
        settings.findViewById(R.id.switchAutovelox).performClick();
        navigate();
        // No camera marker; the left bend text is read off the instruction view before driving.
        assertFalse(titles().contains("autovelox"));
        // the route's first item, a left bend before the turn, is shown and spoken first; the turn is not spoken
        assertEquals("sinistra difficile", text(R.id.textInstruction));
        drive(120);
        assertEquals(Arrays.asList("Partiamo!", "sinistra difficile"), spoken());
    }

    @Test
    public void aCorrectedNoteIsKeptAndShownOnTheNextBuildOfTheRoute() throws Exception {
        PreferencesHelper.putInt("LEVEL", 2); // expert: notes can be corrected
        launch();
        navigate();
        Marker note = null;
        // The first marker for which the info window adapter gives a view; markers whose window is
        // null are skipped.
        for (Marker m : map.markers) if (note == null && map.getInfoWindowAdapter().getInfoWindow(m) != null) note = m;
        map.getInfoWindowAdapter().getInfoWindow(note).findViewById(R.id.editImage).performClick();
        View editor = activity.findViewById(R.id.editingView);
        TextView text = (TextView) activity.findViewById(R.id.editingText);
        assertTrue(editor.isShown());
        assertNotEquals("", text.getText().toString());

        text.setText(""); // cleared with the keyboard
        // Keys are found by tag and by label; these three presses give the "TD4" checked next.
        editor.findViewWithTag("0").performClick();
        ArrayList<View> keys = new ArrayList<>();
        editor.findViewsWithText(keys, activity.getString(R.string.note_D), View.FIND_VIEWS_WITH_TEXT);
        keys.get(0).performClick();
        editor.findViewWithTag("4").performClick();
        assertEquals("TD4", text.getText().toString());
        keys.clear();
        editor.findViewsWithText(keys, "OK", View.FIND_VIEWS_WITH_TEXT);
        keys.get(0).performClick();
        assertFalse(editor.isShown());
        // Confirming retitles the note and gives it the continue icon.
        assertEquals("TD4", note.getTitle());
        assertSame(activity.continueIcon, note.getIcon());

        // Kept to find the same note on the next build of the route, within 1 m of it.
        LatLng corrected = note.getPosition();
        stopNavigation(true);
        navigate();
        Marker again = null;
        // Any marker within 1 m counts; if several match, the last one in order wins.
        for (Marker m : map.markers) if (RoutingTest.near(corrected, m.getPosition(), 1)) again = m;
        assertNotNull(again);
        assertEquals("TD4", again.getTitle());
        assertSame(activity.continueIcon, again.getIcon());
        while (!spoken().contains("TD4") && driven < 400) drive(10); // spoken at its place
        // The note is spoken within 150 m of its marker, so it plays at its place on the route.
        assertTrue(RoutingTest.near(corrected, along(driven), 150));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        launch();
        activity.onBackPressed();
        // The negative answer keeps the screen; idling the main looper runs the dialog's click
        // handling before isFinishing is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The positive answer finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
