/*
 * Runs the map screen of a driving guide. Destinations come from typed geocoder suggestions,
 * voice, long presses on the map, saved addresses, deep links or GPX files, and executeRoute asks
 * TomTomRouteService for routes, falling back to GraphhopperRouteAdapter when it fails. Starting
 * navigation turns the chosen route into an ordered routeSteps list of curve notes, speed cameras
 * and turn instructions. A one-second timer then feeds each location through onNewLocation into
 * updateNavigation, which speaks notes and instructions, moves stepIndex forward, detects leaving
 * the route and triggers recalculation. Guidance state (routeSteps, stepIndex, currentNote,
 * currentInstruction, nextInstruction, bestDistance, tiltEnabled, recalculating) is shared by the
 * timer thread and UI callbacks, while user points and kilometres sync between preferences and the
 * Parse user.
 */
package com.beldarel.andreuccicodrive;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.RouteAdapter;
import com.beldarel.andreuccicodrive.adapter.TomTomRouteService;
import com.beldarel.andreuccicodrive.autovelox.AutoveloxDatabase;
import com.beldarel.andreuccicodrive.guidance.Instruction2;
import com.beldarel.andreuccicodrive.guidance.NoteMaker;
import com.beldarel.andreuccicodrive.guidance.RouteInstruction;
import com.beldarel.andreuccicodrive.guidance.RouteItem;
import com.beldarel.andreuccicodrive.speech.VoiceRecognizer;
import com.beldarel.andreuccicodrive.util.ItemList;
import com.beldarel.andreuccicodrive.util.MapDownloadTask;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.beldarel.andreuccicodrive.util.TourGuide;
import com.beldarel.andreuccicodrive.views.DelayAutoCompleteTextView;
import com.beldarel.andreuccicodrive.views.MirrorLinkApplication;
import com.mirrorlink.commonapi.d_2;
import com.mirrorlink.commonapi.e_2;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.parse.ConfigCallback;
import com.parse.GetCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.wang.avi.AVLoadingIndicatorView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import io.fabric.sdk.android.Fabric;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import com.beldarel.andreuccicodrive.adapter.GeocoderAdapter;
import com.beldarel.andreuccicodrive.adapter.GraphhopperRouteAdapter;
import com.graphhopper.directions.api.client.model.GeocodingLocation;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.parse.ParseQuery;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import com.beldarel.andreuccicodrive.util.ShareHelper;
import com.beldarel.andreuccicodrive.util.ThreadUtils;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.Style;
import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.RoutePoint;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import com.beldarel.andreuccicodrive.util.Analytics;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import solar.calc.times.SunTimes;
import android.provider.Settings;
import com.beldarel.andreuccicodrive.guidance.RouteSegment;
import com.parse.ParseGeoPoint;
import com.beldarel.andreuccicodrive.autovelox.AutoveloxItem;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Window;
import com.beldarel.andreuccicodrive.adapter.AddressListAdapter;
import com.beldarel.andreuccicodrive.adapter.AddressListAdapter.OnAddressClickListener;
import com.beldarel.andreuccicodrive.guidance.TrackSection;
import com.beldarel.andreuccicodrive.speech.SpeechCallback;
import com.beldarel.andreuccicodrive.autovelox.Autovelox;
import java.util.UUID;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.EditText;
import com.parse.ui.ParseLoginBuilder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import android.media.AudioManager;
import android.widget.Toast;
import com.beldarel.andreuccicodrive.speech2.SpeechService;
import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import org.json.JSONObject;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorEvent;
import com.beldarel.andreuccicodrive.billing.PurchaseActivity;
import com.beldarel.andreuccicodrive.guidance.RoutePoint2;
import com.beldarel.andreuccicodrive.guidance.VerifiedNoteDatabase;

