package com.beldarel.andreuccicodrive;

import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.GraphhopperRouteAdapter;
import com.beldarel.andreuccicodrive.adapter.RouteAdapter;
import com.beldarel.andreuccicodrive.autovelox.Autovelox;
import com.beldarel.andreuccicodrive.autovelox.AutoveloxDatabase;
import com.beldarel.andreuccicodrive.autovelox.AutoveloxItem;
import com.beldarel.andreuccicodrive.guidance.Instruction2;
import com.beldarel.andreuccicodrive.guidance.NoteMaker;
import com.beldarel.andreuccicodrive.guidance.RouteInstruction;
import com.beldarel.andreuccicodrive.guidance.RouteItem;
import com.beldarel.andreuccicodrive.guidance.RouteSegment;
import com.beldarel.andreuccicodrive.guidance.TrackSection;
import com.beldarel.andreuccicodrive.util.Analytics;
import com.beldarel.andreuccicodrive.util.ItemList;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.beldarel.andreuccicodrive.util.ThreadUtils;
import com.beldarel.andreuccicodrive.views.DelayAutoCompleteTextView;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.wang.avi.AVLoadingIndicatorView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Activity driving route selection and turn-by-turn guidance. It receives location and sensor
 * callbacks, map readiness and marker taps, and keeps the navigation state in the fields below.
 */