// The map screen activity. It keeps the shared state and icons of the screen,
// and the activity callbacks for creating, starting, resuming, pausing and leaving it.
public class MapsActivity extends FragmentActivity implements SensorEventListener, LocationListener,
        MapboxMap.OnMarkerClickListener, OnMapReadyCallback {

    private static final String TAG = "MapsActivity";
    /**
     * Request code for the login screen opened by onAccountSelected; onActivityResult matches it
     * through the literal case 60 and then reloads the drawer profile.
     */
    private static final int PARSE_LOGIN_REQUEST_CODE = 60;

    /**
     * Parse configuration shared by the whole app. onCreate first sets the cached copy and
     * replaces it when the background fetch ends; loadOfflineGraph reads offline_countries from
     * it, so it must not be null once routing starts.
     */
    public static ParseConfig config;
    public static String trafficApiKey;

    public static String currentAddress;
    public static String currentCity;
    public static String currentRoad;
    public static String analyticsApiKey;
    public static String currentRegion;
    public static String currentCountry;
    public static String firstSharedText;
    public static String secondSharedText;
    public static String thirdSharedText;
    public static String fourthSharedText;

    /**
     * Set by startLocationService. While it is null, getLastKnownLocation returns null, so every
     * caller of that method must handle a missing location.
     */
    public static LocationManager locationManager;

    /**
     * Created in onCreate. The listen handlers show a no-recognizer alert when it is null, and
     * onDestroy cancels and destroys it.
     */
    public static VoiceRecognizer voiceRecognizer;

    /**
     * Colours for alternative routes, taken by route position in executeRoute, so a reply may hold
     * at most three routes. Index 0 also colours a recalculated route and the active route once
     * navigation starts.
     */
    private static final int[] routeColors = {
            0xff153960,
            0xffaa2288,
            0xff22aa88
    };

    /**
     * Null until onMapReady; handleIntentExtras and onNewLocation return early while it is unset,
     * and most marker and camera code assumes it is set.
     */
    private MapboxMap mapboxMap;

    /**
     * Parse user read at onCreate and replaced by fetch callbacks; saveUserStats does nothing
     * while it is null.
     */
    private ParseUser currentUser;

    /**
     * Latest position taken by the timer task; updateNavigation, checkRouteDeviation and
     * goToNextNote all measure distances from it.
     */
    private Location lastLocation;

    /**
     * A non-null timer marks startLocationService as done, so a second call returns at once. The
     * timer repeats every second and is cancelled in onDestroy.
     */
    private Timer locationTimer;

    /**
     * Parse "Route" record created when navigation starts; each uploaded Point copies its routeId.
     * onNewLocation reads it only while tiltEnabled is true, which is set after this object
     * exists.
     */
    private ParseObject currentRoute;

    /**
     * Time of the last uploaded point; reset in onCreate and at navigation start, and
     * onNewLocation uploads again only 9000 ms after it.
     */
    private Date lastPointTime;

    /**
     * nextInstruction is the first Instruction2 after stepIndex, used for an early spoken warning;
     * currentInstruction is the Instruction2 step being tracked. goToNextNote sets at most one of
     * currentInstruction and currentNote.
     */
    private Instruction2 nextInstruction;
    private Instruction2 currentInstruction;

    /**
     * Level code from mapIndexToCode: 2, 3 or 8, or 0 for an unknown stored index. Code 8 enables
     * note editing in the info window and the detailed per-level note icons.
     */
    private int currentLevel;

    /**
     * Ordered guidance steps built in onStartNavigation: RouteInstruction notes, AutoveloxItem
     * speed cameras and Instruction2 turn instructions, indexed by stepIndex.
     */
    private ItemList<RouteItem> routeSteps;

    /**
     * FLAG_INSTRUCTIONS preference. When false, instructions are not spoken and onStartNavigation
     * skips highlighting and the roundabout and closeness marking of notes.
     */
    private boolean instructionsEnabled;

    /**
     * Write position into accuracySamples; updateNavigation wraps it back to 0 when it reaches 5.
     */
    private int accuracyIndex;

    private AutoveloxDatabase autoveloxDatabase;
    /**
     * Adapter that produced the last routes. When navigation starts on a GraphhopperRouteAdapter
     * route, onStartNavigation schedules a timed refresh through scheduleRecalculation.
     */
    private RouteAdapter currentRouteService;

    private View routePanel;
    private View addressPanel;
    private TextView speedText;

    private DelayAutoCompleteTextView originField;
    private DelayAutoCompleteTextView destinationField;

    /**
     * Reused for two purposes: executeRoute installs the route adapter here, and several handlers
     * hide it whenever the address fields get focus or clicks.
     */
    private ListView originSuggestionList;

    private TextView usernameView;
    private ImageView userImageView;

    /**
     * Messages cycled every 1.5 s in calculatingText while a route request waits.
     */
    String[] connectionWarnings;
    /**
     * Messages cycled every 4 s in calculatingText while onStartNavigation builds the notes.
     */
    private String[] loadingMessages;
    /**
     * Last camera zoom seen by the camera-move listener; every route polyline width is set to it,
     * so a zoom of 14 draws 14-pixel-wide lines.
     */
    private double zoomLevel;

    private Marker startMarker;
    private Marker finishMarker;

    /**
     * Intermediate points between the start and finish markers. Long presses, deep links, GPX
     * files and typed coordinate lists fill it; executeRoute consumes it and every reply clears
     * it.
     */
    private ArrayList<LatLng> waypoints;
    private ArrayList<Polyline> routePolylines;
    /**
     * selectedPolyline is the highlighted alternative and selectedPolylineColor its colour before
     * highlighting, which highlightRoute restores when another route is chosen.
     */
    private Polyline selectedPolyline;
    private int selectedPolylineColor;

    /**
     * Maps each drawn polyline to its Route so a polyline click can highlight it; cleared when
     * navigation starts, so clicks then find nothing.
     */
    private HashMap<Polyline, Route> polylineData;
    /**
     * Maps each note or camera marker to its step, for the info window and for removing markers
     * when routes change.
     */
    private Hashtable<Marker, RouteItem> markerData;
    /**
     * Markers dropped by long presses; executeRoute may take the last one as the finish marker.
     */
    private ArrayList<Marker> markers;

    /**
     * Route shown in the bottom panel and followed during guidance; set by showNavigationPanels
     * and cleared by onStopNavigation and onSwapAddress.
     */
    private Route activeRoute;
    private int remainingMeters;
    /**
     * True while guidance runs and is not paused. It gates point uploads, updateNavigation and the
     * 60-degree camera tilt.
     */
    private boolean tiltEnabled;
    private boolean followEnabled;
    /**
     * True from the start of note building until the step markers are placed; most UI handlers
     * return at once while it is set, so fields and routes stay unchanged during the build.
     */
    private boolean isNavigationStarting;
    /**
     * Set when the user or the code moves the camera away from GPS tracking; recenterCamera clears
     * it.
     */
    private boolean cameraLocked;
    /**
     * Pause flag; while true, notes and instructions are not spoken.
     */
    private boolean isMuted;

    private RouteInstruction currentNote;
    /**
     * Step right after stepIndex, or null at the end; when it is an Instruction2, updateNavigation
     * moves on as soon as a note is spoken.
     */
    private RouteItem currentStep;
    /**
     * Last note spoken or skipped; buildInstructionText compares its level with the next note's to
     * add warning prefixes.
     */
    private RouteInstruction previousNote;

    /**
     * Help tours: helpDialog before navigation, helpHandlerAlternate during it, as onHelp chooses
     * by tiltEnabled.
     */
    private TourGuide helpDialog;
    private TourGuide helpHandlerAlternate;
    private TourGuide helpTipLevel;

    private View editPanel;
    private TextView editTitleView;
    /**
     * The editable note text field of the edit panel, despite its name; the editing key handlers
     * append to it.
     */
    private TextView distanceTextView;

    /**
     * When true, showNavigationPanels shows the save-home panel instead of the start-navigation
     * panel.
     */
    private boolean homeSaveMode;
    /**
     * Saved-address type handled by the home and work menu: 0 for home, 1 for work.
     */
    private int homeWorkType;

    /**
     * Position returned by AddressActivity; onSaveHomeWorkRoute stores it into the home or work
     * entry.
     */
    private LatLng lastLatLng;
    private Address lastAddress;
    private LatLng destinationLatLng;

    /**
     * Home or work dialog from showHomeWorkDialog, which goHomeWorkAddress dismisses.
     */
    private Dialog activeDialog;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Latest accelerometer axes from onSensorChanged; copied into each uploaded Point and left at
     * 0 on devices without an accelerometer.
     */
    private float accelX, accelY, accelZ;
    private LocationComponent locationComponent;

    /**
     * Saved-address drop-down; its tag is "1" when it serves the destination and "0" when it
     * serves the origin.
     */
    private ListView addressListView;
    private TextView addressLabel;
    private TextView distanceTimeLabel;
    private TextView etaLabel;
    private TextView kmsText;

    private LinearLayout bottomPanel;
    private LinearLayout bottomLayout;
    private LinearLayout duringNavigationPanel;
    private LinearLayout gpsLayout;
    AVLoadingIndicatorView loadingIndicator;
    private TextView instructionText;
    private TextView distanceLabel;
    private ImageView arrowImage;

    /**
     * Splash view hidden 3 s after the map is ready.
     */
    private View splashView;

    private ImageView alertIconView;
    private TextView gpsAlertText;
    private View alertView;
    private MapView mapView;
    private ImageButton micButton;
    private ImageButton locateButton;
    RelativeLayout calculatingPanel;
    TextView calculatingText;
    private TextView levelNumberText;
    private TextView levelNameText;
    private ImageButton helpButton;
    private ImageButton stopButton;

    /**
     * Map state saved under the key MapViewBundleKey and given back to mapView.onCreate.
     */
    Bundle mapViewBundle;

    /**
     * Level names indexed by the stored level 0 to 2.
     */
    String[] labels;

    IconFactory iconFactory;

    /**
     * Arrow images loaded in onMapReady and shown by showRouteProgress for instructions and notes.
     */
    Drawable arrowRound;
    Drawable arrowKLeft;
    Drawable arrowDrawable;
    Drawable arrowIcon;
    Drawable arrowTightRight;
    Drawable arrowNorthLeft;
    Drawable arrowNorthRight;
    Drawable arrowSouthLeft;
    Drawable arrowSouthRight;
    Drawable arrowStraight;

    /**
     * Marker icons built once by createNoteIcons and picked by createNoteIcon according to the
     * note level and currentLevel.
     */
    Icon continueIcon;
    Icon level6Icon, keepLeftIcon, keepRightIcon, lightIcon, crossIcon, divideIcon, base1Icon;
    Icon cautionIcon, advisoryIcon, genericIcon, level0Icon, level1Icon, level2Icon, level3Icon, level4Icon;
    Icon attentionIcon;

    /**
     * Point records waiting for a batch save. Saving happens at 18 entries and in onPause, onStop
     * and onStopNavigation; the list is cleared only when a save succeeds.
     */
    private ArrayList<ParseObject> pendingParseObjects = new ArrayList<>();

    private MirrorLinkApplication mainService = null;

    /**
     * Set to 0.02 in landscape and 0.08 in portrait by onMapReady and onConfigurationChanged.
     */
    private double mapHeightRatio = 0.08d;

    private final String trafficTileUrl = "https://api.tomtom.com/traffic/map/4/tile/flow/relative-delay/%d/%d/%d.png?key=YOUR_TOMTOM_API_KEY";

    private boolean isInReroute = false;

    /**
     * Eleven factors indexed by note level 0 to 10; updateNavigation multiplies speed by the
     * factor to push the dictation distance out, so a level 9 note is announced earlier than a
     * level 4 one.
     */
    private double[] speedFactors = {4.5d, 4.5d, 4.0d, 4.0d, 3.5d, 3.5d, 3.5d, 3.5d, 4.0d, 6.5d, 6.5d};

    /**
     * Distance from the route at the previous off-route reading; reset to MAX_VALUE once the user
     * is back within 30 m.
     */
    private double lastDistance = Double.MAX_VALUE;

    /**
     * True while a recalculated route is being turned into notes; updateNavigation returns at once
     * while it is set, and onStartNavigation uses it to skip the pause and resume branches.
     */
    private boolean recalculating = false;

    /**
     * Time in seconds recorded by the weak-GPS banner logic in updateNavigation.
     */
    private long lastUpdateTime = 0;

    /**
     * Consecutive off-route readings in checkRouteDeviation; the third one starts a recalculation.
     * showRouteProgress also reads it as a start index.
     */
    private int retryCount = 0;

    /**
     * Set by checkRouteDeviation after 800 m of segments were scanned without finding the user;
     * while set, the next scan continues past 800 m.
     */
    private boolean isCameraMoving = false;

    /**
     * Number of updateNavigation runs since navigation started; the weak-GPS banner only appears
     * from the twentieth.
     */
    private int navigationUpdateCount = 0;

    /**
     * Index in activeRoute.events of the last segment found near the user; checkRouteDeviation
     * starts its scan there.
     */
    private int lastNoteIndex = 0;

    /**
     * Smallest distance to the current note or instruction seen so far; MAX_VALUE means nothing
     * measured yet.
     */
    private double bestDistance = Double.MAX_VALUE;

    /**
     * Position in routeSteps; -1 before the first goToNextNote, which increases it before reading.
     */
    private int stepIndex = -1;

    /**
     * The last five horizontal accuracy readings, averaged by updateNavigation to show or hide the
     * weak-GPS banner.
     */
    private ArrayList<Double> accuracySamples = new ArrayList<Double>(5);

    /**
     * Language and country tag given to the voice recognizer; onCreate replaces the default with
     * the device locale.
     */
    private String localeTag = "it-IT";

    /**
     * Day and night tile URL templates with three %d slots; persisted in preferences and
     * overridden by the Parse config.
     */
    private String tileServerUrl = "http://maptiles.example/osm_tiles/%d/%d/%d.png";
    private String tileServerNightUrl = "http://maptiles.example/osm_tilesNight/%d/%d/%d.png";

    // RGB colours without alpha: red, yellow, green
    int[][] colorTable = {
            {0xff0000, 0xff0000, 0xff0000, 0xffff00, 0xffff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00},
            {0xff0000, 0xff0000, 0xff0000, 0xffff00, 0xffff00, 0x00ff00, 0xffff00, 0xffff00, 0xffff00, 0x00ff00, 0x00ff00, 0x00ff00},
            {0xff0000, 0xff0000, 0xff0000, 0xffff00, 0xffff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00}
    };

    /**
     * routingMode comes from the config key routing; followingEnabled from nascondi_note_bivi, and
     * it gates marking notes close to instructions as verbose.
     */
    private int routingMode = 0;
    private boolean followingEnabled = true;

    /**
     * Each entry is checked in checkPermissionsAndLoadMap; all missing ones are requested together
     * with code 17.
     */
    String[] requiredPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE
    };
    /**
     * Set when the MirrorLink service connects; onDestroy unregisters through mainService.
     */
    e_2 connectionManager = null;

    /**
     * Its boolean callback passes the flag straight to setMirrorLinkMode; the int and Bundle
     * callbacks ignore their arguments.
     */
    d_2 authSession = new d_2.a_2() {

        @Override
        public void a(final boolean useCar) {
            setMirrorLinkMode(useCar);
        }

        @Override
        public void a(int sessionId) {
        }

        @Override
        public void a(Bundle bundle) {
        }

    };

    /**
     * Sets up the screen in a fixed order: crash reporting, layout, sensor, MirrorLink callback,
     * Parse config and user sync, views through loadNoteStrings, a text-to-speech check, voice
     * recognizer, map view, then permissions. The map itself arrives later in onMapReady, through
     * checkPermissionsAndLoadMap.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting starts first so failures in the rest of onCreate are recorded.
        Fabric.with(this, new Crashlytics());

        // The layout must be set before loadNoteStrings and every findViewById below.
        setContentView(R.layout.activity_maps);

        lastPointTime = new Date();
        Log.d("MapsActivity", "onCreate called");
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Only a device with an accelerometer registers here; otherwise accelX, accelY and accelZ
        // stay 0 in uploaded points.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            // Success! There's an accelerometer
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Full-screen flag on the decor view hides the status bar for the map.
        View decorView = MapsActivity.this.getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        homeSaveMode = false;

        // When the MirrorLink service becomes ready, a connection manager is registered with
        // authSession and its current state is applied at once; a failure while reading it is only
        // printed.
        MirrorLinkApplication.registerCallback(new MirrorLinkApplication.ServiceCallback() {

            @Override
            public void onServiceConnected(MirrorLinkApplication mainService) {
                // Connection with MirrorLink Service became ready
                MapsActivity.this.mainService = mainService;
                connectionManager = mainService.registerConnectionManager(this, authSession);
                try {
                    setMirrorLinkMode(connectionManager.a());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                Log.d("MapsActivity", "Service connected and ready to use");
            }

        });

        usernameView = (TextView) findViewById(R.id.textUsername);
        userImageView = (ImageView) findViewById(R.id.userImageView);
        iconFactory = IconFactory.getInstance(this);

        // Sets up the mapsforge graphics factory for the application before any offline map code
        // runs.
        AndroidGraphicFactory.createInstance(this.getApplication());

        final MapDownloadTask mapDownloadTask = MapDownloadTask.getInstance();

        // A pending map download resumes here only on Wi-Fi; WiFiBroadcastReceiver resumes it
        // later when Wi-Fi appears.
        if (mapDownloadTask.hasPendingDownload() && MainApplication.isWifiConnected()) {
            mapDownloadTask.resume();
        }

        // The cached config is applied at once so its values exist before the background fetch
        // returns.
        MapsActivity.config = ParseConfig.getCurrentConfig();
        if (config != null) {
            MainApplication.defaultValue = config.getString("android_a");
            VoiceStrings.androidB = config.getString("android_b");
        }
        Log.d("TAG", "Getting the latest config...");
        // Background fetch of the config. On failure the cached config is used again, and either
        // way the values below are copied into static settings.
        ParseConfig.getInBackground(new ConfigCallback() {

            @Override
            public void done(ParseConfig config, ParseException exception) {
                if (exception == null) {
                    MapsActivity.config = config;
                    Log.d("MapsActivity", "Yay! Config was fetched from the server.");
                } else {
                    Log.e("TAG", "Failed to fetch. Using Cached Config.");
                    config = ParseConfig.getCurrentConfig();
                    MapsActivity.config = config;
                }

                Log.d("MapsActivity", "Config updated");

                // NoteMaker.minRunLength defaults to 100 and RouteInstruction.compact to false
                // when the keys are missing.
                NoteMaker.minRunLength = MapsActivity.config.getInt("min_allungo", 100);
                RouteInstruction.compact = MapsActivity.config.getBoolean("allungo_is_a_vista", false);
                routingMode = MapsActivity.config.getInt("routing", 0);
                followingEnabled = MapsActivity.config.getBoolean("nascondi_note_bivi", true);

                // Each tile URL takes the server value first, then the stored preference, then the
                // built-in template, and the result is stored for the next launch.
                tileServerUrl = MapsActivity.config.getString("android_tile_provider", PreferencesHelper.getString("TILE_SERVICE_URL", "http://maptiles.example/osm_tiles/%d/%d/%d.png"));
                tileServerNightUrl = MapsActivity.config.getString("android_tile_night_provider", PreferencesHelper.getString("TILE_NIGHT_SERVICE_URL", "http://maptiles.example/osm_tilesNight/%d/%d/%d.png"));
                PreferencesHelper.putString("TILE_SERVICE_URL", tileServerUrl);
                PreferencesHelper.putString("TILE_NIGHT_SERVICE_URL", tileServerNightUrl);

                TomTomRouteService.apiKey = config.getString("tk");

                MainApplication.defaultValue = MapsActivity.config.getString("android_a");
                VoiceStrings.androidB = MapsActivity.config.getString("android_b");

                // The dialog appears only when latest_version exceeds 162; a missing key defaults
                // to 162, so no dialog.
                if (162 < MapsActivity.config.getInt("latest_version", 162)) {
                    showNewVersionDialog();
                }
            }

        });

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // Stored tile URLs are read at once; the config callback may replace them when it arrives.
        tileServerUrl = PreferencesHelper.getString("TILE_SERVICE_URL", "http://maptiles.example/osm_tiles/%d/%d/%d.png");
        tileServerNightUrl = PreferencesHelper.getString("TILE_NIGHT_SERVICE_URL", "http://maptiles.example/osm_tilesNight/%d/%d/%d.png");

        labels = getResources().getStringArray(R.array.levels);
        connectionWarnings = getResources().getStringArray(R.array.connection_warnings);
        loadingMessages = getResources().getStringArray(R.array.note_warnings);

        // Builds a tag from the default locale, for example "fr-FR" on a French device.
        localeTag = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

        currentUser = ParseUser.getCurrentUser();

        // After the user fetch, points and kms are merged so the larger value wins on both sides.
        // With server points 120 and local 150 the server gets 150 and is saved; with server 200
        // and local 150 the local preference becomes 200.
        if (currentUser != null) {
            currentUser.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        boolean doSave = false;
                        int points = PreferencesHelper.getInt("USER_POINTS", 0);
                        int kms = PreferencesHelper.getInt("USER_KMS", 0);

                        if (currentUser.getInt("points") < points) {
                            currentUser.put("points", new Integer(points));
                            doSave = true;
                        } else {
                            PreferencesHelper.putInt("USER_POINTS", currentUser.getInt("points"));
                        }

                        if (currentUser.getInt("kms") < kms) {
                            currentUser.put("kms", new Integer(kms));
                            doSave = true;
                        } else {
                            PreferencesHelper.putInt("USER_KMS", currentUser.getInt("kms"));
                        }

                        // One saveEventually covers both fields, and it is skipped when the server
                        // already held the larger values.
                        if (doSave) {
                            currentUser.saveEventually();
                        }
                    }
                }
            });

        }


        // Saved map state, if any, is handed to mapView.onCreate further down.
        mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }

        NoteMaker.appContext = this;

        // Needs the layout from setContentView and iconFactory from above, since it binds views
        // and builds the note icons.
        loadNoteStrings();

        // Asks the platform to check the speech data; the answer comes back to onActivityResult
        // with request code 0. When no activity handles the check, the disable dialog is shown
        // instead.
        try {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent, 0);
        } catch (Throwable t) {
            t.printStackTrace();
            showTtsNotEnabledDialog();
        }

        autoveloxDatabase = new AutoveloxDatabase(this);

        // If this fails, the error is reported and the static voiceRecognizer keeps its previous
        // value.
        try {
            VoiceRecognizer.setActivity(this);
            voiceRecognizer = VoiceRecognizer.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
            MainApplication.reportError(e, false);
        }

        // Instruction speech flag, read again when navigation starts.
        instructionsEnabled = PreferencesHelper.getBoolean("FLAG_INSTRUCTIONS", true);

        mapView = (MapView) findViewById(R.id.mapView);
        // MapView needs every lifecycle call forwarded; this one restores the saved map state.
        mapView.onCreate(mapViewBundle);


        // Loads the map directly when all permissions are already granted, otherwise asks for the
        // missing ones first.
        checkPermissionsAndLoadMap();

    }

    /**
     * Collects each permission in requiredPermissions not yet granted. With any missing, they are
     * requested together under code 17 and onRequestPermissionsResult continues; with none, the
     * map loads asynchronously and onMapReady is called back.
     */
    public void checkPermissionsAndLoadMap() {
        List<String> permissionsList = new ArrayList<>();
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(requiredPermissions[i]);
                Log.d("permission", requiredPermissions[i]);
            }
        }

        if (permissionsList.size() > 0) {

            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[0]),
                    17);
        } else {
            mapView.getMapAsync(this);
        }
    }

    /**
     * Loads the map only when every result for code 17 is granted; the loop stops at the first
     * denial, so i differs from the array length. An empty result array shows the dialog, and
     * because the loop leaves i at 0 it also requests the map.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 17: {
                int i;
                if (grantResults.length == 0) {
                    showPermissionDialog();
                }
                for (i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                }
                if (i != grantResults.length) {
                    showPermissionDialog();
                } else {
                    mapView.getMapAsync(this);
                }
                return;
            }
            default: {
            }
        }
    }

    /**
     * The positive button runs the permission check again, which asks only for what is still
     * missing; the negative button just closes, leaving the map unloaded.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        alertDialogBuilder
                .setTitle(getResources().getString(R.string.permissions_title))
                .setMessage(getResources().getString(R.string.permissions_message))
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkPermissionsAndLoadMap();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Runs on the timer thread every second. The position comes from the providers' last known
     * fixes, not from onLocationChanged. Any exception from onNewLocation is printed here, because
     * an uncaught one would end the java.util.Timer thread and stop all later updates.
     */
    private class LocationUpdateTask extends TimerTask {

        @Override
        public void run() {
            // Use the latest known point
            Location location = MapsActivity.getLastKnownLocation();

            //only update the location if we actually got one
            if (location != null) {
                lastLocation = location;
                try {
                    onNewLocation(lastLocation);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

        }

    }

    /**
     * MapView needs onStart forwarded before the activity's own work.
     */
    @Override
    public void onStart() {
        if (MapsActivity.this.mapView != null) {
            MapsActivity.this.mapView.onStart();
        }
        super.onStart();
    }

    /**
     * Besides stopping the map, sends any pending Point records in one background save; the list
     * is emptied only when the save succeeds.
     */
    @Override
    public void onStop() {
        if (MapsActivity.this.mapView != null) {
            MapsActivity.this.mapView.onStop();
        }
        super.onStop();

        if (pendingParseObjects.size() > 0) {
            ParseObject.saveAllInBackground(pendingParseObjects, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        pendingParseObjects.clear();
                    } else {
                        e.printStackTrace();
                    }

                }

            });
        }
    }

    /**
     * Stores the chosen level on the installation and user, refreshes the level labels, recentres
     * the camera when location and map are ready, re-registers the accelerometer and shows the
     * help tour once.
     */
    @Override
    public void onResume() {
        if (MapsActivity.this.mapView != null) {
            MapsActivity.this.mapView.onResume();
        }

        int lastLevel;

        Log.d("MapsActivity", "onResume");

        lastLevel = PreferencesHelper.getInt("LEVEL", 0);
        // A stored level 3 is rewritten as 2, so the value stays within the 0 to 2 range used by
        // labels and mapIndexToCode.
        if (lastLevel == 3) {
            lastLevel = 2;
            PreferencesHelper.putInt("LEVEL", 2);
        }

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        installation.put("level", lastLevel);
        installation.saveEventually();

        if (ParseUser.getCurrentUser() != null) {
            ParseUser currentUser = ParseUser.getCurrentUser();
            currentUser.put("installationId", installation.getInstallationId());
            currentUser.put("level", lastLevel);
            currentUser.saveEventually();
        }

        // labels[lastLevel] needs the levels array to have at least lastLevel + 1 entries.
        levelNumberText.setText(lastLevel == 0 ? getResources().getString(R.string.level_base) : lastLevel == 1 ? String.valueOf(2) : getResources().getString(R.string.level_expert));
        levelNameText.setText(labels[lastLevel]);

        super.onResume();

        // recenterCamera needs both the location manager and the map, which may not exist yet on
        // the first resume.
        if (locationManager != null && mapboxMap != null) {
            recenterCamera();
        }

        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // FIRST_OPEN is cleared when onMapReady opens the welcome screen, so the tour appears on
        // the first resume after that, and HELP_SHOWN keeps it to once.
        if (!PreferencesHelper.getBoolean("FIRST_OPEN", true) && !PreferencesHelper.getBoolean("HELP_SHOWN", false)) {
            PreferencesHelper.putBoolean("HELP_SHOWN", true);
            helpDialog.showNext();
        }
    }

    /**
     * Stops the accelerometer while paused and flushes pending points, as onStop does.
     */
    @Override
    public void onPause() {
        if (MapsActivity.this.mapView != null) {
            MapsActivity.this.mapView.onPause();
        }
        super.onPause();
        sensorManager.unregisterListener(this);

        if (pendingParseObjects.size() > 0) {
            ParseObject.saveAllInBackground(pendingParseObjects, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        pendingParseObjects.clear();
                    } else {
                        e.printStackTrace();
                    }

                }

            });
        }
    }

    /**
     * A new deep link or file goes through handleIntentExtras, whose managed extra stops the same
     * intent from being handled twice.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("MapsActivity", "onNewIntent");

        this.handleIntentExtras(intent);
    }

    /**
     * The map is stretched below the screen with a negative bottom margin: width / 2.2 in
     * landscape, height / 1.8 in portrait, using the size before the new layout. With a portrait
     * height of 1800 pixels the margin is -1000.
     */
    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        if (MapsActivity.this.mapView != null) {
            RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) MapsActivity.this.mapView.getLayoutParams();

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mapParams.bottomMargin = -(int) (MapsActivity.this.mapView.getWidth() / 2.2d);
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mapParams.bottomMargin = -(int) (MapsActivity.this.mapView.getHeight() / 1.8d);
            }

            MapsActivity.this.mapView.setLayoutParams(mapParams);
        }

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mapHeightRatio = 0.02d;
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mapHeightRatio = 0.08d;
        }
    }

    @Override
    public void onLowMemory() {
        if (MapsActivity.this.mapView != null) {
            MapsActivity.this.mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    /**
     * Asks for confirmation; only the positive button finishes the activity.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {//noinspection deprecation
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        alertDialogBuilder
                .setTitle(getString(R.string.maps_exitdialog_title))
                .setMessage(getString(R.string.maps_exitdialog_content))
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Releases everything the screen holds. Each release has its own try so one failure does not
     * skip the rest; the static GraphHopper instance is closed and set to null so a later screen
     * loads a graph again.
     */
    @Override protected void onDestroy() {
        Log.d("MapsActivity", "onDestroy");
        if (mapView != null) {
            mapView.onDestroy();
        }

        if (locationTimer != null) {
            locationTimer.cancel();
        }

        try {
            if (MainApplication.speechService != null) {
                MainApplication.speechService.shutdown();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (voiceRecognizer != null) {
                voiceRecognizer.cancel();
                voiceRecognizer.destroy();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (GraphhopperRouteAdapter.hopper != null) {
                GraphhopperRouteAdapter.hopper.close();
                GraphhopperRouteAdapter.hopper = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (locationManager != null) {
                locationManager.removeUpdates((android.location.LocationListener) this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (autoveloxDatabase != null) {
                autoveloxDatabase.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (mainService != null) {
            mainService.unregisterConnectionManager(this, authSession);
        }

        super.onDestroy();
    }

    /**
     * Reuses the bundle already under MapViewBundleKey or creates and adds one, then lets the map
     * write its state into it for onCreate to read back.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mapViewBundle = outState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewBundle);
        }

        if (mapView != null) {
            mapView.onSaveInstanceState(mapViewBundle);
        }
    }

    /**
     * Besides filling VoiceStrings, this binds the views, builds the help tours and wires the
     * address fields. It uses findViewById throughout, so the activity's layout must already be in
     * place.
     */
    private void loadNoteStrings() {
        // VoiceStrings fields are static text pieces filled from string resources, so they follow
        // the device language; caution also titles this activity's alert dialogs and prefixes
        // warned notes in buildInstructionText.
        VoiceStrings.caution = getString(R.string.note_attenzione);
        VoiceStrings.hairpinWarning = getString(R.string.note_attenzione_tornante);
        VoiceStrings.hairpin = getString(R.string.note_tornante);
        VoiceStrings.rightMasc = getString(R.string.note_destro);
        VoiceStrings.right = getString(R.string.note_destra);
        VoiceStrings.leftMasc = getString(R.string.note_sinistro);
        VoiceStrings.left = getString(R.string.note_sinistra);
        VoiceStrings.lengthening = getString(R.string.note_allungo);
        VoiceStrings.inSight = getString(R.string.note_avista);
        VoiceStrings.opens = getString(R.string.note_apre);
        VoiceStrings.closes = getString(R.string.note_chiude);
        VoiceStrings.longFem = getString(R.string.note_lunga);
        VoiceStrings.longMasc = getString(R.string.note_lungo);
        VoiceStrings.shortFem = getString(R.string.note_corta);
        VoiceStrings.shortMasc = getString(R.string.note_corto);
        VoiceStrings.continues = getString(R.string.note_continua);
        VoiceStrings.followedBy = getString(R.string.note_seguitada);
        VoiceStrings.difficult = getString(R.string.note_difficile);
        VoiceStrings.veryDifficult = getString(R.string.note_difficilissima);
        VoiceStrings.medium = getString(R.string.note_media);
        VoiceStrings.easy = getString(R.string.note_facile);
        VoiceStrings.becomes = getString(R.string.note_diventa);
        VoiceStrings.with = getString(R.string.note_cont);
        VoiceStrings.abbrevTornante = getString(R.string.note_T);
        VoiceStrings.abbrevAt = getString(R.string.note_A);
        VoiceStrings.abbrevLeft = getString(R.string.note_S);
        VoiceStrings.abbrevRight = getString(R.string.note_D);
        VoiceStrings.abbrevCurve = getString(R.string.note_C);
        VoiceStrings.abbrevAllungo = getString(R.string.note_AL);
        VoiceStrings.abbrevAhead = getString(R.string.note_AV);
        VoiceStrings.abbrevWith = getString(R.string.note_CON);
        VoiceStrings.abbrevLong = getString(R.string.note_L);
        VoiceStrings.abbrevKm = getString(R.string.note_K);
        VoiceStrings.abbrevDiv = getString(R.string.note_DIV);

        // Country names keyed by two-letter code, filled from resources.
        VoiceStrings.translations.put("it", getString(R.string.it));
        VoiceStrings.translations.put("es", getString(R.string.es));
        VoiceStrings.translations.put("fr", getString(R.string.fr));
        VoiceStrings.translations.put("de", getString(R.string.de));
        VoiceStrings.translations.put("ch", getString(R.string.ch));
        VoiceStrings.translations.put("gb", getString(R.string.gb));
        VoiceStrings.translations.put("pt", getString(R.string.pt));
        VoiceStrings.translations.put("au", getString(R.string.au));
        VoiceStrings.translations.put("hr", getString(R.string.hr));
        VoiceStrings.translations.put("tr", getString(R.string.tr));
        VoiceStrings.translations.put("be", getString(R.string.be));
        VoiceStrings.translations.put("fi", getString(R.string.fi));
        VoiceStrings.translations.put("se", getString(R.string.se));
        VoiceStrings.translations.put("no", getString(R.string.no));
        VoiceStrings.translations.put("nl", getString(R.string.nl));
        VoiceStrings.translations.put("si", getString(R.string.si));
        VoiceStrings.translations.put("rs", getString(R.string.rs));

        editPanel = findViewById(R.id.editingView);
        editTitleView = (TextView) findViewById(R.id.editingTitle);
        distanceTextView = (TextView) findViewById(R.id.editingText);

        // Three help tours; steps are added as views are bound, so their order is the order shown
        // to the user.
        helpDialog = new TourGuide(this, 2);
        helpHandlerAlternate = new TourGuide(this, 2);
        helpTipLevel = new TourGuide(this, 2);

        routePanel = findViewById(R.id.tubeSpeedometerView);
        // Keeps the screen on while this panel is attached.
        routePanel.setKeepScreenOn(true);

        helpDialog.addStep(routePanel, getString(R.string.helptour_speedometer));

        speedText = (TextView) findViewById(R.id.textSpeed);
        levelNumberText = (TextView) findViewById(R.id.textLevelNumber);
        levelNameText = (TextView) findViewById(R.id.textLevel);
        addressPanel = findViewById(R.id.levelSpeedometerView);

        if ("".startsWith("safeCoDrive")) {
            findViewById(R.id.levelSpeedometerView).setVisibility(View.INVISIBLE);
        } else {
            helpDialog.addStep(findViewById(R.id.levelSpeedometerView), getString(R.string.helptour_level));
        }

        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.indicatorView);

        destinationField = (DelayAutoCompleteTextView) findViewById(R.id.textAddress);
        bottomLayout = (LinearLayout) findViewById(R.id.headerView);

        helpDialog.addStep(bottomLayout, getString(R.string.helptour_dest_address));

        // Builds every marker icon now, once iconFactory exists.
        createNoteIcons();

        // Suggestions start after three typed characters.
        destinationField.setThreshold(3);
        destinationField.setAdapter(new GeocoderAdapter(this));
        destinationField.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));
        // Picking a destination suggestion shows "name, city", clears route lines and note markers
        // but keeps the start marker, records the place as a recent address and calls addMarker,
        // which sets the finish and requests routes. The field is disabled during this so new text
        // does not start another search.
        destinationField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent,
                                              View view,
                                              int position,
                                              long id) {
                GeocodingLocation l = (GeocodingLocation) parent.getItemAtPosition(position);
                destinationField.setEnabled(false);
                String city = l.getCity();
                destinationField.setText(
                        l.getName() + (city != null ? ", " + city : ""));

                clearRouteOverlays(false);

                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Address");
                query.fromPin("Address");
                query.whereEqualTo("name",
                        l.getName() + (city != null ? ", " + city : ""));
                try {
                    // The count runs synchronously on the UI thread against the local pin; a new
                    // recent Address of type 3 is saved only when no entry has this name, and
                    // failures are only printed.
                    int count = query.count();
                    if (count == 0) {
                        Address a = new Address(l.getPoint().getLat(),
                                l.getPoint().getLng(),
                                l.getName() + (city != null ? ", " + city : ""),
                                3,
                                (new Date()).getTime());
                        a.save();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                LatLng dest = new LatLng(l.getPoint().getLat(), l.getPoint().getLng());

                addMarker(dest, l.getName());

                destinationField.setEnabled(true);
                originField.setEnabled(true);
            }
        });

        // With text present the mic button becomes a submit button tagged SUBMIT, which
        // onListenAddress checks; with empty text it returns to voice input.
        destinationField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (destinationField.length() > 0) {
                    micButton.setTag("SUBMIT");
                    micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play));
                } else {
                    micButton.setTag("");
                    micButton.setImageDrawable(getResources().getDrawable(R.drawable.microfono));
                }
            }

            @Override public void afterTextChanged(Editable s) {

            }
        });

        destinationField.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                originSuggestionList.setVisibility(View.GONE);
                addressListView.setVisibility(View.GONE);
                // The drop-down reopens only for more than three characters and not for the
                // literal current-position text.
                if (destinationField.getText().length() > 3
                        && !destinationField.getText().toString().equals("Posizione Corrente")) {
                    destinationField.showDropDown();
                }
            }
        });

        destinationField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    originSuggestionList.setVisibility(View.GONE);
                    addressListView.setVisibility(View.GONE);
                }
            }
        });

        originField = (DelayAutoCompleteTextView) findViewById(R.id.textAddress0);
        originField.setThreshold(3);
        originField.setAdapter(new GeocoderAdapter(this));
        originField.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator0));
        // Picking an origin suggestion replaces the start marker, stops GPS camera tracking and
        // records a recent address; no route is requested until a destination is chosen.
        originField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent,
                                              View view,
                                              int position,
                                              long id) {
                GeocodingLocation l = (GeocodingLocation) parent.getItemAtPosition(position);
                originField.setEnabled(false);
                String city = l.getCity();
                originField.setText(
                        l.getName() + (city != null ? ", " + city : ""));

                LatLng start = new LatLng(l.getPoint().getLat(), l.getPoint().getLng());
                if (startMarker != null) {
                    startMarker.remove();
                }
                startMarker = mapboxMap.addMarker(
                        new MarkerOptions().position(start).title("Partenza").icon(
                                iconFactory.fromResource(R.drawable.start)));
                // Marks the camera as moved by the user so tracking does not pull it back to the
                // GPS position.
                cameraLocked = true;
                if (locationComponent != null) {
                    locationComponent.setCameraMode(CameraMode.NONE);
                }

                resetSearchUi();

                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Address");
                query.fromPin("Address");
                query.whereEqualTo("name",
                        l.getName() + (city != null ? ", " + city : ""));
                try {
                    int count = query.count();
                    if (count == 0) {
                        Address a = new Address(l.getPoint().getLat(),
                                l.getPoint().getLng(),
                                l.getName() + (city != null ? ", " + city : ""),
                                3,
                                (new Date()).getTime());
                        a.save();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                originField.setEnabled(true);
            }
        });

        originField.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                originSuggestionList.setVisibility(View.GONE);
                addressListView.setVisibility(View.GONE);
                if (originField.getText().length() > 3
                        && !originField.getText().toString().equals("Posizione Corrente")) {
                    originField.showDropDown();
                }
            }
        });

        // On focus the current-position placeholder is cleared for typing. On losing focus with
        // empty text the placeholder returns and the start marker is dropped, so executeRoute
        // starts from the GPS position again.
        originField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (originField.getText().toString().startsWith(
                            getResources().getString(R.string.maps_currentposition))) {
                        originField.setText("");
                    }

                    originSuggestionList.setVisibility(View.GONE);
                    addressListView.setVisibility(View.GONE);
                } else if (originField.getText().length() == 0) {
                    originField.setText(R.string.maps_currentposition);
                    if (startMarker != null) {
                        startMarker.remove();
                    }
                    startMarker = null;
                }
            }
        });

        originField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.removeText).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                destinationField.setText("");
            }
        });

        findViewById(R.id.removeText0).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                originField.setText("");
            }
        });

        // Divider height 0 on both lists.
        originSuggestionList = (ListView) findViewById(R.id.listViewRoute);
        originSuggestionList.setDividerHeight(0);
        addressListView = (ListView) findViewById(R.id.listViewAddress);
        addressListView.setDividerHeight(0);

        addressLabel = (TextView) findViewById(R.id.textNavAddress);
        distanceTimeLabel = (TextView) findViewById(R.id.textNavRouteInfo);
        etaLabel = (TextView) findViewById(R.id.textNavETA);
        kmsText = (TextView) findViewById(R.id.textStartNavigation);

        alertIconView = (ImageView) findViewById(R.id.imageNoteDirection);

        bottomPanel = (LinearLayout) findViewById(R.id.navigationView);
        bottomLayout = (LinearLayout) findViewById(R.id.headerView);

        duringNavigationPanel = (LinearLayout) findViewById(R.id.headerNavigationView);
        gpsLayout = (LinearLayout) findViewById(R.id.gpsView);
        instructionText = (TextView) findViewById(R.id.textInstruction);
        distanceLabel = (TextView) findViewById(R.id.textNextDistance);
        arrowImage = (ImageView) findViewById(R.id.imageViewDirection);
        splashView = findViewById(R.id.splashView);

        alertView = findViewById(R.id.micView);
        gpsAlertText = (TextView) findViewById(R.id.textGPSAlert);

        micButton = (ImageButton) findViewById(R.id.buttonMic);
        locateButton = (ImageButton) findViewById(R.id.buttonMic0);

        calculatingPanel = (RelativeLayout) findViewById(R.id.indicatorLayout);
        calculatingText = (TextView) findViewById(R.id.textIndicator);

        helpDialog.addStep(findViewById(R.id.buttonHelp), getString(R.string.helptour_help));

        helpButton = (ImageButton) findViewById(R.id.buttonHelp);
        stopButton = (ImageButton) findViewById(R.id.buttonShare);
        // Exit-button wiring runs 2 s later; setupExitButton does nothing when the button is
        // absent.
        stopButton.postDelayed(this::setupExitButton, 2000);

        // The only step of the tour shown by onHelp while navigating.
        helpHandlerAlternate.addStep(findViewById(R.id.buttonCancel), "Premi qui per interrompere la navigazione");
    }




    /**
     * Wires the drawer's exit button to onExit, which logs out and reloads the profile.
     */
    private void setupExitButton()
    {
        Button exitButton = (Button) findViewById(R.id.nav_view).findViewById(R.id.exitButton1);
        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapsActivity.this.onExit(v);
                }
            });
        }
    }

    /**
     * Replaces the finish marker, stops GPS camera tracking, closes the search UI and requests up
     * to three routes with traffic enabled. With no map yet, the old marker is still removed but
     * none is added.
     */
    public void addMarker( LatLng p, String label )
    {
        if( finishMarker != null )
            finishMarker.remove();

        if( mapboxMap != null )
        {
            finishMarker = mapboxMap.addMarker(new MarkerOptions()
                            .position( p )
                            .title( label )
                            .icon( iconFactory.fromResource(R.drawable.finish_flag) )
                            .snippet( label )
            );
        }

        cameraLocked = true;

        if( locationComponent != null )
            locationComponent.setCameraMode( CameraMode.NONE );

        resetSearchUi();
        requestRoute( 3, false );
    }

    /**
     * Finishes map setup: info windows, layout margin, arrows, camera and long-press and polyline
     * listeners, zoom limits and a day or night style. Then location updates start, the camera
     * moves to the user, and 3 s later the splash hides and either the welcome screen or the
     * launch intent is handled.
     */
    @Override
    public void onMapReady(final MapboxMap mapboxMap) {
        Log.d("MapsActivity", "map ready");
        this.mapboxMap = mapboxMap;

        mapboxMap.getInfoWindowAdapter();
        // Only markers mapped to a RouteInstruction get the custom view with favourite, edit and
        // share buttons; other markers return null and keep the map's default info window.
        mapboxMap.setInfoWindowAdapter(new MapboxMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(@NonNull final Marker marker) {
                RouteItem item = null;
                if( markerData != null )
                    item = markerData.get(marker);

                if( ( item != null) && ( item instanceof  RouteInstruction ) ) {
                    View v = getLayoutInflater().inflate(R.layout.marker_info_view, null);
                    ImageView iv = v.findViewById(R.id.noteImage);
                    TextView tv = v.findViewById(R.id.noteText);

                    iv.setImageBitmap(marker.getIcon().getBitmap());
                    tv.setText(marker.getTitle());

                    ImageView iFavo = v.findViewById(R.id.favoriteImage);
                    iFavo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves the marker position as a favourite Address of type 2, named by
                            // its coordinates.
                            Address fav = new Address(marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), String.format("%f, %f", marker.getPosition().getLatitude(), marker.getPosition().getLongitude()), 2, (new Date()).getTime());
                            fav.save();
                        }
                    });
                    ImageView iEdit = v.findViewById(R.id.editImage);
                    // Editing is offered only at level code 8.
                    if (currentLevel != 8)
                        iEdit.setVisibility(View.GONE);
                    else {
                        iEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The edit box starts from the verified link name when the note
                                // has one, otherwise from its spoken text; the panel tag keeps the
                                // note for onEditingOkClick.
                                RouteInstruction item = (RouteInstruction) MapsActivity.this.markerData.get(marker);
                                distanceTextView.setText((item.link != null) ? item.link.getName() : item.speechText());
                                editPanel.setTag(item);
                                editPanel.setVisibility(View.VISIBLE);
                                distanceTextView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        distanceTextView.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                    }
                                });
                            }
                        });
                    }
                    ImageView iShare = v.findViewById(R.id.shareImage);
                    iShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Address toShare = new Address(marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), String.format("%f, %f", marker.getPosition().getLatitude(), marker.getPosition().getLongitude()), 2, (new Date()).getTime());
                            ShareHelper sh = new ShareHelper(MapsActivity.this);
                            sh.sharePosition(toShare);
                        }
                    });
                    return v;
                }
                return null;
            }
        });

        // Same negative bottom margin as onConfigurationChanged, chosen from the requested
        // orientation.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mapView.getLayoutParams();
        if( this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            params.bottomMargin = - (int) (mapView.getWidth() / 2.2);
        }
        else {
            params.bottomMargin = - (int) (mapView.getHeight() / 1.8);
        }
        mapView.setLayoutParams(params);


        mapboxMap.getUiSettings().setCompassMargins(0,250,25,0);
        mapboxMap.getUiSettings().setCompassFadeFacingNorth(false);

        arrowRound = getResources().getDrawable(R.drawable.arrow_round);
        arrowNorthLeft = getResources().getDrawable(R.drawable.arrow_n_l);
        arrowNorthRight = getResources().getDrawable(R.drawable.arrow_n_r);
        arrowSouthLeft = getResources().getDrawable(R.drawable.arrow_s_l);
        arrowSouthRight = getResources().getDrawable(R.drawable.arrow_s_r);
        arrowKLeft = getResources().getDrawable(R.drawable.arrow_k_l);
        arrowIcon = getResources().getDrawable(R.drawable.arrow_k_r);
        arrowStraight = getResources().getDrawable(R.drawable.arrow_f);
        arrowDrawable = getResources().getDrawable(R.drawable.arrow_t_l);
        arrowTightRight = getResources().getDrawable(R.drawable.arrow_t_r);

        // A user gesture turns GPS tracking off. Any zoom change resizes every route polyline to
        // the new zoom value.
        mapboxMap.addOnCameraMoveStartedListener(new MapboxMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                if (reason == MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    cameraLocked = true;
                    if (locationComponent != null)
                        locationComponent.setCameraMode(CameraMode.NONE);
                }

                // polylines are as wide as the current zoom level
                if (zoomLevel != MapsActivity.this.mapboxMap.getCameraPosition().zoom) {
                    zoomLevel = MapsActivity.this.mapboxMap.getCameraPosition().zoom;
                    if (routePolylines != null) {
                        for (Polyline r : routePolylines) {
                            r.setWidth((float) zoomLevel);
                        }
                    }
                }
            }
        });

        // Each long press drops a default marker and appends the point to waypoints. The second
        // press fills origin and destination with "lat,lng" at five decimals; any other press
        // appends to the destination text with ";". A third press after "45.10000,9.20000" gives
        // "45.10000,9.20000;45.30000,9.40000". Returning false leaves the event unconsumed.
        mapboxMap.addOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {
            @Override
            public boolean onMapLongClick(@NonNull LatLng point) {
                View vWhereTo = findViewById(R.id.whereToBox);
                if (vWhereTo.getVisibility() == View.VISIBLE)
                    hideWhereToLayout(vWhereTo);
                Marker m = MapsActivity.this.mapboxMap.addMarker(new MarkerOptions()
                    .position(point)
                    .title(point.toString())
                    .icon(iconFactory.defaultMarker())
                );
                if( markers == null )
                    markers = new ArrayList<Marker>();
                markers.add(m);

                if (waypoints == null)
                    waypoints = new ArrayList<LatLng>();
                waypoints.add(point);
                // Turns the mic button into submit, so onListenAddress routes through these
                // waypoints.
                micButton.setTag("SUBMIT");
                micButton.setImageResource(R.drawable.appbar_navigate_next);
                if (waypoints.size() == 2)
                {
                    LatLng start = waypoints.get(0);
                    LatLng finish = waypoints.get(1);
                    originField.setText(String.format(Locale.US,"%.5f,%.5f", start.getLatitude(), start.getLongitude() ));
                    destinationField.setText(String.format(Locale.US,"%.5f,%.5f", finish.getLatitude(), finish.getLongitude() ));
                }
                else{
                    String content = destinationField.getText().toString();
                    destinationField.setText(String.format(Locale.US,"%s%.5f,%.5f",content.equals("")?"":content+";", point.getLatitude(), point.getLongitude() ));
                }
                return false;
            }
        });

        // A click on an alternative highlights its route; polylines not in polylineData give null,
        // which highlightRoute ignores.
        mapboxMap.setOnPolylineClickListener(new MapboxMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(@NonNull Polyline polyline) {
                if (polylineData == null)
                    return ;
                Route route = polylineData.get(polyline);
                highlightRoute(route, 0);
            }
        });


        if( getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            mapHeightRatio = 0.02d;
        else
            mapHeightRatio = 0.08d;

        // Zoom limited to 4 through 17; camera moves here use 17, the closest allowed.
        mapboxMap.setMaxZoomPreference(17d);
        mapboxMap.setMinZoomPreference(4d);

        // Without a known location the light style is used. Every branch runs setUpMap only after
        // the style has loaded, since the location component needs a loaded style.
        Location location = getLastKnownLocation();
        if( location != null ) {
            // the dark style is used once the second computed time of the day has passed
            Calendar darkStyleFrom = SunTimes.getSunTimes(Calendar.getInstance(), location.getLatitude(), location.getLongitude())[1];
            if( Calendar.getInstance().after(darkStyleFrom)) {
                mapboxMap.setStyle("mapbox://styles/mapbox/dark-v10", new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        setUpMap(mapboxMap);
                    }
                });
            }
            else {
                mapboxMap.setStyle("mapbox://styles/mapbox/light-v10", new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        setUpMap(mapboxMap);
                    }
                });
            }
        }
        else {
            mapboxMap.setStyle("mapbox://styles/mapbox/light-v10", new Style.OnStyleLoaded() {
                @Override
                public void onStyleLoaded(@NonNull Style style) {
                    setUpMap(mapboxMap);
                }
            });
        }


        // A SecurityException means location permission is missing, so the permission check runs
        // again.
        try {
            startLocationService();
        }
        catch( SecurityException ex )
        {
            checkPermissionsAndLoadMap();
        }
        moveCameraToUserLocation();


        // After 3 s the splash hides. On the very first run the welcome screen opens and
        // FIRST_OPEN is cleared, so the launch intent is not handled then; on later runs the
        // launch intent is handled.
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                splashView.post(new Runnable() {
                    @Override
                    public void run() {
                        splashView.setVisibility( View.GONE );
                        /* SHOW FIRST OPEN */
                        if( PreferencesHelper.getBoolean( "FIRST_OPEN", true ) )
                        {
                            PreferencesHelper.putBoolean("FIRST_OPEN", false );
                            Intent intent = new Intent( MapsActivity.this, Welcome.class );
                            startActivity( intent );
                        }
                        else handleLaunchIntent();
                    }
                });
            }
        }, 3000 );
    }

    /**
     * Shows the user position with the same pointer image for fresh and stale fixes, and lets the
     * camera follow GPS. It must run after a style has loaded.
     */
    @SuppressLint("MissingPermission")
    private void setUpMap(MapboxMap mapboxMap) {
        locationComponent = mapboxMap.getLocationComponent();
        LocationComponentOptions options = LocationComponentOptions.builder( this )
                .backgroundDrawable(R.drawable.puntatore4)
                .foregroundDrawable(R.drawable.puntatore4)
                .backgroundDrawableStale(R.drawable.puntatore4)
                .foregroundDrawableStale(R.drawable.puntatore4)
                .build();
        // Activate with options
        locationComponent.activateLocationComponent(this, mapboxMap.getStyle(), options );
        // Enable to make component visible
        locationComponent.setLocationComponentEnabled(true);
        // Set the component's camera mode
        locationComponent.setCameraMode(CameraMode.TRACKING_GPS);
        // Set the component's render mode
        locationComponent.setRenderMode(RenderMode.GPS );

    }


    /**
     * Routes the activity's starting intent through the same handling as onNewIntent.
     */
    private void handleLaunchIntent()
    {
        Intent intent = getIntent();
        handleIntentExtras( intent );
    }

    /**
     * Handles a link or file once the map exists; the managed extra marks the intent so a second
     * call ignores it. /route takes wp as semicolon-separated pairs, for example
     * 45.1,9.2;45.3,9.4;45.5,9.6: start 45.1,9.2, finish 45.5,9.6, waypoint 45.3,9.4. /geopoint
     * and /geo take p=lat,lng as a destination, and other paths are read as GPX.
     */
    private void handleIntentExtras( Intent intent )
    {
        if( mapboxMap == null)
            return ;

        Uri uri = intent.getData();

        String scheme = intent.getScheme();
        if( ( uri != null ) && !intent.getBooleanExtra("managed", false)) {
            String path = null;

            Log.d("MapsActivity", scheme);
            Log.d("MapsActivity", uri.toString() );

            intent.putExtra( "managed", true );

            path = uri.getPath();



            if( ( path != null ) && ( path.equals("/route") ) )
            {
                String waypointsString = uri.getQueryParameter( "wp" );
                // A missing or empty wp parameter ends handling with nothing changed; malformed
                // numbers throw NumberFormatException from here.
                if( waypointsString == null || waypointsString.length() == 0 )
                    return ;

                // Clears the old start and finish markers as well, since this link defines both.
                clearRouteOverlays(true);

                String[] points = waypointsString.split(";");
                waypoints = new ArrayList<LatLng>();
                for (String p : points) {
                    String[] coordParts = p.split(",");
                    LatLng coord = new LatLng(Double.parseDouble(coordParts[0]), Double.parseDouble(coordParts[1]));
                    waypoints.add(coord);
                }

                startMarker = mapboxMap.addMarker(new MarkerOptions()
                        .position( waypoints.get(0) )
                        .title( "Partenza" )
                        .icon( iconFactory.fromResource(R.drawable.start) )
                );

                finishMarker = mapboxMap.addMarker(new MarkerOptions()
                        .position(waypoints.get(waypoints.size()-1))
                        .title("Arrivo")
                        .icon( iconFactory.fromResource(R.drawable.finish_flag) )

                );
                // Last then first point are removed because they became the markers, leaving only
                // intermediate points; a single-point link places both markers on it and leaves
                // waypoints empty.
                if (waypoints.size() > 0)
                    waypoints.remove(waypoints.size() - 1);
                if (waypoints.size() > 0)
                    waypoints.remove(0);

                // One route only, with traffic disabled, for a route that was planned elsewhere.
                requestRoute( 1, true );
                Log.d("MapsActivity", "waypoints " + points);
            }
            else if( ( path != null ) && ( path.equals("/geopoint") ) )
            {
                String coordinates = uri.getQueryParameter( "p" );
                Log.d("MapsActivity", "coordinates " + coordinates );
                if( coordinates == null )
                    return ;
                String[] coordParts = coordinates.split(",");
                LatLng p = new LatLng(Double.parseDouble(coordParts[0]), Double.parseDouble(coordParts[1]));

                addMarker(p, "pos");
            }
            else if( ( path != null ) && ( path.equals("/geo") ) )
            {
                String coordinates = uri.getQueryParameter( "p" );
                Log.d("MapsActivity", "coordinates " + coordinates );
                if( coordinates == null )
                    return ;
                String[] coordParts = coordinates.split(",");
                LatLng p = new LatLng(Double.parseDouble(coordParts[0]), Double.parseDouble(coordParts[1]));

                addMarker(p, "pos");
            }
            else
            {
                // Any other path, including a plain file or content URI, is treated as a GPX file.
                loadGpxIntent(intent);
            }

        }

    }


    /**
     * Compares canonical paths, so a file counts as inside only when it is the data directory or
     * lies below it. With dataDir /data/data/x, /data/data/x/files/a.gpx is inside while
     * /data/data/xy/a.gpx is not, thanks to the separator in the prefix.
     */
    private boolean isInsideAppData(File f) throws IOException
    {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = f.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * Reads a GPX file on a background thread and plans a route through its points on the UI
     * thread. A file open failure returns silently; a parse failure shows an alert.
     */
    private void loadGpxIntent(Intent intent)
    {
        final Uri uri = intent.getData();
        if( uri == null )
            return ;

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                String scheme = uri.getScheme();

                Gpx parsedGpx = null;
                try {
                    InputStream is = null;
                    if( "file".equalsIgnoreCase(scheme)) {
                        File f = new File(uri.getPath());
                        Log.d("MapsActivity", f.getName());
                        Log.d("MapsActivity", f.getAbsolutePath());
                        // Canonical form resolves ".." and symbolic links before the check, and
                        // files under the app's own data directory are not opened.
                        File canonical = f.getCanonicalFile();
                        if( isInsideAppData(canonical) )
                            return;
                        is = new FileInputStream(canonical);
                    }
                    else if ("content".equals(scheme)) {
                        is = getContentResolver().openInputStream(uri);
                    }
                    else
                    {
                        // Any other scheme, such as http, is opened as a URL, except file and jar
                        // protocols, which are refused.
                        URL u = new URL(uri.toString());
                        if( "file".equalsIgnoreCase(u.getProtocol()) || "jar".equalsIgnoreCase(u.getProtocol()) )
                            return;
                        is = u.openStream();
                    }

                    // perform file parsing to retrieve the plain old gpx java object
                    try {
                        // The stream is closed only after a successful parse.
                        parsedGpx = new GPXParser().parse(is);
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showAlert( getResources().getString(R.string.warning), getResources().getString(R.string.gpx_not_valid) );
                        return;
                    }
                } catch( Exception ex )
                {
                    ex.printStackTrace();
                    return;
                }

                {
                    // Content is taken in this order: routes, then waypoints, then tracks. Only
                    // the first route is used, if it has points (a shared route's has none: its
                    // points are in its track). A file with none of them plans nothing.
                    MapsActivity.this.waypoints = null;
                    List<io.ticofab.androidgpxparser.parser.domain.Route> routes = parsedGpx.getRoutes();
                    if( ( routes != null ) && ( routes.size() > 0 ) && ( routes.get(0).getRoutePoints().size() > 0 ) ) {
                        io.ticofab.androidgpxparser.parser.domain.Route r = (io.ticofab.androidgpxparser.parser.domain.Route)( routes.toArray() )[0];
                        List<RoutePoint> waypoints = r.getRoutePoints();
                        Log.d("MapsActivity", "waypoints " + waypoints );
                        if( waypoints.size() == 0 )
                            return ;

                        MapsActivity.this.waypoints = new ArrayList<LatLng>();

                        for( RoutePoint wp : waypoints )
                        {
                            LatLng point = new LatLng( wp.getLatitude(), wp.getLongitude());
                            MapsActivity.this.waypoints.add(point);
                        }
                    }
                    else if( ( parsedGpx.getWayPoints() != null ) && ( parsedGpx.getWayPoints().size() > 0 ) ) {
                        List<WayPoint> waypoints = parsedGpx.getWayPoints();
                        Log.d("MapsActivity", "waypoints " + waypoints );
                        if( waypoints.size() == 0 )
                            return ;

                        MapsActivity.this.waypoints = new ArrayList<LatLng>();

                        for( WayPoint wp : waypoints )
                        {
                            LatLng point = new LatLng( wp.getLatitude(), wp.getLongitude());
                            MapsActivity.this.waypoints.add(point);
                        }
                    }
                    else if( ( parsedGpx.getTracks() != null ) && ( parsedGpx.getTracks().size() > 0 ) ) {
                        // Tracks add every point of every segment of every track, in order; the
                        // first becomes the start, the last the finish and all others waypoints.
                        List<Track> tracks = parsedGpx.getTracks();
                        Log.d("MapsActivity", "tracks " + tracks );
                        MapsActivity.this.waypoints = new ArrayList<LatLng>();
                        for( Track track : tracks ) {
                            List<TrackSegment> trackSegments = track.getTrackSegments();
                            for( TrackSegment s : trackSegments ) {
                                List<TrackPoint> points = s.getTrackPoints();
                                for( TrackPoint p : points ) {
                                    LatLng point = new LatLng(p.getLatitude(), p.getLongitude());
                                    MapsActivity.this.waypoints.add(point);
                                }
                            }
                        }
                    }
                }





                // Reads the field filled above. Markers and the request run on the UI thread,
                // where the old overlays are cleared first.
                if( waypoints != null && waypoints.size() > 0 ) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            clearRouteOverlays( true );
                            startMarker = mapboxMap.addMarker(new MarkerOptions()
                                    .position(waypoints.get(0))
                                    .title("Partenza")
                                    .icon(iconFactory.fromResource(R.drawable.start))
                            );

                            finishMarker = mapboxMap.addMarker(new MarkerOptions()
                                    .position(waypoints.get(waypoints.size() - 1))
                                    .title("Arrivo")
                                    .icon(iconFactory.fromResource(R.drawable.finish_flag))
                            );

                            if (waypoints.size() > 0)
                                waypoints.remove(waypoints.size() - 1);

                            if (waypoints.size() > 0)
                                waypoints.remove(0);
                            requestRoute( 1, true );
                        }
                    });
                }
            }
        });


    }

    /**
     * Puts the camera on the last known position, north-up at zoom 17, tilted 60 degrees only
     * while navigating; with no position it does nothing. The map must already exist.
     */
    private void moveCameraToUserLocation() {
        Location myLocation;

        // Find my current position
        Log.d("LOGTAG" , "setUserMarker");
        myLocation = getLastKnownLocation();

        if (myLocation == null) {
            Log.d("LOGTAG" , "no location");
        } else {
            Log.d("LOGTAG" , "location "+myLocation);

            LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            zoomLevel = 17;

            CameraPosition position = new CameraPosition.Builder()
                    .bearing(0.0) // Align bearing to north
                    .target(latLng) // Set the camera target
                    .zoom(zoomLevel) // Set the zoom
                    .tilt(tiltEnabled ? 60d : 0d) // Set the camera tilt
                    .build(); // Creates a CameraPosition from the builder
            mapboxMap.moveCamera(CameraUpdateFactory
                    .newCameraPosition(position));
        }
    }


    // Switches between the light and the dark map style at sunset and sunrise
    private void updateLocationState(Location location) {
        // Compares the current time with today's sunrise and sunset. The light style changes to
        // dark after sunset. Any other loaded style changes back to light between sunrise and
        // sunset.
        Calendar cal = Calendar.getInstance();
        SunTimes calculator = null;
        Calendar[] sunTimes=calculator.getSunTimes(cal, location.getLatitude(), location.getLongitude());
        final Calendar sunriseToday =sunTimes[0];
        final Calendar sunsetToday =sunTimes[1];
        final Calendar current = Calendar.getInstance();
        // The style change runs on the UI thread because this method is called every second from
        // the timer thread through onNewLocation.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // no style while one is loading
                if (mapboxMap.getStyle() == null) return;
                if ("mapbox://styles/mapbox/light-v10".equals(mapboxMap.getStyle().getUri())) {
                    if (current.after(sunsetToday)) {
                        mapboxMap.setStyle("mapbox://styles/mapbox/dark-v10");
                    }
                } else {
                    // Before sunrise a dark style stays dark, since the current time is not
                    // between sunrise and sunset.
                    if (current.after(sunriseToday) && current.before(sunsetToday)) {
                        mapboxMap.setStyle("mapbox://styles/mapbox/light-v10");
                    }
                }
            }
        });
    }

    /**
     * Loads the offline routing graph of the first listed country whose stored bounds contain the
     * location. With offline_countries "it,fr" and it.bounds containing the point, the folder in
     * it.graphhopper is loaded and fr is not checked. Countries without stored bounds are skipped,
     * and the static config must be set.
     */
    private void loadOfflineGraph(Location location) {
        String offline_countries = config.getString("offline_countries");
        if (offline_countries == null) {
            return;
        }
        String[] countries = offline_countries.split(",");
        for (String country: countries) {
            String bounds = PreferencesHelper.getString(country+".bounds",null);
            if (bounds!=null) {
                BoundingBox countryBounds =BoundingBox.fromString(bounds);
                if (countryBounds.contains(new LatLong(location.getLatitude(),location.getLongitude()))) {
                    GraphhopperRouteAdapter.loadGraph(PreferencesHelper.getString(country+".graphhopper",null));
                    break;
                }
            }
        }


    }

    /**
     * Hides both lists and drop-downs, restores the mic icon and hides the keyboard from the
     * focused view.
     */
    private void resetSearchUi() {
        originSuggestionList.setVisibility(View.GONE);
        addressListView.setVisibility(View.GONE);
        destinationField.dismissDropDown();
        originField.dismissDropDown();
        micButton.setImageDrawable(getResources().getDrawable(R.drawable.microfono));

        View currentFocus = getCurrentFocus();
        if (currentFocus!=null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Removes route polylines and step markers. With allMarkers false, start, finish and
     * long-press markers stay, so a new destination can be routed from the same start; with true
     * they are all removed and set to null.
     */
    private void clearRouteOverlays(boolean allMarkers) {
        if (routePolylines!=null) {
            for (Polyline polyline: routePolylines) {
                polyline.remove();
            }
            routePolylines.clear();
        }

        if (markerData!=null) {
            for (Marker marker: markerData.keySet()) {
                marker.remove();
            }
            markerData.clear();
        }
        if (allMarkers) {
            if (startMarker!=null) {
                startMarker.remove();
                startMarker = null;
            }
            if (finishMarker!=null) {
                finishMarker.remove();
                finishMarker = null;
            }
            if (markers!=null) {
                for (Marker marker:markers) {
                    marker.remove();
                }
                markers.clear();
                markers = null;
            }
        }
    }

    /**
     * Every request starts with TomTomRouteService; executeRoute's error handler falls back to
     * GraphhopperRouteAdapter.
     */
    private void requestRoute(int maxRoutes, boolean disableTraffic) {
        executeRoute(new TomTomRouteService(this,maxRoutes), disableTraffic);
    }

    /**
     * @param routeService instance of a RouteAdapter subclass
     */
    private void executeRoute(final RouteAdapter routeService, final boolean disableTraffic) {
        // Shows the waiting panel, installs the reply listener, builds the point list from
        // markers, waypoints and location, then sends the request on a background thread and
        // cycles waiting messages until a reply hides the panel.
        calculatingPanel.setVisibility(View.VISIBLE);
        calculatingText.setText(getString(R.string.maps_calculate_route));
        loadingIndicator.show();

        routeService.setListener(new RouteAdapter.RouteListener() {
            @Override
            public void onRoutesReady(final List<Route> routes, final RouteAdapter adapter) {
                // Waypoints are cleared on every reply, even an empty one, so the next request
                // starts from fresh input. With no routes the loading UI is hidden and nothing
                // else changes.
                waypoints = null;
                if (routes.size() == 0) {
                    loadingIndicator.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingIndicator.hide();
                            calculatingText.setText("");
                            calculatingPanel.setVisibility(View.GONE);
                        }
                    });
                    return;
                }
                loadingIndicator.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter becomes the route list, each route is drawn in its
                        // routeColors slot and linked to its polyline, the first route is
                        // highlighted and the camera zooms to 12 at its current target.
                        originSuggestionList.setAdapter(adapter);
                        loadingIndicator.hide();
                        calculatingText.setText("");
                        calculatingPanel.setVisibility(View.GONE);

                        routePolylines = new ArrayList<>(routes.size());
                        polylineData = new HashMap<>();
                        int i=0;
                        for (Route route: routes) {
                            int color = routeColors[i];
                            Polyline polyline = mapboxMap.addPolyline(new PolylineOptions().addAll(route.points).width(20).color(color));
                            routePolylines.add(polyline);
                            polylineData.put(polyline,route);
                            route.polyline = polyline;
                            i++;
                        }
                        cameraLocked = true;
                        if (locationComponent!=null) {
                            locationComponent.setCameraMode(CameraMode.NONE);
                        }

                        highlightRoute(routes.get(0), 0);
                        CameraPosition position = new CameraPosition.Builder(mapboxMap.getCameraPosition()).zoom(12).tilt(tiltEnabled ? 60d: 0d).build();
                        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));

                        currentRouteService = adapter;
                        boolean trafficDisabled = disableTraffic;
                    }
                });
            }

            // A TomTomRouteService failure retries once with GraphhopperRouteAdapter and the same
            // maximum; waypoints are still set, so the retry builds the same point list. A
            // GraphhopperRouteAdapter failure clears waypoints, hides the panel and shows the
            // error.
            @Override
            public void onError(final Throwable e, final RouteAdapter adapter) {
                Log.e("MapsActivity", "RoutesException " + e.getMessage());
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter instanceof TomTomRouteService) {
                                executeRoute(new GraphhopperRouteAdapter(MapsActivity.this,adapter.getMaxRoutes()), false);
                            } else {
                                waypoints = null;
                                loadingIndicator.hide();
                                calculatingText.setText("");
                                calculatingPanel.setVisibility(View.GONE);
                                showAlert(getString(R.string.warning), getString(R.string.maps_routes_error, e.getMessage()));
                            }
                        }
                    });
            }

            @Override
            public void onRouteSelected(Route route, int routeIndex) {
                highlightRoute(route, routeIndex);
            }
        });
        // With a start marker the points are the start then any waypoints. Without one, a single
        // waypoint is preceded by the current location, several waypoints are used as given, and
        // none means the current location alone. A missing location ends the request with a GPS
        // alert.
        final ArrayList<LatLng> points = new ArrayList<>();
        if (startMarker != null) {
            points.add(startMarker.getPosition());
            if (waypoints!=null) {
                points.addAll(waypoints);
            }
        } else {
            if (waypoints!=null) {
                if (waypoints.size()==1) {
                    // add current user location if start not set
                    Location location = getLastKnownLocation();
                    if (location==null) {
                        // gps disabled
                        loadingIndicator.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingIndicator.hide();
                                calculatingText.setText("");
                                calculatingPanel.setVisibility(View.GONE);
                                showAlert(getString(R.string.warning), getString(R.string.maps_gps_disabled));

                            }
                        });
                        return;
                    }

                    points.add(new LatLng(location.getLatitude(), location.getLongitude()));
                    points.add(waypoints.get(0));
                } else {
                    for (LatLng latlng: waypoints) {
                        points.add(latlng);
                    }
                }
            } else {
                Location location = getLastKnownLocation();
                if (location==null) {
                    // gps disabled
                    loadingIndicator.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingIndicator.hide();
                            calculatingText.setText("");
                            calculatingPanel.setVisibility(View.GONE);
                            showAlert(getString(R.string.warning), getString(R.string.maps_gps_disabled));

                        }
                    });
                    return;
                }
                points.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        }
        // The finish is the finish marker. Without one, the last long-press marker becomes the
        // finish, its point already in waypoints: two presses A and B give points A, B and finish
        // marker B. Otherwise a finish marker is created at the last point.
        if (finishMarker != null) {
            points.add(finishMarker.getPosition());
        } else {
            if (markers!=null) {
                finishMarker = markers.get(markers.size()-1);
            } else {
                LatLng latLng = points.get(points.size() - 1);
                finishMarker = mapboxMap.addMarker(new MarkerOptions().position(latLng).title("Arrivo").icon(iconFactory.fromResource(R.drawable.finish_flag)).snippet(latLng.toString()));
            }
        }
        // The finish snippet, such as the label from addMarker, is sent with the request.
        final String snippet = finishMarker.getSnippet();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // An offline request needs the graph of the country holding the start, loaded
                    // as a recalculation loads it.
                    if (routeService instanceof GraphhopperRouteAdapter) {
                        Location start = new Location("");
                        start.setLatitude(points.get(0).getLatitude());
                        start.setLongitude(points.get(0).getLongitude());
                        loadOfflineGraph(start);
                    }
                    // Heading -1 is passed here, while recalculations pass the current bearing.
                    routeService.requestRoutes(points, -1, snippet);
                    // cycle through the waiting messages until the routes arrive or the request times out
                    calculatingText.postDelayed(new Runnable() {
                        int index = 0;
                        long startTime = System.currentTimeMillis();
                        @Override
                        public void run() {
                            if (calculatingPanel.isShown()) {
                                if (index>= connectionWarnings.length) {
                                    index = 0;
                                }
                                // The timeout is measured from when this cycler was created; 15000
                                // ms later routeService.clearRoutes is called and the cycling
                                // stops.
                                if ((System.currentTimeMillis()-startTime)>15000) {
                                    routeService.clearRoutes();
                                    return;
                                }
                                String msg = connectionWarnings[index];
                                calculatingText.setText(msg);
                                index++;
                                calculatingText.postDelayed(this,1500);
                            }
                        }
                    }, 1500);
                } catch (Exception e) {
                    // Any exception while sending, including graph loading, ends in the
                    // no-internet alert.
                    e.printStackTrace();

                    loadingIndicator.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            loadingIndicator.hide();
                            calculatingText.setText("");
                            calculatingPanel.setVisibility(View.GONE);
                            showAlert(getString(R.string.warning), getString(R.string.maps_no_internet));

                        }
                    });
                }
            }
        });
    }

    /**
     * Starts a recalculation from the given position. recalculating is set first so
     * updateNavigation pauses, the event is logged with the level, the waiting panel shows and a
     * three-route TomTomRouteService request goes through recalculateWithRouter.
     */
    private void announceDistance(Location myLocation, final int index) {
        recalculating = true;
        HashMap<String,String> params = new HashMap<>();
        params.put("level",""+currentLevel);
        Analytics.sendEvent("event_recalculate", params);

        calculatingPanel.post(new Runnable() {
            @Override
            public void run() {
                calculatingPanel.setVisibility(View.VISIBLE);
                loadingIndicator.show();
                calculatingText.setText(getString(R.string.maps_recalculate_route));
            }
        });

        final RouteAdapter router =new TomTomRouteService(this,3);
        final Location location = myLocation;
        recalculateWithRouter(router, location, index);
    }

    /**
     * Requests a new route from the current position to the finish, keeping waypoint instructions
     * still ahead. Only the reply's first route replaces the active polyline and note markers;
     * then onStartNavigation(null) takes its start branch, because recalculating is true, and
     * rebuilds the notes without the spoken start message.
     */
    private void recalculateWithRouter(final RouteAdapter router, final Location myLocation, final int index) {
        speak(getString(R.string.maps_speech_recalculate_route));
        router.setListener(new RouteAdapter.RouteListener() {
            @Override
            public void onRoutesReady(final List<Route> routes, final RouteAdapter adapter) {
                // Only the first returned route is used. With none, guidance goes on along the
                // old route.
                if (routes.size() == 0) {
                    recalculating = false;
                    loadingIndicator.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingIndicator.hide();
                            calculatingText.setText("");
                            calculatingPanel.setVisibility(View.GONE);
                        }
                    });
                    return;
                }
                final Route route = routes.get(0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Waypoints are cleared and the old active polyline is removed from both
                        // the map and polylineData before the new line is added.
                        waypoints = null;
                        if (activeRoute!=null) {
                            polylineData.remove(activeRoute.polyline);
                            activeRoute.polyline.remove();
                        }
                        if (markerData!=null) {
                            for (Marker marker: markerData.keySet()) {
                                marker.remove();
                            }
                            markerData.clear();
                        }
                        int color = routeColors[0];
                        Polyline polyline = mapboxMap.addPolyline(new PolylineOptions().addAll(route.points).width(20).color(color));
                        routePolylines.add(polyline);
                        polylineData.put(polyline,route);
                        route.polyline = polyline;

                        resetSearchUi();

                        showNavigationPanels(route);
                        onStartNavigation(null);
                    }
                });
                currentRouteService = adapter;
            }

            @Override
            public void onError(Throwable e, final RouteAdapter adapter) {
                // A TomTomRouteService failure retries with GraphhopperRouteAdapter from the same
                // position and index. A GraphhopperRouteAdapter failure alerts and starts over
                // with announceDistance 5 s later; recalculating stays true during the wait, so
                // guidance stays paused until a retry succeeds.
                Log.e("MapsActivity", "RoutesException ", e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter instanceof TomTomRouteService) {
                            recalculateWithRouter(new GraphhopperRouteAdapter(MapsActivity.this,adapter.getMaxRoutes()), myLocation, index);
                        } else {
                            waypoints = null;
                            loadingIndicator.hide();
                            calculatingText.setText("");
                            calculatingPanel.setVisibility(View.GONE);
                            showAlert(getString(R.string.warning), getString(R.string.maps_routes_error));
                            ThreadUtils.runDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    announceDistance(myLocation, index);
                                }
                            }, 5000);
                        }
                    }
                });
            }

            @Override
            public void onRouteSelected(Route route, int routeIndex) {
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Points are the given position, then each Instruction2 labelled WAYPOINT from
                // index on, then the finish. The loop needs index above 0 and stops before the
                // last step or at 100: index 5 in 40 steps checks steps 5 to 38, while index -1 or
                // 0 keeps no waypoints.
                final ArrayList<LatLng> points = new ArrayList<>();
                points.add(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                // keep the waypoints still ahead of the current instruction
                ArrayList<RouteItem> items = routeSteps;
                for (int i = index; i>0 && i<(items.size()-1) && i<100; i++) {
                    RouteItem item = items.get(i);
                    if (item instanceof Instruction2) {
                        Instruction2 instruction = (Instruction2) item;
                        Log.d("MapsActivity","instruction "+instruction.text);
                        if (instruction.label.startsWith("WAYPOINT")) {
                            points.add(new LatLng(instruction.location.getLatitude(), instruction.location.getLongitude()));
                        }
                    } else {
                        Log.d("MapsActivity","note "+item.toString());
                    }
                }
                // Without a finish marker, one is created at the last step's location.
                if (finishMarker != null) {
                    points.add(finishMarker.getPosition());
                } else {
                    RouteItem point = routeSteps.last();
                    LatLng latLng = new LatLng(point.location.getLatitude(), point.location.getLongitude());
                    finishMarker = mapboxMap.addMarker(new MarkerOptions().position(latLng).title("Arrivo").icon(iconFactory.fromResource(R.drawable.finish_flag)).snippet(latLng.toString()));
                }
                final String snippet = finishMarker.getSnippet();
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A fresh last known location is needed for the heading; without one
                            // the request stops with the GPS alert.
                            Location location = getLastKnownLocation();
                            if (location==null) {
                                loadingIndicator.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingIndicator.hide();
                                        calculatingText.setText("");
                                        calculatingPanel.setVisibility(View.GONE);
                                        showAlert(getString(R.string.warning), getString(R.string.maps_gps_disabled));

                                    }
                                });
                                return;
                            }

                            LatLng first = points.get(0);
                            Location startingPoint = new Location("");
                            startingPoint.setLatitude(first.getLatitude());
                            startingPoint.setLongitude(first.getLongitude());
                            // The offline graph for the start is loaded whatever the router type.
                            loadOfflineGraph(startingPoint);

                            router.requestRoutes(points, location.getBearing(), snippet);
                            calculatingText.postDelayed(new Runnable() {
                                int index = 0;
                                long startTime = System.currentTimeMillis();
                                @Override
                                public void run() {
                                    if (calculatingPanel.isShown()) {
                                        if (index>= connectionWarnings.length) {
                                            index = 0;
                                        }
                                        // Same 15 s limit and message cycling as executeRoute.
                                        if ((System.currentTimeMillis()-startTime)>15000) {
                                            router.clearRoutes();
                                            return;
                                        }
                                        String msg = connectionWarnings[index];
                                        calculatingText.setText(msg);
                                        index++;
                                        calculatingText.postDelayed(this,1500);
                                    }
                                }
                            }, 1500);
                        } catch (Exception e) {
                            e.printStackTrace();
                            loadingIndicator.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingIndicator.hide();
                                    calculatingText.setText("");
                                    calculatingPanel.setVisibility(View.GONE);
                                    showAlert(getString(R.string.warning), getString(R.string.maps_no_internet2));
                                }
                            });
                        }
                    }
                });

            }
        });
    }

    /**
     * Ten seconds later, asks again for a route from the then-current location, through
     * announceInstruction.
     */
    private void scheduleRecalculation(final int index) {
        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                Location location=getLastKnownLocation();
                announceInstruction(location, index);
            }
        },10000);
    }

    /**
     * Replaces the active route with a TomTomRouteService route straight from the location to the
     * finish, dropping waypoints; finishMarker must exist. On success guidance restarts through
     * onStartNavigation's start branch and currentRouteService changes adapter, so no further
     * refresh is scheduled. On error scheduleRecalculation tries again 10 s later, repeating until
     * a reply arrives.
     */
    private void announceInstruction(final Location location, final int index) {
        final TomTomRouteService service = new TomTomRouteService(this, 3);
        service.setListener(new RouteAdapter.RouteListener() {
            @Override
            public void onRoutesReady(List<Route> routes, RouteAdapter adapter) {
                // Only the first returned route is used; with none, the route stays as it is.
                if (routes.size() == 0) return;
                final Route route = routes.get(0);
                // mostra il risultato su schermo
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        calculatingPanel.setVisibility(View.VISIBLE);
                        loadingIndicator.show();
                        calculatingText.setText(getString(R.string.maps_update_route));
                        resetSearchUi();

                        // Setting recalculating makes the following onStartNavigation call take
                        // its start branch and skip the start message.
                        recalculating = true;

                        // nascondi la vecchia polilinea
                        if (activeRoute != null) {
                            polylineData.remove(activeRoute.polyline);
                            activeRoute.polyline.remove();
                        }

                        if (markerData != null)
                        {
                            // rimuovo i vecchi marker
                            for (Marker marker : markerData.keySet()) {
                                marker.remove();
                            }

                            markerData.clear();
                        }

                        final int color = routeColors[0];

                        // add the polyline
                        final Polyline mapPolyline = mapboxMap.addPolyline( new PolylineOptions()
                                .addAll(route.points)
                                .width(20)
                                .color(color));

                        routePolylines.add(mapPolyline);

                        polylineData.put(mapPolyline, route);
                        route.polyline = mapPolyline;

                        showNavigationPanels(route);

                        onStartNavigation(null);


                    }
                });

                currentRouteService = adapter;

            }

            @Override
            public void onError(Throwable error, RouteAdapter adapter) {
                error.printStackTrace();

                scheduleRecalculation(stepIndex);

            }

            @Override
            public void onRouteSelected(Route route, int index) {

            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final ArrayList<LatLng> points = new ArrayList<LatLng>();
                points.add(new LatLng(location.getLatitude(), location.getLongitude()));
                points.add(finishMarker.getPosition());
                final String text = finishMarker.getSnippet();


                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Location userLocation = getLastKnownLocation();

                            if (userLocation == null) {
                                loadingIndicator.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingIndicator.hide();
                                        calculatingText.setText("");
                                        calculatingPanel.setVisibility(View.GONE);

                                        showAlert(getString(R.string.warning), getString(R.string.maps_gps_disabled));
                                    }
                                });

                                return;

                            }

                            // aggiorna il punto di inizio
                            LatLng start = points.get(0);

                            Location location = new Location("");
                            location.setLatitude(start.getLatitude());
                            location.setLongitude(start.getLongitude());

                            // Moves the start marker, when there is one, to the start of this
                            // request.
                            updateStartLocation(location);

                            service.requestRoutes(points, userLocation.getBearing(), text);

                            long interval = 1500;
                            // This cycle has no time limit and stops only when the panel is
                            // hidden.
                            calculatingText.postDelayed(new Runnable() {
                                int index;
                                @Override
                                public void run() {
                                    if (calculatingPanel.isShown()) {
                                        if (index >= connectionWarnings.length)
                                            index = 0;
                                        String msg = connectionWarnings[index];
                                        calculatingText.setText(msg);
                                        index++;
                                        calculatingText.postDelayed(this, 1500);
                                    }
                                }
                            }, interval);

                        } catch (Exception e) {
                            e.printStackTrace();
                            loadingIndicator.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingIndicator.hide();
                                    calculatingText.setText("");
                                    calculatingPanel.setVisibility(View.GONE);

                                    showAlert(getString(R.string.warning),
                                            getString(R.string.maps_no_internet2));
                                }
                            });

                        }

                    }
                });


            }
        });
    }

    /**
     * The start marker, when there is one, moves to the start of the refreshed route, so that a
     * later route request starts from there too. Called off the UI thread.
     */
    private void updateStartLocation(final Location location) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (startMarker != null) {
                    startMarker.remove();
                    startMarker = mapboxMap.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).title("Partenza").icon(iconFactory.fromResource(R.drawable.start)));
                }
            }
        });
    }

    // evidenzia il percorso
    public void highlightRoute(Route route, int index) {
        if (isNavigationStarting) {
            Log.d("MapsActivity", "navigation is starting");
            return;
        }

        if (route == null || route.polyline == null) {
            return;
        }

        if (selectedPolyline != null) {
            selectedPolyline.setColor(selectedPolylineColor);
        }

        Polyline mapPolyline = route.polyline;
        selectedPolyline = mapPolyline;
        selectedPolylineColor = mapPolyline.getColor();

        int selectedColor = getResources().getColor(R.color.uccinav_blue);
        mapPolyline.setColor(selectedColor);

        cameraLocked = true;

        if (locationComponent != null) {
            locationComponent.setCameraMode(CameraMode.NONE);
        }

        resetSearchUi();

        // pronti via
        kmsText.setText(R.string.maps_start);

        showNavigationPanels(route);
    }

    /**
     * Reads the cached fixes of the network and GPS providers without asking for a new one, and
     * picks one through isBetterLocation with GPS as the candidate. Returns null when the manager
     * is not set or neither provider has a fix.
     */
    public static Location getLastKnownLocation() {
        if (locationManager == null)
            return null;

        // Get the last known location from the network provider
        Location lastKnownLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // Get the last known location from the GPS provider
        Location lastKnownLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // Initialize a variable to store the best location found so far
        Location bestLocation = null;

        // If both the network and GPS locations are not null, compare them
        if (lastKnownLocationGPS != null && lastKnownLocationNetwork != null) {
            // Compare the locations and update the bestLocation variable
            bestLocation = isBetterLocation(lastKnownLocationGPS, lastKnownLocationNetwork) ?
                    lastKnownLocationGPS : lastKnownLocationNetwork;
        }
        // If only the GPS location is not null, update the bestLocation variable
        else if (lastKnownLocationGPS != null) {
            bestLocation = lastKnownLocationGPS;
        }
        // Otherwise use the network location (possibly null)
        else {
            bestLocation = lastKnownLocationNetwork;
        }

        // Return the best location found
        return bestLocation;
    }

    /**
     * Starts location delivery once. Without high-accuracy mode, a non-cancelable dialog opens
     * location settings and finishes the activity. With GPS off, a dialog appears and a check
     * every second restarts this method once GPS is on. Otherwise GPS and, if enabled, network
     * updates start, and a timer feeds onNewLocation every second.
     */
    @SuppressLint("MissingPermission")
    private void startLocationService() {

        Log.d("MapsActivity", "startLocationService");

        // controlla se il timer è già stato avviato
        if (this.locationTimer != null) {
            Log.d("MapsActivity", "timer already started");
            return;
        }

        try {
            // prendi il manager della posizione
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);


            // controlla che sia attiva l'alta precisione
            int locationMode = 0;
            // getInt without a default throws when the setting is missing; the outer catch then
            // prints it and no timer is created.
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            if (locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                Log.v("MapsActivity", " Location no high accuracy");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("MapsActivity", "GPS not enabled 2");
                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(MapsActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(MapsActivity.this);
                        }

                        builder
                                .setTitle(VoiceStrings.caution)
                                .setMessage(R.string.gps_no_highaccuracy)
                                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // apri le impostazioni della posizione
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        MapsActivity.this.finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .show();
                    }
                });


                // esci preventivamente
                return;
            }

            // getting GPS status
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!isGPSEnabled) {
                Log.d("MapsActivity", "GPS not enabled");


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("MapsActivity", "GPS not enabled 2");
                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(MapsActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(MapsActivity.this);
                        }

                        builder
                                .setTitle(VoiceStrings.caution)
                                .setMessage(R.string.gps_no_enable)
                                .setCancelable(false)
                                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        MapsActivity.this.finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });

                // continua il monitoring fino a quando non abilitano il gps

                final Runnable h = new Runnable() {
                    @Override
                    public void run() {
                        // Polling ends once the activity is finishing or destroyed.
                        if (isFinishing() || isDestroyed())
                            return;

                        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (isGpsEnabled)
                        {
                            Log.d("LOGTAG", "GPS ok");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The timer is still null because the GPS-off path returns
                                    // before creating it, so this call gets past the guard.
                                    startLocationService();
                                    Log.d("LOGTAG", "maps " + mapboxMap);
                                    if (mapboxMap != null)
                                    {
                                        bottomLayout.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                moveCameraToUserLocation();
                                            }
                                        }, 1500);
                                    }


                                }
                            });


                        } else {
                            Log.d("LOGTAG", "no GPS");
                            // schedula un altro monitoring
                            ThreadUtils.runDelayed(this, 1000);
                        }
                    }
                };

                ThreadUtils.runDelayed(h, 1000);

                return;
            } else {
                Log.d("MapsActivity", "GPS enabled");
                Location locationGPS = null;
                Location locationNet = null;
                // Updates every 1000 ms with no distance filter; onLocationChanged only logs, and
                // positions are read by the timer through getLastKnownLocation.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1000,
                        0, this);

                locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            1000,
                            0, this);

                    locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                // getting the user location initially
                if (isBetterLocation(locationGPS, locationNet))
                    lastLocation = locationGPS;
                else
                    lastLocation = locationNet;

                lastLocation = locationGPS;
            }

            // submit our future locations periodically
            locationTimer = new Timer(true);
            locationTimer.schedule(new LocationUpdateTask(), 1000, 1000);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Log.d("MapsActivity", "exit startLocationService");
    }

    /**
     * Only logs; the registration keeps the providers producing fixes, which the timer reads back
     * through getLastKnownLocation.
     */
    @Override
    public void onLocationChanged(Location location) {

        Log.d("MapsActivity", "onLocationChanged speed:" + location.getSpeed() + " accuracy:" + location.getAccuracy());

    }

    /**
     * Called from the timer thread every second. It switches the map style by sun time, uploads a
     * track point at most every 9 s while navigating, shows the speed and runs the guidance step.
     */
    public void onNewLocation(Location location) {

        // aggiorna la UI
        updateLocationState(location);

        if (location.getSpeed() > 0) {
            Log.d("MapsActivity", "onNewLocation speed:" + location.getSpeed() + " accuracy:" + location.getAccuracy());
        }

        if (mapboxMap == null) {
            Log.d("MapsActivity", "mMap is not ready yet");
            return;
        }


        LatLng position = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

        Date now = new Date();
        long elapsed = now.getTime() - lastPointTime.getTime();

        // avoid submitting points too often: at most one every 9 seconds
        if (tiltEnabled && (elapsed >= 9000)) {
            // submit current point to server

            lastPointTime = now;

            // Each Point carries the route's id, position, speed, course, altitude, accuracy,
            // installation id, time and the last accelerometer axes.
            ParseObject point = ParseObject.create("Point");
            point.put("routeId", currentRoute.getString("routeId"));
            ParseGeoPoint startPos = new ParseGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
            point.put("location", startPos);
            point.put("speed", lastLocation.getSpeed());
            point.put("course", lastLocation.getBearing());
            point.put("elevation", lastLocation.getAltitude());
            point.put("accuracy", lastLocation.getAccuracy());
            point.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
            point.put("timestamp", now);
            point.put("xAcceleration", accelX);
            point.put("yAcceleration", accelY);
            point.put("zAcceleration", accelZ);

            // i add these points to a pending list so that they can be saved in a batch operation
            pendingParseObjects.add(point);

            // Points are saved in batches of 18, at least 9 s apart each, so one batch spans at
            // least 162 s. The list is cleared only after a successful save, so after a failed one
            // each further point tries again.
            if (pendingParseObjects.size() >= 18) {
                ParseObject.saveAllInBackground(pendingParseObjects, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            pendingParseObjects.clear();
                        } else
                            e.printStackTrace();

                    }
                });
            }

        }

        // displays the current speed
        runOnUiThread(new Runnable() {
            // Speed shown in whole km/h, truncated: 13.9 m/s shows 50.
            public synchronized void run() {
                if (lastLocation != null)
                    speedText.setText("" + (int)(lastLocation.getSpeed() * 3600 / 1000.0f));
            }
        });


        // Guidance runs only while navigation is active and not paused.
        if (tiltEnabled)
            updateNavigation();
    }



    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // The choice is: a more accurate fix wins; otherwise a newer fix wins if it is not less
        // accurate, or if it is at most 10 m worse and from the same provider. There is no age
        // limit, so an old but more accurate fix still wins.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        if (location == null) {
            return false;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isNewer = timeDelta > 0;

        // The difference is truncated to int, so a new accuracy of 15.7 m against 5.2 m gives 10,
        // which does not count as significantly less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 10;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = equalsNullable(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    // implements equals that handles null values
    private static boolean equalsNullable(String a, String b) {
        if (a == null)
            return b == null;
        else
            return a.equals(b);
    }

    /**
     * Decides whether the user left the route by measuring to segments of activeRoute.events from
     * lastNoteIndex on. Readings with speed 0 are ignored, and activeRoute must be set.
     */
    private void checkRouteDeviation(Location location) {
        if (location.getSpeed() == 0) return;

        // controlla che l'utente sia ancora sul percorso
        if (activeRoute.events != null) {
            int i = 0;

            // min is the closest sample point so far; distance sums the scanned segment lengths,
            // and the scan stops after 800 m unless isCameraMoving allows more.
            double min = Double.MAX_VALUE;
            double distance = 0;

            // esamina i segmenti, a partire dall'ultimo raggiunto, per verificare la distanza dalla posizione corrente
            while ((lastNoteIndex + i) < activeRoute.events.size() && (isCameraMoving || distance < 800.0)) {
                // Segments with length above 10 get a third sample point, at the end of
                // currentSegment.extendBy(length / 2).
                RouteSegment currentSegment = activeRoute.events.get(lastNoteIndex + i);
                double currentKms = currentSegment.length;

                double distanceToStart = location.distanceTo(currentSegment.start);
                double distanceToEnd = location.distanceTo(currentSegment.end);

                if (distanceToStart <= min)
                {
                    min = distanceToStart;
                }

                if (distanceToEnd <= min)
                {
                    min = distanceToEnd;
                }

                // controlla anche il punto a metà dei segmenti lunghi
                double distanceToMiddle;
                if (currentKms > 10) {
                    RouteSegment halfSegment = currentSegment.extendBy(currentKms / 2.0);
                    distanceToMiddle = location.distanceTo(halfSegment.end);
                    if (distanceToMiddle < min)
                    {
                        min = distanceToMiddle;
                    }
                } else {
                    // A short segment has no midpoint: its end stands in for it, so the early
                    // break below also fires on the short segments of a bend.
                    distanceToMiddle = distanceToEnd;
                }

                // Stops once a point closer than 30 m was found earlier and none of this segment's
                // samples beat it, meaning the scan has passed the nearest part of the route.
                if (distanceToStart > min && distanceToEnd > min && distanceToMiddle > min && min < 30)
                    break;

                distance += currentSegment.length;

                i++;
            }

            double distanceToRoute = min;

            // Within 30 m the user is on route: counters reset and the scan start moves to the
            // segment before the one where the loop stopped. With lastNoteIndex 10 and a break at
            // i 3, it becomes 12.
            if (distanceToRoute < 30) {
                retryCount = 0;
                lastNoteIndex = i + lastNoteIndex - 1;
                isCameraMoving = false;
                lastDistance = Double.MAX_VALUE;
            }
            else if (!isCameraMoving && distance >= 800.0) {
                // 800 m were scanned without finding the user; the flag lets the next reading scan
                // further before deciding.
                Log.d("MapsActivity", String.format("distance > 800 i:%d, min:%f", i + lastNoteIndex, min));
                isCameraMoving = true;
            }
            else if (lastLocation.getAccuracy() < 12 && lastLocation.getSpeed() > 0 && (lastNoteIndex > 0 || min > lastDistance)) {
                // solo quando è in movimento si è effettivamente fuori dal percorso
                retryCount++;
                // Only accurate fixes (under 12 m) while moving count, and only past the first
                // segment or when farther than the previous reading; the third consecutive one
                // recalculates from the current step.
                if (retryCount > 2) {
                    retryCount = 0;
                    Log.d("MapsActivity", String.format("Fuori percorso: %d %f", i + lastNoteIndex, min));
                    announceDistance(lastLocation, stepIndex);
                }
            }
            else{
                // A reading that does not count resets the counter and becomes the reference
                // distance for the next one.
                retryCount = 0;
                lastDistance = min;
            }

        }
    }


    /**
     * One guidance step per fix, run from the timer thread. It checks for leaving the route,
     * updates the weak-GPS banner, then tracks either the current note or the current instruction
     * against speed-based distances, and finally warns early about the next instruction.
     */
    private synchronized void updateNavigation() {
        if (lastLocation.getSpeed() == 0) return;
        if (recalculating) return;
        // l is speed in km/h divided by 10: 25 m/s is 90 km/h, so l is 9 and the l * l term adds
        // 81 m.
        double l = lastLocation.getSpeed() * 3600 / 1000 / 10;
        Log.d(TAG, String.format("speed km/h: %.2f", l));

        checkRouteDeviation(lastLocation);

        this.navigationUpdateCount++;
        if (this.tiltEnabled) {
            this.runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    Log.d(TAG, String.format("horizontalAccuracy %f, %f", lastLocation.getAccuracy(), lastLocation.getSpeed() * 3600 / 1000));
                    // Fixes worse than 12 m show the banner with the value, but only from the
                    // twentieth update on.
                    if (lastLocation.getAccuracy() > 12) {
                        long ts = System.currentTimeMillis() / 1000;
                        if (MapsActivity.this.navigationUpdateCount >= 20) {
                            if (MapsActivity.this.gpsLayout.getVisibility() == View.GONE && ts - MapsActivity.this.lastUpdateTime > 60) {
                                MapsActivity.this.lastUpdateTime = ts;
                            }
                            MapsActivity.this.gpsAlertText.setText(MapsActivity.this.getString(R.string.maps_weak_gps_val, lastLocation.getAccuracy()));
                            MapsActivity.this.gpsLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // rolling window of the last five accuracy readings
                        double accuracy;
                        // The first five good readings fill the list. After that, accuracyIndex
                        // runs 6, then wraps to 0, then 1 to 4, then 5 wraps to 0 again, so each
                        // reading replaces the oldest slot; an average above 8 m shows the banner,
                        // otherwise it is hidden. Samples 5, 6, 7, 8 and 9 average 7 and hide it.
                        if (MapsActivity.this.accuracySamples.size() < 5) {
                            MapsActivity.this.accuracyIndex++;
                            MapsActivity.this.accuracySamples.add(Double.valueOf(lastLocation.getAccuracy()));
                            MapsActivity.this.gpsLayout.setVisibility(View.GONE);
                        } else {
                            MapsActivity.this.accuracyIndex++;
                            double total = 0.0;
                            for (Double item : MapsActivity.this.accuracySamples) {
                                total += item;
                            }
                            double average = total / 5.0;
                            if (average > 8.0) {
                                Log.d(TAG, "avg horizontalAccuracy" + lastLocation.getAccuracy());
                                if (MapsActivity.this.navigationUpdateCount >= 20) {
                                    MapsActivity.this.gpsLayout.getVisibility();
                                    MapsActivity.this.gpsLayout.setVisibility(View.VISIBLE);
                                }
                                accuracy = average;
                            } else {
                                MapsActivity.this.gpsLayout.setVisibility(View.GONE);
                                accuracy = average / 2.0;
                            }
                            if (MapsActivity.this.accuracyIndex >= 5) {
                                MapsActivity.this.accuracyIndex = 0;
                            }
                            MapsActivity.this.accuracySamples.set(MapsActivity.this.accuracyIndex, Double.valueOf(lastLocation.getAccuracy()));

                            Log.d(TAG, "accuracy " + accuracy + " avg:" + average);
                        }
                    }
                }
            });

            // s is speed in metres per second; 1.5 * s is the distance covered in 1.5 s.
            double s = lastLocation.getSpeed() * 1;
            if (this.currentNote != null) {
                RouteInstruction note = this.currentNote;
                // NOTE_ADVANCE moves the dictation earlier, adding one more speed-times-factor
                // term per step.
                int advance = PreferencesHelper.getInt("NOTE_ADVANCE", 0);
                // distance at which a note is dictated, growing with speed and the configured advance
                double noteBase = l * l + 10.0;
                // At 25 m/s (l 9) with a level 4 note (factor 3.5) and advance 0, base is 81 + 10
                // = 91 and the threshold 91 + 25 * 3.5 * 1 = 178.5 m.
                double noteThreshold = noteBase + lastLocation.getSpeed() * speedFactors[note.getLevel()] * (advance + 1.0);
                double noteDistance = lastLocation.distanceTo(note.location);
                Log.d(TAG, String.format("distanza dalla nota: %s (%s), %.2f, %.2f, %.2f", note.toString(), note.detailText(), noteDistance, noteThreshold, s));
                // A spoken note stays current until it has been passed, then guidance moves to its
                // next note, its child, or the next step. Levels 0 and 1 stay while getting closer
                // or still within 1.5 s of travel; higher levels stay only while getting closer
                // and still beyond 1.5 s of travel.
                if (note.visited) {
                    Log.d(TAG, String.format("spoken: %s (%s), %.2f, %.2f", note.toString(), note.detailText(), noteDistance, noteThreshold));
                    if (note.getLevel() <= 1) {
                        if (noteDistance <= this.bestDistance || noteDistance <= 1.5 * s) {
                            this.bestDistance = noteDistance;
                            return;
                        } else {
                            this.bestDistance = Double.MAX_VALUE;
                            if (note.next != null) {
                                this.currentNote = note.next;
                                this.currentNote.visited = true;
                                return;
                            } else if (note.child != null) {
                                this.currentNote = note.child;
                                this.currentNote.visited = true;
                                return;
                            } else {
                                goToNextNote();
                                RouteInstruction nextNote = this.currentNote;
                                if (nextNote != null) {
                                    // The next note's threshold uses advance / 2 + 0.5, half the
                                    // first factor at advance 0: 91 + 25 * 3.5 * 0.5 = 134.75 m.
                                    // It is used by the dictation check below.
                                    noteThreshold = noteBase + lastLocation.getSpeed() * speedFactors[nextNote.getLevel()] * (advance / 2.0 + 0.5);
                                    noteDistance = lastLocation.distanceTo(this.currentNote.location);
                                    Log.d(TAG, String.format("distanza dalla nota: %s (%s), %.2f, %.2f", nextNote.toString(), nextNote.detailText(), noteDistance, noteThreshold));
                                }
                            }
                        }
                    } else if (noteDistance <= this.bestDistance && noteDistance >= 1.5 * s) {
                        // At s = 20 m/s this keeps the note while at least 30 m remain and the
                        // distance keeps shrinking.
                        this.bestDistance = noteDistance;
                        return;
                    } else {
                        this.bestDistance = Double.MAX_VALUE;
                        if (note.next != null) {
                            this.currentNote = note.next;
                            this.currentNote.visited = true;
                            return;
                        } else if (note.child != null) {
                            this.currentNote = note.child;
                            this.currentNote.visited = true;
                            return;
                        } else {
                            goToNextNote();
                            RouteInstruction nextNote = this.currentNote;
                            if (nextNote != null) {
                                noteThreshold = noteBase + lastLocation.getSpeed() * speedFactors[nextNote.getLevel()] * (advance / 2.0 + 0.5);
                                noteDistance = lastLocation.distanceTo(this.currentNote.location);
                                Log.d(TAG, String.format("distanza dalla nota: %s (%s), %.2f, %.2f", nextNote.toString(), nextNote.detailText(), noteDistance, noteThreshold));
                            }
                        }
                    }
                }
                // Notes marked removed or verbose are skipped without speaking, each becoming
                // previousNote, until a spoken note or the end.
                RouteInstruction upcomingNote = this.currentNote;
                while (upcomingNote != null && (upcomingNote.removed || upcomingNote.verbose)) {
                    Log.d(TAG, String.format("removed: %b, %s (%s), %.2f, %.2f", upcomingNote.verbose, upcomingNote.toString(), upcomingNote.detailText(), noteDistance, noteThreshold));
                    this.previousNote = upcomingNote;
                    goToNextNote();
                    upcomingNote = this.currentNote;
                    if (upcomingNote != null) {
                        noteThreshold = noteBase + lastLocation.getSpeed() * speedFactors[upcomingNote.getLevel()] * (advance / 2.0 + 0.5);
                        noteDistance = lastLocation.distanceTo(this.currentNote.location);
                        Log.d(TAG, String.format("distanza dalla nota: %s (%s), %.2f, %.2f", upcomingNote.toString(), upcomingNote.detailText(), noteDistance, noteThreshold));
                    }
                }
                if (upcomingNote != null) {

                    // The panel shows the note's distance and text before the dictation check.
                    showRouteProgress((int) noteDistance, buildInstructionText(currentNote, lastLocation.getSpeed() / 3600.0F * 1000.0F), currentNote);

                    // Inside the threshold the note is spoken unless paused, marked visited and
                    // its distance recorded.
                    if (noteDistance < noteThreshold) {

                        Log.d(TAG, String.format("dettatura dalla nota: %s (%s), %.2f, %.2f, s=%.2f", upcomingNote.toString(), upcomingNote.detailText(), noteDistance, noteThreshold, l));

                        if (!this.isMuted) {
                            speakNote(upcomingNote, l);
                        }

                        previousNote = upcomingNote;

                        upcomingNote.visited = true;
                        this.bestDistance = noteDistance;
                        // When the current step is a Instruction2, guidance moves on
                        // immediately after dictation instead of waiting to pass the note.
                        if (currentStep instanceof Instruction2) {
                            this.bestDistance = Double.MAX_VALUE;
                            goToNextNote();
                        }
                    } else if (s <= 2.0d || noteDistance - this.bestDistance <= 0.5 * s) {
                        // Slow driving (2 m/s or less) or a distance that grew by at most half a
                        // second of travel still counts as approaching; at 20 m/s growth up to 10
                        // m is allowed.
                        Log.d(TAG, String.format("distanza dalla nota: %s, %.2f, %.2f", upcomingNote.toString(), noteDistance, noteThreshold));
                        this.bestDistance = noteDistance;
                    } else {
                        // The user is moving away from an unspoken note.
                        Log.d(TAG, String.format("Mi sto allontanando: %s (%s), %.2f, %.2f, s=%.2f", upcomingNote.toString(), upcomingNote.detailText(), noteDistance, noteThreshold, s));

                        // Fixes worse than 35 m keep the note, as in a tunnel.
                        if (lastLocation.getAccuracy() > 35.0) {
                            Log.d(TAG, "GPS scarso, forse galleria " + lastLocation.getAccuracy());
                            this.bestDistance = noteDistance;
                        } else if (upcomingNote.route.locate(lastLocation, 150) != TrackSection.LocationPosition.BEFORE) {
                            // When the note's section no longer places the user before it, with
                            // 150 m tolerance, guidance jumps to the nearest note ahead;
                            // findNearestStepIndex returns routeSteps.size() when none is ahead.
                            Log.d(TAG, String.format("Note After: %s (%s), %.2f, %.2f, s=%.2f", upcomingNote.toString(), upcomingNote.detailText(), noteDistance, noteThreshold, l));
                            int nearestStepIndex = findNearestStepIndex(this.lastLocation);
                            if (nearestStepIndex < this.routeSteps.size()) {
                                this.stepIndex = nearestStepIndex;
                                this.bestDistance = Double.MAX_VALUE;
                            } else {
                                this.bestDistance = noteDistance;
                            }
                        } else {
                            this.bestDistance = noteDistance;
                        }
                    }
                }
            } else if (this.currentInstruction != null) {
                // Instructions are spoken within l * l + 10 + 5 s and forgotten once passed within
                // l * l + 30. At 90 km/h (s 25, l 9) that is 216 m and 111 m.
                double instructionPrimaDismetto = l * l + 10.0 + lastLocation.getSpeed() * 5.0f;
                double instructionDopoDimentico = l * l + 30.0;
                double instructionDistance = lastLocation.distanceTo(this.currentInstruction.location);
                Log.d(TAG, String.format("distanza dall'istruzione: %s, %.2f, %.2f, %.2f", this.currentInstruction.text, instructionDistance, instructionPrimaDismetto, this.bestDistance));
                if (this.currentInstruction.visited) {
                    // After an arrival instruction has been spoken, the next fix announces arrival
                    // and stops navigation on the UI thread.
                    if (this.currentInstruction.type == Instruction2.LOCATION_ARRIVAL) {
                        speak(getString(R.string.maps_destination_reached));

                        MapsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onStopNavigation(null);
                            }
                        });

                        return;
                    } else if (instructionDistance < instructionDopoDimentico) {
                        // A spoken instruction is left once passed within the forget radius or
                        // once the distance starts growing.
                        goToNextNote();
                        this.bestDistance = Double.MAX_VALUE;
                    } else if (instructionDistance > this.bestDistance) {
                        goToNextNote();
                        this.bestDistance = Double.MAX_VALUE;
                    } else {
                        this.bestDistance = instructionDistance;
                    }
                } else if (this.currentInstruction.highlighted) {
                    // Highlighted instructions, FOLLOW and LOCATION_WAYPOINT as marked in
                    // onStartNavigation, are skipped silently.
                    goToNextNote();
                    this.bestDistance = Double.MAX_VALUE;
                } else if (instructionDistance < instructionPrimaDismetto) {
                    // Only the part before "/" is spoken, so "A/B" says "A"; the four turn labels
                    // are replaced by their own phrases.
                    int indexOfbar = this.currentInstruction.text.indexOf("/");
                    String textToTells = this.currentInstruction.text;
                    if (indexOfbar > -1) {
                        textToTells = textToTells.substring(0, indexOfbar);
                    }
                    if (textToTells == null) {
                        textToTells = this.currentInstruction.text;
                    }
                    Log.d(TAG, "nextInstruction " + textToTells + " " + this.currentInstruction.label);
                    if (this.currentInstruction.label != null) {
                        if (this.currentInstruction.label.equals("TURN_LEFT")) {
                            textToTells = getString(R.string.maps_turn_left);
                        } else if (this.currentInstruction.label.equals("TURN_RIGHT")) {
                            textToTells = getString(R.string.maps_turn_right);
                        } else if (this.currentInstruction.label.equals("SHARP_LEFT")) {
                            textToTells = getString(R.string.maps_sharp_left);
                        } else if (this.currentInstruction.label.equals("SHARP_RIGHT")) {
                            textToTells = getString(R.string.maps_sharp_right);
                        }
                    }
                    Log.d(TAG, String.format("dettatura1 istruzione: %s, %.2f, %.2f, %.2f", textToTells, instructionDistance, instructionPrimaDismetto, l));
                    if (!this.isMuted && this.instructionsEnabled) {
                        speak(textToTells);
                    }
                    this.currentInstruction.visited = true;
                    this.bestDistance = instructionDistance;
                } else if (s <= 2.0d || instructionDistance - this.bestDistance <= s * 0.5) {
                    // While approaching, the panel shows the instruction's distance and text.
                    showRouteProgress((int) instructionDistance, this.currentInstruction.text, this.currentInstruction);
                    this.bestDistance = instructionDistance;
                } else {
                    Log.d(TAG, String.format("Mi sto allontanando %s, %.2f, %.2f, s=%.2f, %.2f", this.currentInstruction.text, instructionDistance, instructionPrimaDismetto, s, this.bestDistance));
                    // A speed camera passed without being announced simply moves guidance on.
                    if (this.currentInstruction instanceof AutoveloxItem) {
                        Log.d(TAG, String.format("Autovelox after: %s, %.2f, %.2f, s=%.2f", this.currentInstruction.text, instructionDistance, instructionPrimaDismetto, l));
                        goToNextNote();
                    } else if (this.currentInstruction.route.locate(this.lastLocation, 150) != TrackSection.LocationPosition.BEFORE) {
                        // Other instructions behind the user jump ahead as notes do. Poor fixes
                        // over 35 m only log, and bestDistance is reset afterwards in every case.
                        Log.d(TAG, String.format("Instruction After: %s, %.2f, %.2f, s=%.2f", this.currentInstruction.text, instructionDistance, instructionPrimaDismetto, l));
                        int nearestStepIndex = findNearestStepIndex(this.lastLocation);
                        if (this.lastLocation.getAccuracy() > 35.0) {
                            Log.d(TAG, String.format("GPS scarso, forse galleria %f", lastLocation.getAccuracy()));

                        } else if (nearestStepIndex < this.routeSteps.size()) {
                            this.stepIndex = nearestStepIndex;
                        } else {
                            this.bestDistance = instructionDistance;
                        }

                        this.bestDistance = Double.MAX_VALUE;
                    } else {
                        this.bestDistance = instructionDistance;
                    }
                }
            }
            if (this.nextInstruction != null) {
                double nextInstructionDistance = lastLocation.distanceTo(this.nextInstruction.location);
                // The early warning fires within l * l + 80 + 6 s, 311 m at 90 km/h.
                double nextInstructionPrimaDismetto = l * l + 80.0 + lastLocation.getSpeed() * 6.0f;
                // Highlighted or already announced next instructions are dropped without speaking.
                if (this.nextInstruction.highlighted) {
                    this.nextInstruction = null;
                } else if (this.nextInstruction.dismissed) {
                    this.nextInstruction = null;
                } else if (nextInstructionDistance < nextInstructionPrimaDismetto) {
                    int indexOfbar = this.nextInstruction.text.indexOf("/");
                    String textToTells = this.nextInstruction.text;
                    if (indexOfbar > -1) {
                        textToTells = textToTells.substring(0, indexOfbar);
                    }
                    if (textToTells == null) {
                        textToTells = this.nextInstruction.text;
                    }
                    Log.d(TAG, "nextInstruction " + textToTells);
                    if (this.nextInstruction.label != null) {
                        if (this.nextInstruction.label.equals("TURN_LEFT")) {
                            textToTells = getString(R.string.maps_turn_left);
                        } else if (this.nextInstruction.label.equals("TURN_RIGHT")) {
                            textToTells = getString(R.string.maps_turn_right);
                        } else if (this.nextInstruction.label.equals("SHARP_LEFT")) {
                            textToTells = getString(R.string.maps_sharp_left);
                        } else if (this.nextInstruction.label.equals("SHARP_RIGHT")) {
                            textToTells = getString(R.string.maps_sharp_right);
                        }
                    }
                    Log.d(TAG, String.format("dettatura1 istruzione: %s, %.2f, %.2f, %.2f", textToTells, nextInstructionDistance, nextInstructionPrimaDismetto, l));
                    // The distance is rounded down to tens, 287 m giving 280, and spoken only
                    // above 30 m, as caution, the "in" word, the number, the metres word and the
                    // instruction text.
                    int alertDistance = ((int) Math.floor(nextInstructionDistance / 10.0)) * 10;
                    if (alertDistance > 30) {
                        String info = String.format("%s, %s %d %s %s", VoiceStrings.caution, getString(R.string.tra), alertDistance, getString(R.string.metri), textToTells);

                        if (!this.isMuted && this.instructionsEnabled) {
                            speak(info);
                        }
                    }
                    // Marked dismissed so the same instruction is warned only once.
                    this.nextInstruction.dismissed = true;
                    this.nextInstruction = null;
                }
            }
        }
    }

	/**
	 * Moves past the current note and stops at the next Instruction2 or RouteInstruction in
	 * routeSteps. The note being left is credited first. lastLocation must be non-null once a step
	 * is found, because distances are measured from it.
	 */
	private void goToNextNote() {

		Log.d("MapsActivity", "goToNextNote");

		// Crediting adds the note's level to points and its distance to kms in the preferences.
		if(currentNote != null){
			awardStepCompletion(currentNote);
		}
		double rtiDistance = 0.0;
		currentNote = null;
		currentInstruction = null;
		bestDistance = Double.MAX_VALUE;

		RouteItem rti = null;
		String notyStr = null;

		// stepIndex is increased before it is read, so the -1 set at navigation start takes index 0.
		// The loop ends when a step is chosen or stepIndex reaches routeSteps.size().
		while (currentNote == null && currentInstruction == null && stepIndex < routeSteps.size()) {
			stepIndex++;
			rti = null;
			if (stepIndex >= 0 && stepIndex < routeSteps.size()) {
				rti = routeSteps.get(stepIndex);
			}
			if (rti instanceof Instruction2) {
				currentInstruction = (Instruction2) rti;
				// While an Instruction2 further ahead is already known, its distance and message
				// are shown instead of those of the step just reached.
				if(nextInstruction != null){
					rtiDistance = lastLocation.distanceTo(nextInstruction.location);
					notyStr = nextInstruction.text;
					rti = nextInstruction;
					Log.d("MapsActivity", "nextInstruction " + nextInstruction.text);
				} else {
					rtiDistance = lastLocation.distanceTo(currentInstruction.location);
					notyStr = currentInstruction.text;
					rti = currentInstruction;
					Log.d("MapsActivity", "currentInstruction " + currentInstruction.text);
				}
				Log.d("MapsActivity", "currentInstruction " + currentInstruction.text);
			} else if (rti instanceof RouteInstruction) {
				currentNote = (RouteInstruction) rti;
				// Notes without a link that are verbose or removed are never shown. They are still
				// credited, and the loop moves on to the next step.
				if (currentNote.link == null) {
					// skip unlinked notes that are verbose or removed
					if (currentNote.verbose || currentNote.removed) {
						if(currentNote.verbose) {
							Log.d("MapsActivity",
								String.format("removed for instruction: %s (%s)", currentNote.toString(), currentNote.detailText()));
						}else{
							Log.d("MapsActivity",
								String.format("removed: %s (%s)", currentNote.toString(), currentNote.detailText()));
						}
						awardStepCompletion(currentNote);
						currentNote = null;
						continue;
					}
				}
				rtiDistance = lastLocation.distanceTo(currentNote.location);
				// speed converted from m/s to km/h
				notyStr = buildInstructionText(currentNote, lastLocation.getSpeed() * 3600.0F / 1000.0F);
				rti = currentNote;
			}
		}

		// Progress appears only when a text was produced; buildInstructionText can return null.
		// User stats are saved whenever the new stepIndex is a multiple of 7, such as 0, 7 or 14.
		if (rtiDistance != -1 && notyStr != null) {
			showRouteProgress((int) rtiDistance, notyStr, rti);

			// periodically sync the user's stats
			if(stepIndex % 7 == 0){
				saveUserStats();
			}
		}

		// currentStep becomes the step after the chosen one, or null at the end of the list or
		// when nothing was chosen.
		if (stepIndex < routeSteps.size() - 1 && (currentNote != null || currentInstruction != null)) {
			currentStep = routeSteps.get(stepIndex + 1);
		} else {
			currentStep = null;
		}

		// nextInstruction is recomputed each time, so a warning already dismissed cannot come
		// back.
		nextInstruction = null;
		Object nextItem;
		// Looks ahead for the first Instruction2 after stepIndex. It stays null if there is none.
		for (int i = stepIndex + 1; i < routeSteps.size(); i++) {
			nextItem = routeSteps.get(i);
			if (nextItem instanceof Instruction2) {
				nextInstruction = (Instruction2) nextItem;
				break;
			}
		}
	}

	/**
	 * Jumps to the first note ahead of the user. Scanning from stepIndex + 1 and skipping
	 * instructions, it stops at the first note whose section still places the user before it, with
	 * 150 m tolerance. That note becomes currentNote and currentStep and nextInstruction are set
	 * as goToNextNote does; every note passed is credited. Callers set stepIndex themselves.
	 */
	private int findNearestStepIndex(Location fromLocation) {
		Object item = null;
		if(currentNote != null){
			awardStepCompletion(currentNote);
		}
		int idx = stepIndex + 1;
		while (idx < routeSteps.size()) {
			item = null;
			if (idx < routeSteps.size()) {
				item = routeSteps.get(idx);
			}
			if (item instanceof Instruction2) {
				Log.d("MapsActivity", "skip " + ((Instruction2) item).text);
				idx++;
				continue;
			}
			// Every item that is not an Instruction2 must be a RouteInstruction, or this cast
			// throws.
			currentNote = (RouteInstruction) item;
			if (currentNote.route.locate(fromLocation, 150) == TrackSection.LocationPosition.BEFORE) {
				Log.d("MapsActivity", String.format("went ahead to %s (%s)", currentNote.toString(), currentNote.detailText()));
				if (idx < routeSteps.size() - 1) {
					currentStep = routeSteps.get(idx + 1);
				} else {
					currentStep = null;
				}
				nextInstruction = null;
				Object nextItem;
				for (int i = idx + 1; i < routeSteps.size(); i++) {
					nextItem = routeSteps.get(i);
					if (nextItem instanceof Instruction2) {
						nextInstruction = (Instruction2) nextItem;
						break;
					}
				}
				return idx;
			}
			idx++;
			Log.d("MapsActivity", String.format("skip %s (%s)", currentNote.toString(), currentNote.detailText()));
			awardStepCompletion(currentNote);

		}
		// Returning routeSteps.size() means no note lies ahead; currentNote is then left at the
		// last note examined.
		return idx;
	}

	/**
	 * Same larger-wins merge as in onCreate, but the user is always queued for saving, and the
	 * save can finish later while offline.
	 */
	public void saveUserStats(){
		if(currentUser == null)
			return;
	
		int points = PreferencesHelper.getInt("USER_POINTS", 0);
		int kms = PreferencesHelper.getInt("USER_KMS", 0);

		if(currentUser.getInt("points") < points){
			currentUser.put("points", new Integer(points));
		}else{
			PreferencesHelper.putInt("USER_POINTS", currentUser.getInt("points"));
		}

		if(currentUser.getInt("kms") < kms){
			currentUser.put("kms", new Integer(kms));
		}else{
			PreferencesHelper.putInt("USER_KMS", currentUser.getInt("kms"));
		}

		try {
			currentUser.saveEventually();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Adds the note's level to points and its distance to kms, stored as int, so 1000 plus 350.6
	 * stores 1350; the profile shows kms divided by 1000.
	 */
	public void awardStepCompletion(RouteInstruction instruction){
		int points = PreferencesHelper.getInt("USER_POINTS", 0);
		double kms = PreferencesHelper.getInt("USER_KMS", 0);
		kms += instruction.getDistance();
		PreferencesHelper.putInt("USER_POINTS", points + instruction.getLevel());
		PreferencesHelper.putInt("USER_KMS", (int)kms);
	}

	/**
	 * Voice input for the origin. Listening runs in the background with the device locale tag;
	 * onReady shows the mic overlay, and a non-empty result fills the origin field.
	 */
	public void onListenAddress0(final View v) {
		if (isNavigationStarting) {
			Log.d("MapsActivity", "navigation is starting");
			return;
		}

		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				if (voiceRecognizer != null) {
					voiceRecognizer.listen(localeTag, 0.2f, new SpeechCallback() {
						@Override
						public void onResult(final String data, float avgDb, int status) {
							alertView.post(new Runnable() {
								@Override
								public void run() {
									alertView.setVisibility(View.GONE);
									if (data != null && data.length() > 0) {
										originField.setEnabled(true);
										originField.setText(data);
									}
								}
							});
						}

						@Override
						public void onReady() {
							alertView.post(new Runnable() {
								@Override
								public void run() {
									alertView.setVisibility(View.VISIBLE);
								}
							});
						}
					});
				} else
					showAlert(getString(R.string.warning), getString(R.string.maps_no_asr));
			}
		});
	}

	/**
	 * The mic button has two roles. Tagged SUBMIT, it routes through long-press waypoints or
	 * through coordinates typed in the destination; otherwise it starts voice input for the
	 * destination.
	 */
	public void onListenAddress(final View v) {
		
		if (isNavigationStarting) {
			Log.d("MapsActivity", "navigation is starting");
			return;
		}

		//start navigation flag
		if("SUBMIT".equals(micButton.getTag())){
			if(waypoints != null && waypoints.size() > 0){
				requestRoute(3, false);
				return;
			}

			String coordinate = destinationField.getText().toString();

			int i = 0;

			// The text counts as coordinates only if every character is a digit, a space, a comma,
			// a semicolon, a minus sign, a period, or one of n, N, s, S, e, E, w, W. Empty text also
			// passes, and the parse below then throws.
			for(i = 0; i < coordinate.length(); i++) {
				char cl = coordinate.charAt(i);
				
				if(cl >= '0' && cl <= '9')
					continue;
				
				if(cl == ' ' || cl == ',' || cl == ';' || cl == '-' || cl == 'w' || cl == 'W' || cl == 'n' || cl == 'N' || cl == 's' || cl == 'S' || cl == 'e' || cl == 'E' || cl == '.')
					continue;
				
				break;
			}

			if(i == coordinate.length()) {
				HashMap<String, String> dimensions = new HashMap<String, String>();
	    		dimensions.put("criteria", coordinate);
				Analytics.sendEvent("event_submit_coordinate", dimensions);

				try {
					// Entries are separated by ";"; the last is the destination and the others are
					// waypoints. Within an entry spaces become commas and the first two pieces are
					// latitude and longitude, so "45.1 9.2" works while "45.1, 9.2" yields an
					// empty longitude and the coordinate alert.
					String arr[]  = coordinate.split(";");
					String last = arr[arr.length - 1];
					String coords = last.replace(" ", ",");
					String [] spt = coords.split(",");
					String s1 = spt[0];
					String s2 = spt[1];
					double latitude = parseCoordinate(s1);
					double longitude = parseCoordinate(s2);

					// Clearing every marker makes the request start from GPS: "A;B" runs from the
					// current location via A to B, while "A;B;C" runs from A via B to C without
					// the current location.
					clearRouteOverlays(true);

					if(finishMarker != null){
						finishMarker.remove();
					}

					finishMarker = mapboxMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
									.title("Arrivo")
									.icon(iconFactory.fromResource(R.drawable.finish_flag))
									.snippet(last));

					// every entry before the last one is a waypoint
					if(arr.length > 1){
						waypoints = new ArrayList<LatLng>();
						for(int w = 0; w < arr.length - 1; w++){
							coords = arr[w].replace(" ", ",");
							spt = coords.split(",");
							s1 = spt[0];
							s2 = spt[1];
							latitude = parseCoordinate(s1);
							longitude = parseCoordinate(s2);

							waypoints.add(new LatLng(latitude, longitude));
						}
					} else waypoints = null;

				} catch (Throwable e) {
					e.printStackTrace();
					showAlert(getString(R.string.warning), getString(R.string.maps_wrong_coordinate));
					return;
				}

				requestRoute(3, false);
				return;
			}
			// Non-coordinate text with the submit tag does nothing here; those routes come from
			// picking a suggestion.
			return;
		}

		// Spoken destinations fill the destination field.
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				if (voiceRecognizer != null) {
					Analytics.sendEvent("event_recognize_speech_destination", null);
					voiceRecognizer.listen(localeTag, 0.2f, new SpeechCallback() {
						@Override
						public void onResult(final String data, float avgDb, int status) {
							alertView.post(new Runnable() {
								@Override
								public void run() {
									alertView.setVisibility(View.GONE);
									if (data != null && data.length() > 0) {
										destinationField.setText(data);
									}
								}
							});
						}

						@Override
						public void onReady() {
							alertView.post(new Runnable() {
								@Override
								public void run() {
									alertView.setVisibility(View.VISIBLE);
								}
							});
						}
					});
				} else
					showAlert(getString(R.string.warning), getString(R.string.maps_no_asr));
			}
		});
	}

	/**
	 * Stored index 0 becomes level code 2 at the next navigation start.
	 */
	public void onBaseSelected(Dialog d){
		PreferencesHelper.putInt("LEVEL", 0);

		//track
		HashMap<String, String> dimensions = new HashMap<String, String>();
    	dimensions.put("level", "base");
		Analytics.sendEvent("event_level_selected", dimensions);


		levelNumberText.setText(getResources().getString(R.string.level_base));
		levelNameText.setText(labels[0]);
		d.dismiss();
	}

	/**
	 * This level needs a logged-in user; without one a dialog offers the login screen and nothing
	 * is stored. Index 1 becomes level code 3 and shows as "2".
	 */
	public void onAvanzatoSelected(Dialog d){
		if(ParseUser.getCurrentUser() == null){
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			builder.setTitle(getString(R.string.title_login_required))
				.setMessage(R.string.message_login_required)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onAccountSelected(null);
				}})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			return;
		}
	
		PreferencesHelper.putInt("LEVEL", 1);
		//track
		HashMap<String, String> dimensions = new HashMap<String, String>();
    	dimensions.put("level", "advanced");
		Analytics.sendEvent("event_level_selected", dimensions);

		levelNumberText.setText(String.valueOf(2));
		levelNameText.setText(labels[1]);
		d.dismiss();
	}

	/**
	 * Index 2 becomes level code 8, which enables note editing and per-level icons.
	 */
	public void onExpertSelected(Dialog d){
		PreferencesHelper.putInt("LEVEL", 2);
		//track
		HashMap<String, String> dimensions = new HashMap<String, String>();
    	dimensions.put("level", "expert");
		Analytics.sendEvent("event_level_selected", dimensions);

		levelNumberText.setText(getResources().getString(R.string.level_expert));
		levelNameText.setText(labels[2]);
		d.dismiss();
	}

	/**
	 * Shows the level picker; each button stores the level, updates the labels and closes the
	 * dialog.
	 */
	public void onCurrentLevel(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setContentView(R.layout.dialog_selectlevel);

		dialog.show();

		dialog.findViewById(R.id.setBase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBaseSelected(dialog);
			}
		});

		dialog.findViewById(R.id.setAvanzato).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAvanzatoSelected(dialog);
			}
		});

		dialog.findViewById(R.id.setExpert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onExpertSelected(dialog);
			}
		});
	}

	/**
	 * Toggles the saved-address list for the destination: pressing again while it shows for the
	 * destination (tag "1") hides it. The list is moved up 12 dp and a chosen address goes through
	 * addMarker to request routes.
	 */
	public void onMenuClicked(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (isNavigationStarting) {
			Log.d("MapsActivity", "navigation is starting");
			return;
		}

		Analytics.sendEvent("event_menu_address_destination", null);
		if ("1".equals(addressListView.getTag()) && addressListView.getVisibility() == View.VISIBLE) {
			addressListView.setVisibility(View.GONE);
			return;
		}

		addressListView.setTag("1");

		AddressListAdapter addressListAdapter = new AddressListAdapter(this, 2);
		addressListAdapter.setOnAddressClickListener(new OnAddressClickListener() {
			@Override
			public void onAddressClick(Address adres, int position) {
				// A latitude of -1 marks the entry for adding a new address. It opens
				// AddressActivity with request code 255 instead of choosing a place.
				if (adres.getLatitude() == -1) {
					resetSearchUi();
					startActivityForResult(new Intent(MapsActivity.this, AddressActivity.class), 255);
					return;
				}
				
				micButton.setImageDrawable(getResources().getDrawable(R.drawable.microfono));

				destinationField.setEnabled(false);

				destinationField.setText(adres.getName());
				addressListView.setVisibility(View.GONE);

				clearRouteOverlays(false);

				LatLng latLng = new LatLng(adres.getLatitude(), adres.getLongitude());
				addMarker(latLng, adres.getName());

				destinationField.setEnabled(true);
			}
		});

		float dip = 12f;
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) addressListView.getLayoutParams());
		layoutParams.topMargin = -px;
		addressListView.setLayoutParams(layoutParams);
		addressListView.setAdapter(addressListAdapter);
		addressListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Same list for the origin (tag "0"), moved up 55 dp. A choice replaces the start marker and
	 * zooms to it at 17 without requesting a route.
	 */
	public void onMenu0Clicked(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (isNavigationStarting) {
			Log.d("MapsActivity", "navigation is starting");
			return;
		}

		Analytics.sendEvent("event_menu_address_start", null);
		if ("0".equals(addressListView.getTag()) && addressListView.getVisibility() == View.VISIBLE) {
			addressListView.setVisibility(View.GONE);
			return;
		}

		addressListView.setTag("0");

		AddressListAdapter addressListAdapter = new AddressListAdapter(this, 2);
		addressListAdapter.setOnAddressClickListener(new OnAddressClickListener() {
			@Override
			public void onAddressClick(Address adres, int position) {
				//nuovo indirizzo
				if (adres.getLatitude() == -1) {
					resetSearchUi();
					startActivityForResult(new Intent(
							MapsActivity.this, AddressActivity.class), 255);
					return;
				}

				originField.setEnabled(false);
				originField.setText(adres.getName());

				LatLng latLng = new LatLng(adres.getLatitude(), adres.getLongitude());
				if (startMarker != null) startMarker.remove();
				startMarker = mapboxMap.addMarker(new MarkerOptions().position(latLng)
						.title("Partenza")
						.icon(iconFactory.fromResource(R.drawable.start)));
				mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0));		
				cameraLocked = true;
				if(locationComponent != null)
					locationComponent.setCameraMode(CameraMode.NONE);
				
				resetSearchUi();
				originField.setEnabled(true);
			}
		});
		
		float dip = 55f;
		Resources r = getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip,
				r.getDisplayMetrics());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(RelativeLayout.LayoutParams)addressListView.getLayoutParams());

		layoutParams.topMargin = -px;
		addressListView.setLayoutParams(layoutParams);
		addressListView.setAdapter(addressListAdapter);
		addressListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Makes the route the active one, shows its pre-navigation buttons (or the save-home panel in
	 * homeSaveMode) and refreshes address, distance and arrival time with an empty instruction.
	 */
	private void showNavigationPanels(Route route){
		activeRoute = route;
		remainingMeters = activeRoute.distanceMeters;
		bottomPanel.setVisibility(View.VISIBLE);

		//show the pre-navigation controls
		findViewById(R.id.duringNavigationPanel).setVisibility(View.GONE);
		findViewById(R.id.containerPreNavBottons).setVisibility(View.VISIBLE);
		findViewById(R.id.toggleDuringButton).setVisibility(View.GONE);

		if (homeSaveMode){
			findViewById(R.id.selectNavigationPanel).setVisibility(View.GONE);
			findViewById(R.id.saveHomePanel).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.selectNavigationPanel).setVisibility(View.VISIBLE);
			findViewById(R.id.saveHomePanel).setVisibility(View.GONE);
		}
		showRouteProgress(0, null, null);
	}

	public void onReposition(View v){
		Analytics.sendEvent("event_move_current_pos", null);
		recenterCamera();
	}

	/**
	 * Unlocks the camera, moves it to the last fix at zoom 17 with its bearing and a 60-degree
	 * tilt while navigating, and resumes GPS tracking; without a fix only the lock is cleared.
	 */
	private void recenterCamera(){
		cameraLocked = false;
		Location location = getLastKnownLocation();
		if (location == null) {
			return;
		}
		LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
		CameraPosition position = new CameraPosition.Builder().bearing(location.getBearing()).target(target)
				.zoom(17.0).tilt(tiltEnabled ? 60 : 0).build();
		mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
		if(locationComponent != null)
			locationComponent.setCameraMode(CameraMode.TRACKING_GPS);
	}

    /**
     * Has four outcomes: ignored while notes are being built; pause when navigating and not
     * recalculating; resume when paused and not recalculating; otherwise a full start, which
     * recalculation also reaches because recalculating is true.
     */
    public void onStartNavigation(View view) {
        homeSaveMode = false;
        if (isNavigationStarting) {
            Log.d("MapsActivity", "navigation is starting");
        } else if (tiltEnabled && !recalculating) {
            Log.d("MapsActivity", "onStartNavigation Stop");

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

            // Set before any work so route and address handlers stay idle until markers are
            // placed.
            isNavigationStarting = true;

            // Default index 1 gives level code 3.
            currentLevel = mapIndexToCode(PreferencesHelper.getInt("LEVEL", 1));
            instructionsEnabled = PreferencesHelper.getBoolean("FLAG_INSTRUCTIONS", true);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("level", "" + currentLevel);
            params.put("instructions", "" + (instructionsEnabled ? 1 : 0));
            params.put("length", "" + activeRoute.distanceMeters);
            params.put("time", "" + activeRoute.durationSeconds);

            Analytics.sendEvent("event_start_navigation", params);

            lastPointTime = new Date();

            // A new Route record with a random id groups the Points uploaded during this drive.
            currentRoute = ParseObject.create("Route");
            UUID routeUUID = UUID.randomUUID();
            currentRoute.put("routeId", routeUUID.toString());
            // The Route record's start point is the first of the route's events when it already
            // has some, taken before events is replaced by the note maker's split points.
            // saveEventually queues the save, so it can complete later when offline.
            if (activeRoute.events != null && activeRoute.events.size() > 0) {
                currentRoute.put("start", new ParseGeoPoint(activeRoute.events.get(0).start.getLatitude(), activeRoute.events.get(0).start.getLongitude()));
            }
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

            // The waiting panel shows the note-building message while the background work runs.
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

            // The active route goes back to colour 0 and all other alternatives are removed;
            // polylineData is emptied, so later clicks on the active line find nothing.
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

            // Builds notes, speed cameras and instructions into routeSteps off the UI thread, then
            // places markers and starts guidance on the UI thread.
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    Log.d("MapsActivity", "start: " + start);

                    ItemList<RouteSegment> segments = new ItemList<RouteSegment>();

                    // One segment per pair of consecutive route points, so n points give n - 1
                    // segments.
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
                    // If note building throws, the loading UI is torn down, the user is alerted,
                    // the error is reported and nothing after this point runs for this start.
                    try {
                        activeRoute.alerts = ntm.buildNotes(segments);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        loadingIndicator.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingIndicator.hide();
                                calculatingText.setText("");
                                calculatingPanel.setVisibility(View.GONE);
                                isNavigationStarting = false;
                            }
                        });

                        showAlert(getString(R.string.warning), getString(R.string.maps_no_route));

                        MainApplication.reportError(ex, false);
                        return;
                    }

                    long notesTime = System.currentTimeMillis();
                    Log.d("MapsActivity", "notes: " + (notesTime - segmentsTime));

                    // The note maker's split points replace events and become the segments
                    // checkRouteDeviation scans.
                    activeRoute.events = ntm.splitPoints;

                    routeSteps = new ItemList<RouteItem>();
                    // Speed cameras are inserted between consecutive notes a and b: those the
                    // database finds within the bounds of a's and b's positions, kept only when
                    // a's section contains them. Without a database, with the flag off or with no
                    // notes, the notes are copied as they are.
                    boolean autoveloxEnabled = PreferencesHelper.getBoolean("FLAG_AUTOVELOX", true);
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

                    // Each instruction is placed by the first note section at or after appendIndex
                    // that holds it: inside (5 m tolerance) goes after that note, before goes in
                    // front of it with the next section. appendIndex keeps instructions in order.
                    // Instructions after the last placed one are appended at the end, while
                    // unplaced ones before it are left out.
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

                                // Speed cameras and steps without a section are not used to place
                                // instructions.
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

                            if (j == routeSteps.count()) {
                                Log.d("MapsActivity", "instruction saltata: " + instr.text);
                            }
                        }
                    }

                    long sortTime = System.currentTimeMillis();
                    Log.d("MapsActivity", "ordering: " + (sortTime - notesAutoveloxTime));

                    // With steps I0 to I4 and only I1 and I3 placed, I4 is appended here and I0
                    // and I2 are not in routeSteps.
                    for (int i = startSortIndex + 1; i < len; i++) {
                        Instruction2 instr = activeRoute.steps.get(i);
                        if (instr != null) routeSteps.add(instr);
                    }

                    long remainingTime = System.currentTimeMillis();
                    Log.d("MapsActivity", "remaining instructions: " + (remainingTime - sortTime));

                    // primo step scelto
                    if (nextInstruction == null) {
                        // When no next instruction is set yet, it becomes the first instruction in
                        // the list that is not a speed camera.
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

                        if (item instanceof AutoveloxItem) {
                            continue;
                        }

                        // This pass uses currentInstruction, currentNote and nextInstruction as
                        // scratch for the last instruction, the last note and the following
                        // instruction; goToNextNote resets them before guidance begins.
                        if (item instanceof Instruction2) {
                            currentInstruction = (Instruction2) item;

                            // Except at level code 3, FOLLOW and LOCATION_WAYPOINT instructions
                            // are highlighted, which makes guidance skip them silently.
                            if (currentLevel != 3 && instructionsEnabled) {
                                if (currentInstruction.label.equals("FOLLOW") || currentInstruction.label.equals("LOCATION_WAYPOINT")) {
                                    currentInstruction.highlighted = true;
                                }
                            }

                            // At a roundabout, a preceding note with direction 1 (right arrows in
                            // showRouteProgress) is silenced, along with the left notes right
                            // after and one right note after those, so the roundabout instruction
                            // is not repeated as curves.
                            if (currentInstruction.type == Instruction2.ROUNDABOUT && instructionsEnabled) {
                                if (currentNote != null && currentNote.getDirection() == 1) {
                                    currentNote.verbose = true;

                                    RouteItem nextItem;
                                    if (i + 1 < routeSteps.size()) {
                                        nextItem = routeSteps.itemAt(i + 1);
                                    } else {
                                        nextItem = null;
                                    }

                                    if (nextItem != null && nextItem instanceof RouteInstruction) {
                                        RouteInstruction nextNote = (RouteInstruction) nextItem;
                                        if (nextNote != null) {
                                            if (nextNote.getDirection() == -1) {
                                                nextNote.verbose = true;
                                            }

                                            RouteItem laterItem;
                                            if (i + 2 < routeSteps.size()) {
                                                laterItem = routeSteps.itemAt(i + 2);
                                            } else {
                                                laterItem = null;
                                            }

                                            // marks the following straight notes after the roundabout exit
                                            int index = i + 2;
                                            while (laterItem != null && laterItem instanceof RouteInstruction) {
                                                RouteInstruction laterNote = (RouteInstruction) laterItem;
                                                if (laterNote.getDirection() == -1) {
                                                    laterNote.verbose = true;
                                                    index++;
                                                    if (index < routeSteps.size()) {
                                                        laterItem = routeSteps.itemAt(index);
                                                    } else {
                                                        laterItem = null;
                                                    }
                                                    continue;
                                                }
                                                break;
                                            }

                                            if (laterItem instanceof RouteInstruction) {
                                                RouteInstruction followingNote = (RouteInstruction) laterItem;
                                                if (followingNote.getDirection() == 1) {
                                                    followingNote.verbose = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The following instruction here may also be a speed camera, since
                            // only the first loop excludes them.
                            nextInstruction = null;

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
                            currentNote = (RouteInstruction) item;

                            // A note within 25 m of the current or next non-highlighted
                            // instruction, 45 m after a roundabout, is silenced and detached from
                            // its next note, so a curve 20 m from a turn is not spoken twice.
                            double threshold = 25;
                            if (currentInstruction != null && currentInstruction.type == Instruction2.ROUNDABOUT) {
                                threshold = 45;
                            }

                            if (instructionsEnabled && followingEnabled) {
                                if (!currentNote.visited && !currentNote.verbose
                                        && ((currentInstruction != null && !currentInstruction.highlighted && currentInstruction.location.distanceTo(currentNote.location) < threshold)
                                        || (nextInstruction != null && !nextInstruction.highlighted && nextInstruction.location.distanceTo(currentNote.location) < threshold))) {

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

                    // Markers are placed on the UI thread, then guidance state is reset and the
                    // first step is chosen.
                    loadingIndicator.post(new Runnable() {
                        @Override
                        public void run() {
                            markerData = new Hashtable<>();

                            // Removed items and verbose notes get no marker. Notes with a link use
                            // continueIcon and the link name. A note's child gets a second marker
                            // in preference to its next note.
                            for (RouteItem item : routeSteps) {
                                if (item.removed) {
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

                                    if (noteIcon == null) {
                                        alertIconView.setVisibility(View.GONE);
                                    } else {
                                        alertIconView.setImageBitmap(noteIcon.getBitmap());
                                        alertIconView.setVisibility(View.VISIBLE);
                                    }
                                } else if (item instanceof AutoveloxItem) {
                                    Icon speedCamIcon = getSpeedCamIcon((AutoveloxItem) item);
                                    Marker marker = mapboxMap.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .title(item.toString())
                                            .icon(speedCamIcon));

                                    markerData.put(marker, item);
                                }
                            }

                            // Guidance needs a position; without any fix the start is abandoned
                            // with the GPS alert and isNavigationStarting is cleared.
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

                            // A fresh start speaks the start phrase and refreshes points and kms
                            // from the server, overwriting the local values; a recalculation only
                            // clears the flag.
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

                            // Guidance state is reset and stepIndex set to -1 so goToNextNote
                            // lands on index 0.
                            kmsText.setText(getString(R.string.maps_pause));
                            tiltEnabled = true;
                            recalculating = false;
                            retryCount = 0;
                            isCameraMoving = false;
                            navigationUpdateCount = 0;
                            lastNoteIndex = 0;
                            bestDistance = Double.MAX_VALUE;
                            stepIndex = -1;

                            goToNextNote();

                            loadingIndicator.hide();
                            calculatingText.setText("");
                            calculatingPanel.setVisibility(View.GONE);
                            duringNavigationPanel.setVisibility(View.VISIBLE);
                            helpButton.setVisibility(View.GONE);
                            stopButton.setVisibility(View.VISIBLE);
                            bottomLayout.setVisibility(View.GONE);

                            // Recentres the camera on the user and turns GPS tracking back on.
                            onReposition(null);

                            isNavigationStarting = false;

                            // A route from GraphhopperRouteAdapter gets a TomTomRouteService
                            // refresh 10 s later.
                            if (currentRouteService instanceof GraphhopperRouteAdapter) {
                                scheduleRecalculation(stepIndex);
                            }
                        }
                    });

                }
            });
        }
    }

    // === Instruction formatting (context-sensitive voice/instruction text) ===
    private String buildInstructionText(com.beldarel.andreuccicodrive.guidance.RouteInstruction instr, double distance) {
        // Returns the text for a note at the current level, or null when the note should stay
        // silent. currentLevel is read again from preferences on every call; the second argument
        // is the value callers pass, forwarded to the note formatting.
        String text = "";
        currentLevel = mapIndexToCode(PreferencesHelper.getInt("LEVEL", 0));
        int level;
        // A note with a verified link uses the link's label and level.
        if (instr.link != null) {
            text = instr.link.getLabel(currentLevel, distance);
            level = instr.link.level;
        } else {
            text = instr.formatByMode(currentLevel, distance);
            level = instr.getLevel();
        }

        // Linked notes lose child and next, so they are spoken alone.
        if (instr.link != null) {
            instr.child = null;
            instr.next = null;
        }

        // Decide caution prefix based on level weighting
        switch (currentLevel) {
            // Code 0 stays silent (null) for notes of level 4 or more whose child and next are at
            // least 3, unless the previous note was level 10 and this note or its child or next is
            // level 3.
            case 0:
                if (level >= 4 &&
                    (instr.child == null || instr.child.getLevel() >= 3) &&
                    (instr.next == null || instr.next.getLevel() >= 3) &&
                    (previousNote == null ||
                        !((previousNote.getLevel() == 10 && level == 3) ||
                          (previousNote.getLevel() == 10 && instr.child != null && instr.child.getLevel() == 3) ||
                          (previousNote.getLevel() == 10 && instr.next != null && instr.next.getLevel() == 3)))) {
                    break;
                }
                return text;
            // Codes 1 to 3 use the text as it is.
            case 1: case 2: case 3: return text;
            // Codes 4 and 5 prefix caution after a sharp drop: previous level under 6 and more
            // than 1 lower, previous 6 to 9 and more than 2 lower, or previous 10 with this level
            // 3 or less.
            case 4: case 5:
                if (previousNote != null &&
                    (((previousNote.getLevel() < 6) && (previousNote.getLevel() - level > 1)) ||
                     ((previousNote.getLevel() > 5 && previousNote.getLevel() < 10) && (previousNote.getLevel() - level > 2)) ||
                     (previousNote.getLevel() == 10 && level <= 3))) {
                    text = VoiceStrings.caution + " " + text;
                }
                return text;
            // Code 7 keeps linked texts containing T, 1 or 2 and levels under 4; otherwise it
            // speaks a child or next note below 4 instead, or returns null.
            case 7:
                if ((instr.link != null && (text.contains("T") || text.contains("1") || text.contains("2"))) || level < 4) {
                    return text;
                }
                if (instr.child != null && instr.child.getLevel() < 4) {
                    return instr.child.formatByMode(currentLevel, distance);
                } else if (instr.next != null && instr.next.getLevel() < 4) {
                    return instr.next.formatByMode(currentLevel, distance);
                }
                break;
            // Code 8 prefixes "Frena " when a previous note above 3 is followed by one below 3 and
            // the value exceeds 30. Otherwise it adds caution after a drop, as in codes 4 and 5,
            // but only for levels of 3 or less: previous 3 then 1 gives caution.
            case 8:
                if (previousNote != null && level < 3 && previousNote.getLevel() > 3 && distance > 30d) {
                    return "Frena " + text;
                } else if (previousNote != null && level <= 3 &&
                        (((previousNote.getLevel() < 6) && (previousNote.getLevel() - level > 1)) ||
                         ((previousNote.getLevel() > 5 && previousNote.getLevel() < 10) && (previousNote.getLevel() - level > 2)) ||
                         (previousNote.getLevel() == 10 && level < 3))) {
                    text = VoiceStrings.caution + " " + text;
                }
                return text;
            default: break;
        }
        return null;
    }

    // === Stop navigation confirmation ===
    public void onStopNavigationConfirmation(View clickedView) {
        // Asks before stopping; only the yes button calls onStopNavigation. Ignored while notes
        // are being built.
        if (isNavigationStarting) { Log.d("MapsActivity", "navigation is starting"); return; }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_confirmation_stop);
        dialog.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() { public void onClick(View v){ dialog.dismiss(); }});
        dialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){ dialog.dismiss(); onStopNavigation(null);} });
        dialog.show();
    }

    /**
     * Ends guidance: saves stats and pending points, resets the fields and buttons, removes every
     * route overlay and marker and clears activeRoute. The fields become editable again 300 ms
     * later.
     */
    public void onStopNavigation(View v) {
        Log.d("MapsActivity", "onStopNavigation");
        if (isNavigationStarting) { Log.d("MapsActivity", "navigation is starting"); return; }
        Analytics.sendEvent("event_cancel_navigation", null);
        saveUserStats();
        tiltEnabled = false;
        isMuted = false;
        TextView buttonPause = ((TextView) MapsActivity.this.findViewById(R.id.buttonPause));
        buttonPause.setText(R.string.maps_pause);
        if (this.pendingParseObjects.size() > 0) {
            com.parse.ParseObject.saveAllInBackground(this.pendingParseObjects, new com.parse.SaveCallback() {
                public void done(com.parse.ParseException e) {
                    if (e == null) pendingParseObjects.clear(); else e.printStackTrace();
                }
            });
        }
        destinationField.setEnabled(false);
        destinationField.setText("");
        originField.setEnabled(false);
        originField.setText(getString(R.string.maps_currentposition));
        micButton.setImageDrawable(getResources().getDrawable(R.drawable.microfono));

        if (activeRoute != null && activeRoute.polyline != null) {
            activeRoute.polyline.remove();
        }
        clearRouteOverlays(true);
        activeRoute = null;
        tiltEnabled = false;

        bottomPanel.setVisibility(View.GONE);
        duringNavigationPanel.setVisibility(View.GONE);
        helpButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
        addressPanel.setVisibility(View.VISIBLE);
        routePanel.setVisibility(View.VISIBLE);
        originField.postDelayed(new Runnable(){ public void run(){ originField.setEnabled(true); destinationField.setEnabled(true);} },300);
    }

    /**
     * Updates the bottom panel on the UI thread; nothing shows without an active route. The route
     * name or finish coordinates label the destination, and the arrow follows the instruction
     * label or the note's direction and level.
     */
    public void showRouteProgress(final int stepDistance, final String speakedText, final Object obj) {
        this.instructionText.post(new Runnable() {
            public void run() {
                if (activeRoute == null) return;
                if (activeRoute.name == null || activeRoute.name.equals("")) {
                    if (finishMarker != null) {
                        String postos = String.format(Locale.US, "%.5f, %.5f", finishMarker.getPosition().getLatitude(), finishMarker.getPosition().getLongitude());
                        addressLabel.setText(postos);
                    } else
                        addressLabel.setText(getString(R.string.maps_destination));
                } else
                    addressLabel.setText(activeRoute.name);

                if (activeRoute.steps != null) {
                    remainingMeters = 0;
                    // This sums the lengths of the steps from index retryCount to the end, so
                    // remainingMeters ends up as the remaining distance in metres. For example,
                    // lengths 500, 300 and 200 with retryCount 1 give 500.
                    for (int i = MapsActivity.this.retryCount; i < activeRoute.steps.size(); i++) {
                        remainingMeters += activeRoute.steps.get(i).length;
                    }
                }

                // Arrival uses the whole route's average speed: 60000 m in 3600 s is about 16.7
                // m/s, so 30000 m left gives 1800 s, "30 min" and an arrival 30 min from now.
                double meters = activeRoute.distanceMeters;
                int km;
                Double duration = activeRoute.durationSeconds;
                double mps = meters / duration;
                Double seconds = remainingMeters / mps;
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, seconds.intValue());
                seconds /= 60;
                String min;
                // Over 60 minutes the text becomes hours and minutes: 5400 s is 90 min, 1.5 h,
                // shown as 1 hour 30 min.
                if (seconds > 60) {
                    seconds /= 60;
                    double tmp = seconds.intValue();
                    double minini = seconds - tmp;
                    min = seconds.intValue() + (seconds.intValue() > 1 ? " ore " : " ora ") + (int) (minini * 60) + " min";
                } else
                    min = seconds.intValue() + " min";
                // Distances above 999 m show whole kilometres, truncated, so 1850 m shows 1 Km.
                if (remainingMeters > 999) {
                    km = remainingMeters / 1000;
                    distanceTimeLabel.setText(km + " Km");
                } else {
                    distanceTimeLabel.setText(remainingMeters + " m");
                }
                distanceTimeLabel.setText(distanceTimeLabel.getText() + "     " + min);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                etaLabel.setText(getString(R.string.eta) + " " + sdf.format(cal.getTime()));
                if (speakedText != null) {
                    // Step distances under 1000 m show in metres, others in whole kilometres.
                    if (stepDistance < 1000) {
                        distanceLabel.setText(String.format("%s %d m", "", stepDistance));
                        instructionText.setText(speakedText);
                    } else {
                        double stepKm = stepDistance / 1000;
                        distanceLabel.setText(String.format("%s %d Km", "", (long) stepKm));
                        instructionText.setText(speakedText);
                    }
                } else {
                    distanceLabel.setText("");
                    instructionText.setText("");
                }
                if (obj != null) {
                    if (obj instanceof com.beldarel.andreuccicodrive.guidance.Instruction2) {
                        com.beldarel.andreuccicodrive.guidance.Instruction2 instr = (com.beldarel.andreuccicodrive.guidance.Instruction2) obj;
                        // A roundabout sets the round arrow, and the turn labels may then replace
                        // it; other labels leave the previous image.
                        if (instr.type == com.beldarel.andreuccicodrive.guidance.Instruction2.ROUNDABOUT) arrowImage.setImageDrawable(arrowRound);
                        if (instr.label.equals("TURN_LEFT"))
                            arrowImage.setImageDrawable(arrowNorthLeft);
                        else if (instr.label.equals("TURN_RIGHT"))
                            arrowImage.setImageDrawable(arrowNorthRight);
                        else if (instr.label.equals("SHARP_LEFT"))
                            arrowImage.setImageDrawable(arrowSouthLeft);
                        else if (instr.label.equals("SHARP_RIGHT"))
                            arrowImage.setImageDrawable(arrowSouthRight);
                        else if (instr.label.equals("KEEP_LEFT") || instr.label.equals("BEAR_LEFT"))
                            arrowImage.setImageDrawable(arrowKLeft);
                        else if (instr.label.equals("KEEP_RIGHT") || instr.label.equals("BEAR_RIGHT"))
                            arrowImage.setImageDrawable(arrowIcon);
                        alertIconView.setVisibility(View.GONE);
                    } else {
                        com.beldarel.andreuccicodrive.guidance.RouteInstruction instr = (com.beldarel.andreuccicodrive.guidance.RouteInstruction) obj;
                        Icon icon = createNoteIcon(instr);
                        if (icon == null) {
                            alertIconView.setVisibility(View.GONE);
                        } else {
                            alertIconView.setImageBitmap(icon.getBitmap());
                            alertIconView.setVisibility(View.VISIBLE);
                        }
                        // Notes: direction 0 is straight, -1 uses left arrows and any other value
                        // right arrows, with level 0, levels 1 to 3 and higher levels each getting
                        // their own arrow.
                        if (instr.getDirection() == 0)
                            arrowImage.setImageDrawable(arrowStraight);
                        else if (instr.getDirection() == -1) {
                            if (instr.getLevel() == 0)
                                arrowImage.setImageDrawable(arrowDrawable);
                            else if (instr.getLevel() <= 3)
                                arrowImage.setImageDrawable(arrowSouthLeft);
                            else
                                arrowImage.setImageDrawable(arrowNorthLeft);
                        } else {
                            if (instr.getLevel() == 0)
                                arrowImage.setImageDrawable(arrowTightRight);
                            else if (instr.getLevel() <= 3)
                                arrowImage.setImageDrawable(arrowSouthRight);
                            else
                                arrowImage.setImageDrawable(arrowNorthRight);
                        }
                    }
                }
            }
        });
    }

    /**
     * Every speed camera gets the same icon.
     */
    private Icon getSpeedCamIcon(com.beldarel.andreuccicodrive.autovelox.AutoveloxItem item) {
        return iconFactory.fromResource(R.drawable.speedcam);
    }

    /**
     * At level code 8 each note level 0 to 10 has its own icon, level 10 choosing by the section
     * ratio, and other levels get null. Other codes group the levels: 0, 1, 2 and 3, 4 and 5, 10,
     * and a generic icon for the rest.
     */
    private Icon createNoteIcon(com.beldarel.andreuccicodrive.guidance.RouteInstruction instr) {
        if (currentLevel == 8) {
            switch (instr.getLevel()) {
                case 0: return level0Icon; case 1: return level1Icon; case 2: return level2Icon; case 3: return level3Icon; case 4: return level4Icon;
                case 5: return attentionIcon; case 6: return level6Icon; case 7: return keepLeftIcon; case 8: return keepRightIcon;
                case 9: return lightIcon; case 10:
                    if (instr.route.getRatio() < 1) return crossIcon; else return divideIcon;
                default: break;
            }
            return null;
        }
        switch (instr.getLevel()) {
            case 0: return level0Icon;
            case 1: return base1Icon;
            case 2: return cautionIcon; case 3: return cautionIcon;
            case 4: return advisoryIcon; case 5: return advisoryIcon;
            case 10: return crossIcon;
            default: return genericIcon;
        }
    }

    // === Swap endpoints ===
    public void onSwapAddress(final View view) {
        // Swaps texts and the start and finish markers, drops the route lines and active route and
        // requests new routes when a finish exists after the swap. Note markers are not removed
        // here.
        if (isNavigationStarting) { Log.d("MapsActivity", "navigation is starting"); return; }
        Analytics.sendEvent("event_swap_address", null);
        destinationField.setEnabled(false);
        originField.setEnabled(false);
        String tmp = destinationField.getText().toString();
        destinationField.setText(originField.getText().toString());
        originField.setText(tmp);
        Marker tmpMarker = startMarker; startMarker = finishMarker; finishMarker = tmpMarker;
        if (activeRoute != null) activeRoute.polyline.remove();
        if (polylineData != null) polylineData.clear();
        if (routePolylines != null) { for (Polyline p : routePolylines) p.remove(); routePolylines.clear(); }
        activeRoute = null; tiltEnabled = false;
        destinationField.setEnabled(true); originField.setEnabled(true);
        if (finishMarker != null) requestRoute(3, false);
    }

    // === Map menu actions ===
    public void onSavedMap(MenuItem menuItem){ startActivityForResult(new Intent(this, AddressActivity.class), 255); }
    /**
     * Saved routes come back to onActivityResult with code 256; address screens with 255, and
     * recent addresses open with viewType 3.
     */
    public void onSavedRoutes(MenuItem menuItem){ startActivityForResult(new Intent(this, SavedRouteActivity.class), 256); }
    public void onRecentAddresses(MenuItem menuItem){ startActivityForResult(new Intent(this, AddressActivity.class).putExtra("viewType", 3), 255); }
    public void onClickMenuLevel(MenuItem menuItem){ onCurrentLevel(null); }
    public void onClickMenuHome(MenuItem menuItem){ showHomeWorkDialog(0); }
    public void onClickMenuWork(MenuItem menuItem){ showHomeWorkDialog(1); }

    /**
     * Looks up the saved home (0) or work (1) address. When none exists, or its latitude is the -1
     * placeholder, a dialog leads to AddressActivity with that type; otherwise routes are
     * requested to it at once.
     */
    private void showHomeWorkDialog(final int type){
        ((DrawerLayout)findViewById(R.id.mainActivityDrawerLayout)).closeDrawer(Gravity.LEFT);
        homeWorkType = type;
        AddressListAdapter adapter = new AddressListAdapter(this, 2);
        Address item = adapter.findByType(type);
        if (item == null || item.getLatitude() == -1) {
            activeDialog = new Dialog(this);
            final Dialog dialog = activeDialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.activity_home_work_select);
            dialog.findViewById(R.id.gotopersonaladdresses).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ dialog.dismiss(); Intent i = new Intent(MapsActivity.this, AddressActivity.class); i.putExtra("type", type); startActivityForResult(i, 255); } });
            if (type == 0){ dialog.findViewById(R.id.homeText).setVisibility(View.VISIBLE); dialog.findViewById(R.id.workText).setVisibility(View.GONE); } else { dialog.findViewById(R.id.homeText).setVisibility(View.GONE); dialog.findViewById(R.id.workText).setVisibility(View.VISIBLE); }
            activeDialog.show();
        } else {
            addMarker(new LatLng(item.getLatitude(), item.getLongitude()), item.getName());
        }
    }

    /**
     * Routes to the remembered address and closes the home or work dialog.
     */
    public void goHomeWorkAddress(View target){ if (lastAddress != null){ addMarker(destinationLatLng, lastAddress.getName()); activeDialog.dismiss(); } }

    /**
     * Cancelling the address stops navigation and clears the route.
     */
    public void onCancelAddress(View view){ Analytics.sendEvent("event_cancel_address", null); onStopNavigation(view); }

    // === Help dialog ===
    public void onHelp(View view){ Analytics.sendEvent("event_help", null); if (!tiltEnabled) helpDialog.showNext(); else helpHandlerAlternate.showNext(); }

    // === Level selection ===
    public void onLevelSelected(View view){ Analytics.sendEvent("event_menu_level", null); startActivity(new Intent(this, LevelActivity.class)); }

    // === Account/authentication ===
    public void onAccountSelected(View view){
        // Opens the login screen with email as username and social options; its result returns
        // with code 60 and reloads the drawer profile.
        startActivityForResult(new ParseLoginBuilder(MapsActivity.this)
                .setParseLoginEnabled(true)
                .setAppLogo(R.mipmap.ic_launcher)
                .setParseLoginButtonText("Login")
                .setParseSignupButtonText(getString(R.string.parse_signup))
                .setParseLoginHelpText(getString(R.string.password_reset_text))
                .setParseLoginInvalidCredentialsToastText(getString(R.string.parse_invalid_credential))
                .setParseLoginEmailAsUsername(true)
                .setParseSignupSubmitButtonText(getString(R.string.parse_signup))
                .setFacebookLoginEnabled(true)
                .setFacebookLoginButtonText(getString(R.string.facebook_login))
                .setFacebookLoginPermissions(Arrays.asList("user_status", "email"))
                .setTwitterLoginEnabled(true)
                .setTwitterLoginButtontext(getString(R.string.twitter_login))
                .build(), PARSE_LOGIN_REQUEST_CODE);
        ((DrawerLayout)findViewById(R.id.mainActivityDrawerLayout)).closeDrawer(Gravity.LEFT);
    }

    public void onDownloadMapsSelected(MenuItem menuItem){ startActivity(new Intent(this, DownloadMapsActivity.class)); }
    public void onSettingsSelected(MenuItem menuItem){ startActivity(new Intent(this, SettingsActivity.class)); }
    public void onAboutSelected(MenuItem menuItem){ startActivity(new Intent(this, AboutActivity.class)); }

    // === Save route dialog ===
    public void onSaveRoute(View view){
        // Saves the active route under a typed name as a SavedRoute of type 0 holding its
        // coordinate string; nothing happens without an active route.
        if (activeRoute == null) return;
        Analytics.sendEvent("event_save_path", null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_save_route);
        dialog.show();
        dialog.findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ dialog.cancel(); } });
        dialog.findViewById(R.id.saveHomeWorkAddress).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ String address = ((EditText) dialog.findViewById(R.id.textAddress)).getText().toString(); SavedRoute route = new SavedRoute(); route.setName(address); route.setTimestamp(new Date().getTime()); route.setWaypoints(activeRoute.getCoordinatesString()); route.setType(0); route.save(); dialog.dismiss(); } });
    }
    /**
     * Handles results: 255 returns a position and name that become the destination; 256 returns a
     * saved route as "lat,lng;..." that becomes start, waypoints and finish for a single route
     * without traffic; 0 is the speech data check; 60 is the login screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 255:
                ((DrawerLayout) findViewById(R.id.mainActivityDrawerLayout)).closeDrawer(Gravity.LEFT);

                if (resultCode == RESULT_OK) {
                    LatLng position = data.getExtras().getParcelable("pos");

                    String address = data.getStringExtra("name");
                    homeSaveMode = false;
                    lastLatLng = position;

                    addMarker(position, address);
                }
                break;
            case 256:
                ((DrawerLayout) findViewById(R.id.mainActivityDrawerLayout)).closeDrawer(Gravity.LEFT);

                if (resultCode == RESULT_OK) {
                    clearRouteOverlays(true);
                    String waypointsString = data.getStringExtra("waypoints");
                    // An empty saved route ends here after the overlays were already cleared.
                    if (waypointsString.length() == 0) {
                        return;
                    }
                    String[] coords = waypointsString.split(";");
                    waypoints = new ArrayList<LatLng>();
                    for (String coord : coords) {
                        String[] po = coord.split(",");
                        LatLng point = new LatLng(Double.parseDouble(po[0]), Double.parseDouble(po[1]));
                        waypoints.add(point);
                    }

                    startMarker = mapboxMap.addMarker(new MarkerOptions().position(waypoints.get(0)).title("Partenza").icon(iconFactory.fromResource(R.drawable.start)));
                    finishMarker = mapboxMap.addMarker(new MarkerOptions().position(waypoints.get(waypoints.size() - 1)).title("Arrivo").icon(iconFactory.fromResource(R.drawable.finish_flag)));

                    // the first and last points are the start and finish markers
                    if (waypoints.size() > 0) waypoints.remove(waypoints.size() - 1);
                    if (waypoints.size() > 0) waypoints.remove(0);

                    requestRoute(1, true);
                }
                break;
            case 0:
                // Result code 1 means the speech data check passed, so text to speech starts; any
                // other result shows the install dialog.
                if (resultCode == 1) {
                    initTextToSpeech();
                } else {
                    showTtsNotEnabledDialog();
                }
                break;
            case 60:
                loadUserProfile();
                break;
        }
    }

    /**
     * Speaks in the background; null text is ignored. The media volume is set only when
     * VOICE_VOLUME is stored (not -1), the speed defaults to 5, and nothing is spoken until the
     * speech service exists.
     */
    private void speak(final String text) {
        Log.d("MapsActivity", "speak: " + text);
        if (text != null) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (PreferencesHelper.getInt("VOICE_VOLUME", -1) != -1) {
                        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, PreferencesHelper.getInt("VOICE_VOLUME", 10), 0);
                    }

                    if (MainApplication.speechService != null) {
                        MainApplication.speechService.speak(text, PreferencesHelper.getInt("VOICE_SPEED", 5));
                    }
                    Log.d("MapsActivity", "spoken");
                }
            });
        }
    }


    /**
     * Asks for a route name, then for the format: the first button shares the coordinate string,
     * the second a GPX file signed with the username or "anonymous".
     */
    public void onShareRoute(View view) {

        Analytics.sendEvent("event_share_path", null);

        if (activeRoute != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.route_name));
// Set an EditText view to get user input
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            alert.setView(input);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    final String routeName = input.getText().toString();

                    AlertDialog.Builder formatAlert = new AlertDialog.Builder(MapsActivity.this);

                    formatAlert.setTitle(getResources().getString(R.string.codrive_gpx));

                    formatAlert.setPositiveButton("CoDrive", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ShareHelper shareHelper = new ShareHelper(MapsActivity.this);
                            shareHelper.shareRoute(activeRoute.getCoordinatesString(), routeName);
                        }
                    });
                    formatAlert.setNegativeButton("GPX", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ParseUser currentUser = ParseUser.getCurrentUser();
                            String username = "anonymous";
                            if (currentUser != null) username = currentUser.getUsername();
                            ShareHelper shareHelper = new ShareHelper(MapsActivity.this);

                            shareHelper.shareGpxRoute(activeRoute.getCoordinatesString(), routeName, username);
                        }
                    });

                    formatAlert.show();
                }
            });

            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

            alert.show();
        }

    }

    /**
     * Creates the speech service 500 ms later with the application context. Once it is ready, the
     * device language is set and the licence text loads 100 ms later; errors are reported.
     */
    private void initTextToSpeech() {

        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    SpeechService.setContext(MainApplication.getAppContext());
                    MainApplication.speechService = com.beldarel.andreuccicodrive.speech2.SpeechService.getInstance(new com.beldarel.andreuccicodrive.speech2.SpeechService.SpeechCallback() {
                        @Override
                        public void onReady() {
                            try {
                                Log.d("MapsActivity", "TTS initialized. Default locale " + Locale.getDefault().getLanguage());
                                MainApplication.speechService.setLanguage(Locale.getDefault().getLanguage());
                            } catch (Exception e) {
                                Log.e("MapsActivity", "TTS no locale set", e);
                            }
                            ThreadUtils.runDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EulaFragment.loadEulaText(MapsActivity.this);
                                }
                            }, 100);
                        }

                        @Override
                        public void onError() {
                            Log.e("MapsActivity", "TTS error");
                            MainApplication.reportError(new RuntimeException("TTS Error"), false);
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                    MainApplication.reportError(t, false);
                }
            }

        }, 500);
    }

    /**
     * Speaks whatever buildInstructionText returns for the note; a null result is skipped by
     * speak.
     */
    private void speakNote(RouteInstruction n, double distanceMeters) {
        String s = buildInstructionText(n, distanceMeters);
        Log.d("MapsActivity", "speak note: " + s);
        speak(s);
    }

    /**
     * Callable from background threads; the dialog is posted to the UI thread.
     */
    public void showAlert(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainApplication.showAlert(MapsActivity.this, title, msg);
            }
        });
    }


    /**
     * The positive button opens the store page in a new task.
     */
    private void showNewVersionDialog() {
        try {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle(getResources().getString(R.string.newversion_title))
                    .setMessage(getResources().getString(R.string.newversion_message))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.codrive"));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // Parses a decimal coordinate or a degrees/minutes/seconds one with an optional hemisphere letter
    private double parseCoordinate(String coordinate) {
        // A comma becomes a dot, and any value with a dot is read as a plain decimal, so "45.4642"
        // gives 45.4642.
        coordinate = coordinate.replace(",", ".");

        if (coordinate.indexOf(".") != -1) {
            return Double.parseDouble(coordinate);
        }

        // Degree and minute marks are removed, then the digit count selects the layout: 7
        // characters ending in a letter read DDMMSS plus hemisphere, 7 digits DDDMMSS, 8 DDDMMSS
        // plus hemisphere, 6 DDMMSS.
        coordinate = coordinate.replace("\u00b0", "").replace("'", "");
        int offset = 0;
        int sign = 1;
        if (coordinate.startsWith("-")) {
            offset = 1;
            sign = -1;
        }
        String degrees, minutes, seconds, hemisphere = null;
        if (coordinate.length() == 7 + offset) {
            if (coordinate.charAt(coordinate.length() - 1) > '9') {
                degrees = coordinate.substring(offset, offset + 2);
                minutes = coordinate.substring(offset + 2, offset + 4);
                seconds = coordinate.substring(offset + 4, offset + 6);
                hemisphere = coordinate.substring(offset + 6, offset + 7);
            } else {
                degrees = coordinate.substring(offset, offset + 3);
                minutes = coordinate.substring(offset + 3, offset + 5);
                seconds = coordinate.substring(offset + 5, offset + 7);
            }
        } else if (coordinate.length() == 8 + offset) {
            degrees = coordinate.substring(offset, offset + 3);
            minutes = coordinate.substring(offset + 3, offset + 5);
            seconds = coordinate.substring(offset + 5, offset + 7);
            hemisphere = coordinate.substring(offset + 7, offset + 8);
        } else if (coordinate.length() == 6 + offset) {
            degrees = coordinate.substring(offset, offset + 2);
            minutes = coordinate.substring(offset + 2, offset + 4);
            seconds = coordinate.substring(offset + 4, offset + 6);
        } else {
            // Any other length reads one degree digit, skips the next character, and takes minutes
            // and seconds from the four after it; shorter strings throw, and the caller shows the
            // coordinate alert.
            degrees = coordinate.substring(offset, offset + 1);
            minutes = coordinate.substring(offset + 2, offset + 4);
            seconds = coordinate.substring(offset + 4, offset + 6);
        }

        // "453015N" gives 45 + 30 / 60 + 15 / 3600 = 45.5042. A leading minus or a W or S letter
        // negates it, so "-453015" gives -45.5042.
        double d = Double.parseDouble(degrees) + Double.parseDouble(minutes) / 60.0 + Double.parseDouble(seconds) / (60.0 * 60.0);
        d *= sign;

        if ("W".equalsIgnoreCase(hemisphere) || "S".equalsIgnoreCase(hemisphere)) {
            d *= -1;
        }

        return d;
    }

    /**
     * Shows the start and destination box, empties both fields and hides the "where to" box.
     */
    public void hideWhereToLayout(View view) {
        View sDialog = findViewById(R.id.startDestinationBox);
        View whereDialog = findViewById(R.id.whereToBox);
        sDialog.setVisibility(View.VISIBLE);
        destinationField.setText("");
        originField.setText("");
        whereDialog.setVisibility(View.GONE);
    }

    /**
     * Returns to the "where to" box and stops any navigation.
     */
    public void hideStartingNavigationLayout(View view) {
        View sDialog = findViewById(R.id.startDestinationBox);
        View whereDialog = findViewById(R.id.whereToBox);
        sDialog.setVisibility(View.GONE);
        whereDialog.setVisibility(View.VISIBLE);
        bottomPanel.setVisibility(View.GONE);
        onStopNavigation(view);
    }

    /**
     * Opens the drawer, wires its close and login buttons again each time and refreshes the
     * profile shown.
     */
    public void openDrawer(View view) {
        ((DrawerLayout) findViewById(R.id.mainActivityDrawerLayout)).openDrawer(Gravity.LEFT);

        usernameView = (TextView) findViewById(R.id.textUsername);
        userImageView = (ImageView) findViewById(R.id.userImageView);

        ((ImageView) findViewById(R.id.drawerButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer(view);
            }
        });

        ((Button) findViewById(R.id.loginButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAccountSelected(view);
            }
        });

        loadUserProfile();
    }

    /**
     * Stores lastLatLng as the saved home or work address of type homeWorkType; findByType must
     * return an entry, and nothing happens without a position.
     */
    public void onSaveHomeWorkRoute(View view) {
        if (lastLatLng != null) {

            Analytics.sendEvent("event_save_home_work", null);

            AddressListAdapter addressListAdapter = new AddressListAdapter(this, 2);
            Address address = addressListAdapter.findByType(homeWorkType);
            address.setTimestamp(new Date().getTime());
            address.setLongitude(lastLatLng.getLongitude());
            address.setLatitude(lastLatLng.getLatitude());
            address.save();

            homeSaveMode = false;


            findViewById(R.id.saveHomePanel).setVisibility(View.VISIBLE);
            findViewById(R.id.selectNavigationPanel).setVisibility(View.GONE);


        }
    }

    /**
     * Toggles pause like onStartNavigation's pause and resume branches, but also while
     * recalculating.
     */
    public void onPauseNavigation(View view) {
        if (isMuted) {
            ((TextView) findViewById(R.id.buttonPause)).setText(R.string.maps_pause);
            tiltEnabled = true;
            isMuted = false;
        } else {
            ((TextView) findViewById(R.id.buttonPause)).setText(R.string.maps_start);
            tiltEnabled = false;
            isMuted = true;
        }
        Analytics.sendEvent("event_pause", null);


    }

    /**
     * Shows or hides the in-navigation panel together with the pre-navigation buttons and flips
     * the arrow icon.
     */
    public void toggleDuringNavigationView(View view) {
        View panel = findViewById(R.id.duringNavigationPanel);
        ImageView button = (ImageView) findViewById(R.id.toggleDuringButton);
        if (panel.getVisibility() == View.VISIBLE) {
            findViewById(R.id.containerPreNavBottons).setVisibility(View.GONE);
            panel.setVisibility(View.GONE);
            button.setImageResource(R.drawable.uparrow);
        } else {
            findViewById(R.id.containerPreNavBottons).setVisibility(View.VISIBLE);
            panel.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.downarrow);
            findViewById(R.id.selectNavigationPanel).setVisibility(View.GONE);
        }
    }


    public void goToSetting(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }


    public void closeDrawer(View view) {
        ((DrawerLayout) findViewById(R.id.mainActivityDrawerLayout)).closeDrawer(Gravity.LEFT);
    }


    /**
     * The positive button opens the platform's speech data installer; failures to start it are
     * only printed.
     */
    private void showTtsNotEnabledDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(VoiceStrings.caution)
                .setMessage(getString(R.string.tssnotenabled))
                .setPositiveButton(R.string.enabletts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            Intent intent = new Intent();
                            intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * A MirrorLink connection forces landscape with a notice; otherwise portrait.
     */
    private void setMirrorLinkMode(boolean isOn) {
        if (isOn) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Toast.makeText(MapsActivity.this, "MirrorLink is connected", Toast.LENGTH_LONG).show();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Does nothing when the drawer views are absent. Otherwise it shows the cached profile at once
     * and again after a fresh fetch of the user.
     */
    private void loadUserProfile() {
        usernameView = (TextView) findViewById(R.id.textUsername);
        if (usernameView == null) return;

        clearRoute();
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        currentUser = (ParseUser) parseObject;
                        clearRoute();
                    }
                }
            });
        }
        doNothing();

    }

    /**
     * Fills the drawer profile: counters start at 0. A logged-in user shows points, kms divided by
     * 1000, rank, and name falling back to username when empty, plus the picture; errors in that
     * block are only logged. Logged out, the local totals show with rank "n.a.".
     */
    public void clearRoute() {
        userImageView = (ImageView) findViewById(R.id.userImageView);
        TextView pointsView = (TextView) findViewById(R.id.pointsTextView);
        TextView kmsView = (TextView) findViewById(R.id.kmsTextView);
        TextView rankView = (TextView) findViewById(R.id.rankTextView);
        pointsView.setText("0");
        kmsView.setText("0");
        rankView.setText("0");

        if (ParseUser.getCurrentUser() != null) {
            ParseUser user = ParseUser.getCurrentUser();

            try {
                usernameView = (TextView) findViewById(R.id.textUsername);
                findViewById(R.id.loginButton).setVisibility(View.GONE);
                pointsView.setText(user.get("points").toString());
                kmsView.setText(String.format("%d", user.getInt("kms") / 1000));
                rankView.setText(String.format("%d", user.getInt("rank")));
                String username = user.getString("name");
                if (username.compareTo("") == 0) {
                    username = user.getString("username");
                }

                findViewById(R.id.buyButton).setVisibility(View.GONE);

                usernameView.setText(username);
                if (user.get("picture_url") != null) {
                    Glide
                            .with(MapsActivity.this)
                            .load(user.get("picture_url"))
                            .into(userImageView);
                }
            } catch (Exception e) {
                Log.d("PARSE", "Exception: " + e);
            }


            // Users linked with Facebook refresh their profile from it; others get the
            // installation id stored once.
            if (user.isLinked("facebook")) {
                fetchFacebookProfile();
            } else {
                if (!user.has("installationId")) {
                    user.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
                    user.saveEventually();
                }
            }

        } else {
            findViewById(R.id.loginButton).setVisibility(View.VISIBLE);

            int points = PreferencesHelper.getInt("USER_POINTS", 0);
            int kms = PreferencesHelper.getInt("USER_KMS", 0);
            pointsView.setText("" + points);
            kmsView.setText("" + kms / 1000);
            rankView.setText("n.a.");
            usernameView.setText("");
            userImageView.setImageResource(R.drawable.profilo);
        }
    }

    /**
     * Asks Facebook for id, name, email and birthday, builds the picture URL from the id, sets the
     * username to the id and stores email and birthday when present, then saves through
     * saveUserProfile. Errors are printed.
     */
    void fetchFacebookProfile() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            String name = object.getString("name");
                            String email = null;
                            String birthday = null;
                            if (object.has("email")) email = object.getString("email");
                            if (object.has("birthday")) birthday = object.getString("birthday");
                            String id = object.getString("id");
                            String imageUrl = String.format("https://graph.facebook.com/%s/picture?type=large&return_ssl_resources=1", id);


                            ParseUser user = ParseUser.getCurrentUser();

                            user.put("picture_url", imageUrl);
                            user.setUsername(id);
                            if (email != null) {
                                user.setEmail(email);
                                user.put("mail", email);
                            }

                            if (birthday != null) user.put("birthday", birthday);

                            saveUserProfile(user, name, id);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        Bundle params = new Bundle();
        params.putString("fields", "id,name,email,birthday");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Stores name, ids, device and country, then adds the local points and kms to the server's:
     * server 100 and local 40 become 140. Unlike saveUserStats, which keeps the larger, this adds
     * them.
     */
    void saveUserProfile(ParseUser user, String name, String id) {
        user.put("name", name);
        user.put("uid", id);
        user.put("deviceid", MainApplication.getAndroidId());
        user.put("devicename", MainApplication.getDeviceModel());
        user.put("country", Locale.getDefault().getCountry());

        int points = 0;
        if (user.get("points") != null) {
            points = user.getInt("points");
        }

        int kms = 0;
        if (user.get("kms") != null) {
            kms = user.getInt("kms");
        }

        // merge the points and kms collected while logged out
        user.put("points", points + PreferencesHelper.getInt("USER_POINTS", 0));
        user.put("kms", kms + PreferencesHelper.getInt("USER_KMS", 0));

        user.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());


        user.saveEventually();

        usernameView.setText(name);
        if (user.get("picture_url") != null) {
            Glide
                    .with(MapsActivity.this)
                    .load(user.get("picture_url"))
                    .into(userImageView);
        }
    }

    /**
     * Logs out and shows the logged-out profile.
     */
    public void onExit(View view) {
        ParseUser.logOut();
        loadUserProfile();
    }


    public void onBuy(View view) {
        Intent intent = new Intent(this, PurchaseActivity.class);
        startActivity(intent);
    }

    /**
     * Builds each marker icon once: level icons from note_c0 to note_c9 plus the two extra labels,
     * coloured red for levels 0 to 2, orange for 3 to 5, dark green for 6 and green above. The
     * four grouped icons serve the other level codes, and a magenta "*" marks notes with a
     * verified link.
     */
    public void createNoteIcons() {

        int keepColor = getResources().getColor(R.color.uccinav_green);
        int cautionColor = getResources().getColor(R.color.uccinav_red);

        String[] labels = {
                getString(R.string.note_c0),
                getString(R.string.note_c1),
                getString(R.string.note_c2),
                getString(R.string.note_c3),
                getString(R.string.note_c4),
                getString(R.string.note_c5),
                getString(R.string.note_c6),
                getString(R.string.note_c7),
                getString(R.string.note_c8),
                getString(R.string.note_c9),
                getString(R.string.note_cal),
                getString(R.string.note_cav) };

        level0Icon = iconFactory.fromBitmap(createIconBitmap(labels[0], Color.BLACK, cautionColor));
        level1Icon = iconFactory.fromBitmap(createIconBitmap(labels[1], Color.BLACK, cautionColor));
        level2Icon = iconFactory.fromBitmap(createIconBitmap(labels[2], Color.BLACK, cautionColor));
        level3Icon = iconFactory.fromBitmap(createIconBitmap(labels[3], Color.BLACK, Color.parseColor("#FF8000")));
        level4Icon = iconFactory.fromBitmap(createIconBitmap(labels[4], Color.BLACK, Color.parseColor("#FF8000")));

        attentionIcon = iconFactory.fromBitmap(createIconBitmap(labels[5], Color.BLACK, Color.parseColor("#FF8000")));
        level6Icon = iconFactory.fromBitmap(createIconBitmap(labels[6], Color.BLACK, Color.parseColor("#015900")));

        keepLeftIcon = iconFactory.fromBitmap(createIconBitmap(labels[7], Color.BLACK, keepColor));
        keepRightIcon = iconFactory.fromBitmap(createIconBitmap(labels[8], Color.BLACK, keepColor));
        lightIcon = iconFactory.fromBitmap(createIconBitmap(labels[9], Color.BLACK, keepColor));
        crossIcon = iconFactory.fromBitmap(createIconBitmap(labels[10], Color.BLACK, keepColor));
        divideIcon = iconFactory.fromBitmap(createIconBitmap(labels[11], Color.BLACK, keepColor));

        continueIcon = iconFactory.fromBitmap(createIconBitmap("*", Color.BLACK, Color.MAGENTA));

        base1Icon = iconFactory.fromBitmap(createIconBitmap(getString(R.string.note_base1), Color.BLACK, cautionColor));
        cautionIcon = iconFactory.fromBitmap(createIconBitmap(getString(R.string.note_base2), Color.BLACK, cautionColor));
        advisoryIcon = iconFactory.fromBitmap(createIconBitmap(getString(R.string.note_base4), Color.BLACK, Color.parseColor("#FF8000")));
        genericIcon = iconFactory.fromBitmap(createIconBitmap(getString(R.string.note_base6), Color.BLACK, keepColor));
    }


    /**
     * Draws an 80 by 80 pixel marker: a filled circle of radius 40 in the given colour, a white
     * circle of radius 31 inside, and bold centred text of size 40. The baseline sits half the
     * text height below the centre, so text 30 pixels tall has its baseline at y 55.
     */
    public Bitmap createIconBitmap(String label, int iconTextColor, int iconColor) {
        int iconSize = 80;
        Bitmap markerBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markerBitmap);

        // Paint the bitmap with a transparent background
        canvas.drawColor(Color.TRANSPARENT);

        // Draw the background circle
        Paint paint = new Paint();
        paint.setColor(iconColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(40, 40, iconSize / 2, paint);

        // Draw the inner circle in White
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(40, 40, iconSize / 2 - 9, paint);

        // Draw the text on the marker
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(iconTextColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize((int) (40 * iconSize / 80.0f));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // Draw the text horizontally and vertically centered
        Rect textBounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        textBounds.width();
        canvas.drawText(label, 40, 40 + textBounds.height() / 2.0f, textPaint);

        return markerBitmap;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        return true;
    }

    /**
     * Keeps only the latest three axes; they are copied into each uploaded point.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        accelX = event.values[0];
        accelY = event.values[1];
        accelZ = event.values[2];
    }

    public void onEditingNoteClick(View view) {
        // The pressed key's tag must be a numeric String; a null or non-numeric tag throws
        // NumberFormatException. Tags not matched below append nothing.
        int tag =Integer.parseInt((String)view.getTag());
        // Tag 0 appends "T", tags 1 to 7 their digit, 8 "AL", and 9 to 13 the curve, long, at, km
        // and with abbreviations from resources.
        if (tag == 0) {
            distanceTextView.setText(""+distanceTextView.getText() +"T");
        } else if (tag >=1 && tag <= 7) {
            // Tags 1..7 append their digit, e.g. tag 3 appends '3'.
            distanceTextView.setText(""+distanceTextView.getText().toString() +(char)(tag + '0'));
        } else if (tag == 8) {
            distanceTextView.setText(""+distanceTextView.getText() +"AL");

        } else if (tag >= 40 && tag <= 49) {
            // Tags 40 to 49 append the character with that code, so tag 45 appends '-'.
            distanceTextView.setText(""+distanceTextView.getText().toString() +(char)tag);
        } else if (tag==9){
            distanceTextView.setText(""+distanceTextView.getText().toString() + getResources().getString(R.string.note_C));
        } else if (tag==10){
            distanceTextView.setText(""+distanceTextView.getText().toString() + getResources().getString(R.string.note_L));
        } else if (tag==11){
            distanceTextView.setText(""+distanceTextView.getText().toString() + getResources().getString(R.string.note_A));
        } else if (tag==12){
            distanceTextView.setText(""+distanceTextView.getText().toString() + getResources().getString(R.string.note_K));
        } else if (tag==13){
            distanceTextView.setText(""+distanceTextView.getText().toString() + getResources().getString(R.string.note_CON));
        }
    }

    public void onEditingLeftClick(View view) {
        distanceTextView.setText(distanceTextView.getText().toString() + getResources().getString(R.string.note_S));
    }

    public void onEditingRightClick(View view) {
        distanceTextView.setText(distanceTextView.getText().toString() + getResources().getString(R.string.note_D));
    }

    /**
     * Discards the edit, hides the panel and closes the keyboard.
     */
    public void onEditingCancelClick(View view) {
        distanceTextView.setText("");
        editTitleView.setText("");
        editPanel.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(distanceTextView.getWindowToken(), 0);
    }

    /**
     * Saves the edited text for the note in VerifiedNoteDatabase and reads the saved entry back as
     * the note's link. Its marker switches to the verified icon titled with the entry name, and
     * from then on buildInstructionText speaks the link label.
     */
    public void onEditingOkClick(View view) {

        RouteInstruction instruction = (RouteInstruction) editPanel.getTag();
        if (instruction != null) {
            VerifiedNoteDatabase database = new VerifiedNoteDatabase(this);
            database.saveNote(instruction, distanceTextView.getText().toString());
            RoutePoint2 point = instruction.link = database.findNote(instruction);
            Marker marker = instruction.marker;
            if (marker != null) {
                marker.setIcon(continueIcon);
                marker.setTitle(point.name);
            }
        }
        distanceTextView.setText("");
        editTitleView.setText("");
        editPanel.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(distanceTextView.getWindowToken(), 0);
    }

    /**
     * Maps the stored level index to a level code: 0 to 2, 1 to 3, 2 to 8, and any other index to
     * 0.
     */
    private int mapIndexToCode(int index) {
        int retVal=0;
        switch (index) {
            case 0: retVal = 2; break;
            case 1: retVal = 3; break;
            case 2: retVal = 8; break;
        }

        return retVal;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignore accuracy change
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    @SuppressWarnings("EmptyMethod")
    private void doNothing() {
    }

    /**
     * When the network changes and Wi-Fi is connected, resumes a pending map download. A finished
     * map stores its bounds, map file, graph folder and an "update" marker under keys prefixed by
     * the map name; loadOfflineGraph later reads the bounds and graph folder.
     */
    public static class WiFiBroadcastReceiver extends BroadcastReceiver {

        private static final String TAG = "MapsActivity";

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Called when network changes
            Log.d(TAG, "network changes");
            if (MainApplication.isWifiConnected()) {
                final MapDownloadTask mapDownloadTask = MapDownloadTask.getInstance();
                if (mapDownloadTask.hasPendingDownload()) {
                    mapDownloadTask.setListener(new MapDownloadTask.DownloadListener() {
                        @Override
                        public void onUnzipStart(String countryCode) {

                        }

                        @Override
                        public void onProgress(int progress, long total) {

                        }

                        @Override
                        public void onSize(long size) {

                        }

                        @Override
                        public void onFailed() {

                        }

                        @Override
                        public void onMapReady(String mapName, String mapFileName, String graphHopperFolder) {
                            BoundingBox bbox = BoundingBox.fromString(GraphhopperRouteAdapter.readGraphBounds
                                    (graphHopperFolder));
                            System.out.println(bbox.toString());
                            // Bounds are written as minLat,minLon,maxLat,maxLon with Locale.US, so
                            // decimals use dots and do not collide with the comma separators.
                            String bounds = String.format(Locale.US, "%f,%f,%f,%f",
                                    bbox.minLatitude,
                                    bbox.minLongitude,
                                    bbox.maxLatitude,
                                    bbox.maxLongitude);
                            PreferencesHelper.putString(mapName+".bounds", bounds);
                            PreferencesHelper.putString(mapName+".mapfile", mapFileName);
                            PreferencesHelper.putString(mapName+".graphhopper", graphHopperFolder);
                            PreferencesHelper.putString(mapName+".new", "update");
                        }
                    });
                    mapDownloadTask.resume();
                }

            }

        }
    }

}