public class MapsActivity extends FragmentActivity implements SensorEventListener, LocationListener, MapboxMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * These fields are static, so every instance of the activity shares them and other classes can
     * read them without a reference to the activity.
     */
    public static String currentAddress;
    public static String currentCity;
    public static String currentRoad;
    public static String currentCountry;
    public static LocationManager locationManager;

    /**
     * Route colors as signed ARGB ints. Index 0 is applied to the chosen route when navigation
     * starts.
     */
    private static final int[] routeColors = new int[] { -15386272, -5627256, -14505336 };

    Icon continueIcon;
    private MapboxMap mapboxMap;
    private ParseUser currentUser;
    private Location lastLocation;
    private ParseObject currentRoute;
    private Date lastPointTime;
    private Instruction2 nextInstruction;
    private Instruction2 currentInstruction;
    private int currentLevel;
    private ItemList<RouteItem> routeSteps;
    private boolean instructionsEnabled;
    private AutoveloxDatabase autoveloxDatabase;
    private RouteAdapter currentRouteService;
    private DelayAutoCompleteTextView originField;
    private DelayAutoCompleteTextView destinationField;
    private String[] loadingMessages;
    private ArrayList<Polyline> routePolylines;
    private HashMap<Polyline, Route2> polylineData;
    private Hashtable<Marker, RouteItem> markerData;
    private Route2 activeRoute;
    private boolean tiltEnabled;
    private boolean isNavigationStarting;
    private boolean isMuted;
    private RouteInstruction currentNote;
    private boolean homeSaveMode;
    private TextView kmsText;
    private LinearLayout bottomLayout;
    private LinearLayout duringNavigationPanel;
    AVLoadingIndicatorView loadingIndicator;
    private ImageView alertIconView;
    RelativeLayout calculatingPanel;
    TextView calculatingText;
    private ImageButton helpButton;
    private ImageButton stopButton;

    String[] labels;

    Drawable arrowStraight;
    Drawable arrowLeft;
    Drawable arrowRight;
    Drawable arrowNorth;
    Drawable arrowSouth;
    Drawable circleDrawable;
    Drawable roundaboutDrawable;
    Icon defaultIcon;

    private boolean recalculating;
    private int retryCount;
    private boolean isCameraMoving;
    private int currentRouteIndex;
    private int lastNoteIndex;
    private double bestDistance;
    private int stepIndex;

    int[][] colorTable;

    private boolean followingEnabled;

    /**
     * Runs on the Timer thread. When there is no fix it returns without a callback, but
     * lastLocation has already been overwritten with null. Throwable is caught because an uncaught
     * exception in a java.util.Timer task terminates the Timer, which would stop all later
     * updates.
     */
    private class LocationUpdateTask extends TimerTask {
        public void run() {
            lastLocation = getLastKnownLocation();
            if (lastLocation == null) {
                return;
            }
            try {
                onNewLocation(lastLocation);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * One button serves four cases, checked in this order. A tap while a start is still being
     * prepared is ignored. A running session (tiltEnabled) is paused, and a paused one (isMuted)
     * is resumed. Anything else, including any tap while recalculating is set, starts navigation
     * on activeRoute.
     */
    public void onStartNavigation(View view) {
        // Cleared on every tap, whichever branch runs.
        homeSaveMode = false;
        if (isNavigationStarting) {
            Log.d("MapsActivity", "navigation is starting");
        } else if (tiltEnabled && !recalculating) {
            Log.d("MapsActivity", "onStartNavigation Stop");

            // Pause and resume only flip tiltEnabled and isMuted and swap the button label. Route,
            // markers and step state are left as they are.
            kmsText.setText(getString(R.string.maps_start));
            tiltEnabled = false;
            isMuted = true;

            Analytics.sendEvent("event_pause", null);
        } else if (isMuted && !recalculating) {
            Log.d("MapsActivity", "onStartNavigation Resume");

            kmsText.setText(getString(R.string.maps_pause));
            tiltEnabled = true;
            isMuted = false;

            Analytics.sendEvent("event_resume", null);
        } else {
            Log.d("MapsActivity", "onStartNavigation Start");
            if (activeRoute == null) {
                Log.d("MapsActivity", "no route available");
                return;
            }

            // Set before any slow work so repeated taps fall into the first branch. It is cleared
            // only at the end of the UI step, or when no location is available.
            isNavigationStarting = true;

            // The stored preference index (default 1) is converted to a level code. Level 3 turns
            // off highlighting of FOLLOW and LOCATION_WAYPOINT instructions further down.
            currentLevel = mapIndexToCode(PreferencesHelper.getInt2("LEVEL", 1));
            instructionsEnabled = PreferencesHelper.getBoolean2("NAVSWITCH", true);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("level", "" + currentLevel);
            params.put("instructions", "" + (instructionsEnabled ? 1 : 0));
            params.put("length", "" + activeRoute.distanceMeters);
            params.put("time", "" + activeRoute.durationSeconds);

            Analytics.sendEvent("event_start_navigation", params);

            lastPointTime = new Date();

            currentRoute = ParseObject.create("Route");
            UUID routeUUID = UUID.randomUUID();
            currentRoute.put("routeId", routeUUID.toString());
            // The Route record is saved only when the route already has events. Its start point is
            // the first of those events, taken before events is replaced by the note maker's split
            // points. saveEventually queues the save, so it can complete later when offline.
            if (activeRoute.events != null && activeRoute.events.size() > 0) {
                currentRoute.put("start", new ParseGeoPoint(activeRoute.events.get(0).location.getLatitude(), activeRoute.events.get(0).location.getLongitude()));
                currentRoute.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
                currentRoute.saveEventually(new SaveCallback() {
                    public void done(ParseException e) {
                        if (e == null) {
                            Log.d("MapsActivity", "currentRouteObject saved");
                        } else {
                            e.printStackTrace();
                        }
                    }
                });
            }

            calculatingPanel.setVisibility(View.VISIBLE);
            calculatingText.setText(getString(R.string.maps_calculate_note));
            loadingIndicator.show();

            Log.d("MapsActivity", "Level:" + currentLevel);

            destinationField.setEnabled(false);
            destinationField.setText("");
            originField.setEnabled(false);
            originField.setText(getString(R.string.maps_currentposition));
            findViewById(R.id.containerPreNavBottons).setVisibility(View.GONE);
            findViewById(R.id.toggleDuringButton).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.toggleDuringButton)).setImageResource(R.drawable.uparrow);
            findViewById(R.id.duringNavigationPanel).setVisibility(View.GONE);

            // The chosen polyline gets the first route color. Every alternative is removed from
            // the map, then both lookups are cleared, so the kept polyline stays drawn but is no
            // longer tracked in routePolylines or polylineData.
            if (activeRoute != null && activeRoute.polyline != null) {
                activeRoute.polyline.setColor(routeColors[0]);
            }
            for (Polyline routePolyline : routePolylines) {
                if (routePolyline != activeRoute.polyline) {
                    routePolyline.remove();
                }
            }
            routePolylines.clear();
            polylineData.clear();

            // Rotates loading messages every 4000 ms. The index wraps, so three messages show as
            // 0, 1, 2, 0, and so on. Rescheduling stops on its own once the calculating panel is
            // no longer shown.
            calculatingText.postDelayed(new Runnable() {
                int index = 0;

                public void run() {
                    if (calculatingPanel.isShown()) {
                        if (index >= loadingMessages.length) {
                            index = 0;
                        }
                        String loadingMessage = loadingMessages[index];
                        calculatingText.setText(loadingMessage);
                        index++;

                        calculatingText.postDelayed(this, 4000);
                    }
                }
            }, 4000);

            // Route processing runs off the UI thread. Map markers and view changes are applied
            // later through loadingIndicator.post.
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    Log.d("MapsActivity", "start: " + start);

                    ItemList<RouteSegment> segments = new ItemList<RouteSegment>();

                    // One segment per consecutive pair of points: n points give n - 1 segments,
                    // and fewer than two points give none.
                    for (int i = 0; i < activeRoute.points.size() - 1; i++) {
                        LatLng p1 = activeRoute.points.get(i);
                        LatLng p2 = activeRoute.points.get(i + 1);

                        Location l1 = new Location("I");
                        l1.setLatitude(p1.getLatitude());
                        l1.setLongitude(p1.getLongitude());
                        Location l2 = new Location("I");
                        l2.setLatitude(p2.getLatitude());
                        l2.setLongitude(p2.getLongitude());

                        RouteSegment segment = new RouteSegment(l1, l2);
                        segments.add(segment);
                    }

                    long segmentsTime = System.currentTimeMillis();
                    Log.d("MapsActivity", "segments: " + (segmentsTime - start));

                    NoteMaker ntm = new NoteMaker();
                    // If note building throws, the user is alerted, the error is reported and
                    // nothing after this point runs for this start.
                    try {
                        activeRoute.alerts = ntm.buildNotes(segments);
                    } catch (Throwable ex) {
                        ex.printStackTrace();

                        showAlert(getString(R.string.warning), getString(R.string.maps_no_route));

                        MainApplication.reportError(ex, false);
                        return;
                    }

                    long notesTime = System.currentTimeMillis();
                    Log.d("MapsActivity", "notes: " + (notesTime - segmentsTime));

                    activeRoute.events = ntm.splitPoints;

                    routeSteps = new ItemList<RouteItem>();
                    boolean autoveloxEnabled = PreferencesHelper.getBoolean2("FLAG_AUTOVELOX", true);
                    // Speed cameras are interleaved between consecutive notes a and b. For each
                    // pair, cameras inside the box spanned by a and b are kept only if a's track
                    // section contains them, and they are inserted just before b. Without the
                    // database, with the preference off or with no alerts, the notes are copied as
                    // they are.
                    if (MapsActivity.this.autoveloxDatabase != null && autoveloxEnabled && activeRoute.alerts != null && activeRoute.alerts.size() > 0) {
                        RouteInstruction a = activeRoute.alerts.get(0);
                        routeSteps.add(a);

                        for (int index = 1; index < activeRoute.alerts.size(); index++) {
                            RouteInstruction b = activeRoute.alerts.get(index);

                            // lista autovelox tra due note
                            ArrayList<Autovelox> autoveloxList = autoveloxDatabase.findInBounds(a.location.getLatitude(), a.location.getLongitude(), b.location.getLatitude(), b.location.getLongitude());
                            if (autoveloxList.size() > 0) {
                                for (Autovelox autovelox : autoveloxList) {

                                    // autovelox item da note
                                    AutoveloxItem item = new AutoveloxItem(autovelox);
                                    Log.d("MapsActivity", "autovelox " + item.getText());

                                    // controllo se infilare la icona se si 'attacca' alla route
                                    if (a.route.containsLocation(item.location)) {
                                        Log.d("MapsActivity", "autovelox added " + item.getText());
                                        routeSteps.add(item);
                                    }
                                }
                            }

                            // icona difficoltà
                            routeSteps.add(b);

                            a = b;
                        }

                    } else {
                        routeSteps.addAll(activeRoute.alerts);
                    }

                    long notesAutoveloxTime = System.currentTimeMillis();
                    Log.d("MapsActivity", "add all notes with autovelox: " + (notesAutoveloxTime - notesTime));

                    // Merges the turn instructions from activeRoute.steps into the note list. For
                    // each step, the search starts at appendIndex and skips cameras and items
                    // without a track section. INTERNAL inserts the step after note j and gives it
                    // that section. BEFORE inserts it before note j and gives it the following
                    // section. appendIndex then moves past the insertion, so later steps can only
                    // land further on and the list order follows the route. Null steps are
                    // skipped.
                    int startSortIndex = 0;
                    int appendIndex = 0;
                    int len = activeRoute.steps.size();
                    for (int i = 0; i < len; i++) {
                        Instruction2 instr = activeRoute.steps.get(i);

                        if (instr != null) {

                            int noteCount = routeSteps.size();
                            int j = 0;
                            boolean match = false;
                            for (j = appendIndex; j < noteCount; j++) {
                                RouteItem item = routeSteps.get(j);

                                if (item.route == null || item instanceof AutoveloxItem) {
                                    continue;
                                }

                                TrackSection ts = item.route;
                                TrackSection.LocationPosition pos = ts.locate(instr.location, 5);
                                if (pos == TrackSection.LocationPosition.INTERNAL) {
                                    instr.route = ts;
                                    routeSteps.add(j + 1, instr);

                                    startSortIndex = i;
                                    appendIndex = j + 1;

                                    match = true;
                                } else if (pos == TrackSection.LocationPosition.BEFORE) {
                                    instr.route = ts.next;
                                    routeSteps.add(j, instr);

                                    startSortIndex = i;
                                    appendIndex = j + 1;

                                    match = true;
                                }

                                if (match) {
                                    break;
                                }
                            }

                            // No match leaves j at the pre-insert size, which equals count(). Such
                            // a step is logged and, if an earlier-indexed step than a later match,
                            // never added.
                            if (j == routeSteps.count()) {
                                Log.d("MapsActivity", "instruction saltata: " + instr.text);
                            }
                        }
                    }

                    long sortTime = System.currentTimeMillis();
                    Log.d("MapsActivity", "ordering: " + (sortTime - notesAutoveloxTime));

                    // Steps after the last placed one (startSortIndex) are appended in route
                    // order. For example, with steps 0 to 4 and matches for 0, 1 and 3, step 4 is
                    // appended here and step 2 is only logged.
                    for (int i = startSortIndex + 1; i < len; i++) {
                        Instruction2 instr = activeRoute.steps.get(i);
                        routeSteps.add(instr);
                    }

                    long remainingTime = System.currentTimeMillis();
                    Log.d("MapsActivity", "remaining instructions: " + (remainingTime - sortTime));

                    // primo step scelto
                    if (nextInstruction == null) {
                        for (int i = 0; i < routeSteps.count(); i++) {
                            RouteItem item;
                            if (i < routeSteps.count()) {
                                item = routeSteps.get(i);
                            } else {
                                item = null;
                            }

                            if (item instanceof Instruction2 && !(item instanceof AutoveloxItem)) {
                                nextInstruction = (Instruction2) item;
                                break;
                            }

                        }
                    }

                    // rimozione istruzioni duplicate
                    for (int i = 0; i < routeSteps.count(); i++) {
                        RouteItem item;
                        if (i < routeSteps.count()) {
                            item = routeSteps.get(i);
                        } else {
                            item = null;
                        }

                        // This pass walks the merged list once. It tracks the current and next
                        // turn instruction and the last note seen, and only sets highlighted and
                        // verbose flags. Nothing is removed from the list; verbose notes are just
                        // skipped when markers are drawn.
                        if (item instanceof AutoveloxItem) {
                            continue;
                        }

                        if (item instanceof Instruction2) {
                            currentInstruction = (Instruction2) item;

                            // Highlighted instructions are exempt from the proximity check below,
                            // so notes near them keep their own markers.
                            if (currentLevel != 3 && instructionsEnabled) {
                                if (currentInstruction.label.equals("FOLLOW") || currentInstruction.label.equals("LOCATION_WAYPOINT")) {
                                    currentInstruction.highlighted = true;
                                }
                            }

                            // If the note seen just before a roundabout has direction 1, it and
                            // the notes following the roundabout are marked verbose. Those are the
                            // next note if its direction is -1, then any run of -1 notes, then the
                            // first note after that run if its direction is 1. For directions -1,
                            // -1, 1, 0 after the roundabout, the first three are marked. The walk
                            // stops at any item that is not a note.
                            if (currentInstruction.type == Instruction2.ROUNDABOUT && instructionsEnabled) {
                                if (currentNote != null && currentNote.getDirection() == 1) {
                                    currentNote.verbose = true;

                                    RouteItem ni;
                                    if (i + 1 < routeSteps.size()) {
                                        ni = routeSteps.itemAt(i + 1);
                                    } else {
                                        ni = null;
                                    }

                                    if (ni != null && ni instanceof RouteInstruction) {
                                        RouteInstruction ln = (RouteInstruction) ni;
                                        if (ln != null) {
                                            if (ln.getDirection() == -1) {
                                                ln.verbose = true;
                                            }

                                            RouteItem oi;
                                            if (i + 2 < routeSteps.size()) {
                                                oi = routeSteps.itemAt(i + 2);
                                            } else {
                                                oi = null;
                                            }

                                            // marks the following straight notes after the roundabout exit
                                            int index = i + 2;
                                            while (oi != null && oi instanceof RouteInstruction) {
                                                RouteInstruction on = (RouteInstruction) oi;
                                                if (on.getDirection() == -1) {
                                                    on.verbose = true;
                                                    index++;
                                                    if (index < routeSteps.size()) {
                                                        oi = routeSteps.itemAt(index);
                                                    } else {
                                                        oi = null;
                                                    }
                                                    continue;
                                                }
                                                break;
                                            }

                                            if (oi instanceof RouteInstruction) {
                                                RouteInstruction u = (RouteInstruction) oi;
                                                if (u.getDirection() == 1) {
                                                    u.verbose = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Recomputed as the first turn instruction after position i. It stays
                            // null when none follows.
                            nextInstruction = null;

                            boolean _debug = currentInstruction.highlighted;

                            for (int j = i + 1; j < routeSteps.count(); j++) {
                                RouteItem istr = routeSteps.get(j);

                                if (istr instanceof Instruction2) {
                                    nextInstruction = (Instruction2) istr;

                                    if (currentLevel != 3 && instructionsEnabled) {
                                        if (nextInstruction.label.equals("FOLLOW") || nextInstruction.label.equals("LOCATION_WAYPOINT")) {
                                            nextInstruction.highlighted = true;
                                        }
                                    }
                                    break;
                                }
                            }
                        } else if (item instanceof RouteInstruction) {
                            // currentNote keeps the last note seen, so the roundabout check above
                            // compares against the note closest before each instruction.
                            currentNote = (RouteInstruction) item;

                            // Location.distanceTo returns meters. A note within 25 m, or 45 m when
                            // the current instruction is a roundabout, of a non-highlighted
                            // current or next instruction is marked verbose. The check applies
                            // only when instructions and following are both enabled, and only to
                            // notes not yet visited or already marked.
                            double threshold = 25;
                            if (currentInstruction != null && currentInstruction.type == Instruction2.ROUNDABOUT) {
                                threshold = 45;
                            }

                            if (instructionsEnabled && followingEnabled) {
                                if (!currentNote.visited && !currentNote.verbose
                                        && ((currentInstruction != null && !currentInstruction.highlighted && currentInstruction.location.distanceTo(currentNote.location) < threshold)
                                        || (nextInstruction != null && !nextInstruction.highlighted && nextInstruction.location.distanceTo(currentNote.location) < threshold))) {

                                    // The note is unlinked from its successor before being marked,
                                    // and the successor is no longer treated as continuous with
                                    // it.
                                    if (currentNote.next != null) {
                                        currentNote.next.previous = null;
                                    }

                                    currentNote.verbose = true;

                                    if (currentNote.next != null) {
                                        currentNote.next.continuous = false;
                                    }
                                }
                            }
                        }
                    }

                    long end = System.currentTimeMillis();
                    Log.d("MapsActivity", "removing instructions: " + (end - remainingTime));
                    Log.d("MapsActivity", "total: " + (end - start));

                    // View.post runs this on the UI thread, where every map and view change is
                    // made.
                    loadingIndicator.post(new Runnable() {
                        @Override
                        public void run() {
                            markerData = new Hashtable<>();

                            // Flagged items and verbose notes get no marker. Notes with a link use
                            // continueIcon and the link name. A note's child gets a second marker
                            // in preference to its next note.
                            for (RouteItem item : routeSteps) {
                                if (item.flagged) {
                                    continue;
                                }

                                LatLng latLng = new LatLng(item.location.getLatitude(), item.location.getLongitude());

                                if (item instanceof RouteInstruction) {
                                    RouteInstruction alert = (RouteInstruction) item;
                                    if (alert.verbose) {
                                        continue;
                                    }

                                    Icon noteIcon = null;

                                    Marker marker;
                                    if (alert.link != null) {
                                        noteIcon = continueIcon;
                                        String name = alert.link.getName();
                                        marker = mapboxMap.addMarker(new MarkerOptions()
                                                .position(latLng)
                                                .title(name)
                                                .icon(noteIcon)
                                                .snippet(name));
                                    } else {
                                        noteIcon = createNoteIcon(alert);
                                        marker = mapboxMap.addMarker(new MarkerOptions()
                                                .position(latLng)
                                                .title(item.toString())
                                                .icon(noteIcon)
                                                .snippet(item.toString()));
                                    }

                                    markerData.put(marker, alert);
                                    item.marker = marker;

                                    if (alert.child != null) {
                                        LatLng alertLatLng = new LatLng(alert.child.location.getLatitude(), alert.child.location.getLongitude());
                                        noteIcon = createNoteIcon(alert.child);
                                        marker = mapboxMap.addMarker(new MarkerOptions()
                                                .position(alertLatLng)
                                                .title(alert.child.toString())
                                                .icon(noteIcon)
                                                .snippet(alert.child.toString()));

                                        markerData.put(marker, alert.child);
                                        alert.child.marker = marker;
                                    } else if (alert.next != null) {
                                        LatLng alertLatLng = new LatLng(alert.next.location.getLatitude(), alert.next.location.getLongitude());
                                        noteIcon = createNoteIcon(alert.next);
                                        marker = mapboxMap.addMarker(new MarkerOptions()
                                                .position(alertLatLng)
                                                .title(alert.next.toString())
                                                .icon(noteIcon)
                                                .snippet(alert.next.toString()));

                                        markerData.put(marker, alert.next);
                                        alert.next.marker = marker;
                                    }

                                    // Each drawn note overwrites the panel icon, so it ends up
                                    // showing the icon of the last note drawn, or is hidden when
                                    // that icon is null.
                                    if (noteIcon == null) {
                                        alertIconView.setVisibility(View.GONE);
                                    } else {
                                        alertIconView.setImageBitmap(noteIcon.getBitmap());
                                        alertIconView.setVisibility(View.VISIBLE);
                                    }
                                } else if (item instanceof AutoveloxItem) {
                                    // Camera markers go into markerData for tap handling, but
                                    // item.marker is not set for them.
                                    Icon speedCamIcon = getSpeedCamIcon((AutoveloxItem) item);
                                    Marker marker = mapboxMap.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .title(item.toString())
                                            .icon(speedCamIcon));

                                    markerData.put(marker, item);
                                }
                            }

                            // Without a location, navigation cannot begin. The loading UI is torn
                            // down and isNavigationStarting is cleared so the button works again.
                            // The notes and markers already built stay in place.
                            if (lastLocation == null) {
                                lastLocation = getLastKnownLocation();
                            }

                            if (lastLocation == null) {
                                loadingIndicator.hide();
                                calculatingText.setText("");
                                calculatingPanel.setVisibility(View.GONE);

                                isNavigationStarting = false;

                                showAlert(getString(R.string.warning), getString(R.string.maps_gps_disabled));
                                return;
                            }

                            // The greeting and the refresh of user points and km into preferences
                            // happen only on a fresh start, not after a recalculation.
                            if (!recalculating) {
                                ThreadUtils.runInBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        speak(getString(R.string.maps_letsgo));
                                    }
                                });

                                if (currentUser != null) {
                                    currentUser.fetchInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject parseObject, ParseException e) {
                                            if (e == null) {
                                                currentUser = (ParseUser) parseObject;

                                                PreferencesHelper.putInt("USER_POINTS", currentUser.getInt("points"));
                                                PreferencesHelper.putInt("USER_KMS", currentUser.getInt("kms"));
                                            }
                                        }
                                    });
                                }
                            } else {
                                recalculating = false;
                            }

                            // Per-session tracking is reset before advanceNavigationState runs.
                            // bestDistance starts at Double.MAX_VALUE so the first measured
                            // distance always wins, and stepIndex -1 means no step has been
                            // reached yet.
                            kmsText.setText(getString(R.string.maps_pause));
                            tiltEnabled = true;
                            recalculating = false;
                            retryCount = 0;
                            isCameraMoving = false;
                            currentRouteIndex = 0;
                            lastNoteIndex = 0;
                            bestDistance = Double.MAX_VALUE;
                            stepIndex = -1;

                            advanceNavigationState();

                            loadingIndicator.hide();
                            calculatingText.setText("");
                            calculatingPanel.setVisibility(View.GONE);
                            duringNavigationPanel.setVisibility(View.VISIBLE);
                            helpButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.GONE);

                            onReposition(null);

                            // Cleared only after the UI is in navigation mode, so taps during
                            // setup are ignored until here.
                            isNavigationStarting = false;

                            // Only the Graphhopper adapter schedules recalculation. It receives
                            // stepIndex as left by advanceNavigationState.
                            if (currentRouteService instanceof GraphhopperRouteAdapter) {
                                scheduleRecalculation(stepIndex);
                            }
                        }
                    });

                }
            });
        }
    }
}
