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

// The map screen activity. It keeps the shared state and icons of the screen,
// and the activity callbacks for creating, starting, resuming, pausing and leaving it.
public class MapsActivity extends FragmentActivity implements SensorEventListener, LocationListener,
        MapboxMap.OnMarkerClickListener, OnMapReadyCallback {

    public static ParseConfig config;
    public static String trafficApiKey;

    public static String currentAddress;
    public static String currentCity;
    public static String currentRoad;
    public static String analyticsApiKey;

    public static LocationManager locationManager;

    public static VoiceRecognizer dataManager;

    /**
     * These are ARGB values with full alpha.
     */
    private static final int[] routeColors = {
            0xff153960,
            0xffaa2288,
            0xff22aa88
    };

    private MapboxMap mapboxMap;

    private ParseUser currentUser;

    private Location lastLocation;

    private Timer locationTimer;

    private ParseObject currentRoute;

    private Date lastPointTime;

    private Instruction2 firstInstruction;
    private Instruction2 secondInstruction;

    private int currentLevel;

    private ItemList<RouteItem> routeItems;

    private boolean instructionsEnabled;

    private int warningLevel;

    private AutoveloxDatabase autoveloxDatabase;
    private RouteAdapter currentRouteService;

    private View routePanel;
    private View addressPanel;
    private TextView speedText;

    private DelayAutoCompleteTextView originField;
    private DelayAutoCompleteTextView destinationField;

    private ListView originSuggestionList;

    private TextView usernameView;
    private ImageView userImageView;

    String[] connectionWarnings;
    private String[] loadingMessages;
    private double distanceTraveled;

    private Marker startMarker;
    private Marker finishMarker;

    private ArrayList<LatLng> waypoints;
    private ArrayList<Polyline> routePolylines;
    private Polyline selectedPolyline;
    private int selectedPolylineColor;

    private HashMap<Polyline, Route2> polylineData;
    private Hashtable<Marker, RouteItem> markerData;
    private ArrayList<Marker> markers;

    private Route2 activeRoute;
    private int currentStepId;
    private boolean tiltEnabled;
    private boolean followEnabled;
    private boolean isNavigationStarting;

    private RouteInstruction currentNote;
    private RouteItem currentStep;
    private RouteInstruction currentStep2;

    private TourGuide helpDialog;
    private TourGuide helpHandlerAlternate;
    private TourGuide helpTipLevel;

    private View editPanel;
    private TextView editTitleView;
    private TextView distanceTextView;

    private boolean homeSaveMode;
    private int homeWorkType;

    private LatLng lastLatLng;
    private Address lastAddress;
    private LatLng destinationLatLng;

    private Dialog activeDialog;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private float accelX, accelY, accelZ;
    private LocationComponent locationComponent;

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

    Bundle mapViewBundle;

    String[] labels;

    IconFactory iconFactory;

    Drawable arrowRound;
    Drawable arrowKLeft;
    Drawable arrowDrawable;
    Drawable arrowIcon;
    Drawable arrowFacebook;
    Drawable arrowNorthLeft;
    Drawable arrowNorthRight;
    Drawable arrowSouthLeft;
    Drawable arrowSouthRight;
    Drawable arrowStraight;

    Icon markerIcon12;
    Icon markerIcon13;
    Icon markerIcon14;
    Icon markerIcon15;
    Icon markerIcon16;

    Icon markerIcon1;
    Icon markerIcon;
    Icon markerIcon3;
    Icon markerIcon5;
    Icon markerIcon10;
    Icon markerIcon7;
    Icon markerIcon8;
    Icon markerIcon6;
    Icon markerIcon4;
    Icon markerIcon2;
    Icon markerIcon9;
    Icon markerIcon11;

    private ArrayList<ParseObject> pendingParseObjects = new ArrayList<>();

    private MirrorLinkApplication mainService = null;

    private double mapHeightRatio = 0.08d;

    /**
     * The three %d placeholders must be filled with integers by String.format.
     */
    private final String trafficTileUrl = "https://api.tomtom.com/traffic/map/4/tile/flow/relative-delay/%d/%d/%d.png?key=YOUR_TOMTOM_API_KEY";

    private boolean isInReroute = false;

    private double[] speedFactors = {4.5d, 4.5d, 4.0d, 4.0d, 3.5d, 3.5d, 3.5d, 3.5d, 4.0d, 6.5d, 6.5d};

    /**
     * Starting at the largest double means the first measured distance is always smaller.
     */
    private double lastDistance = Double.MAX_VALUE;

    private boolean recalculating = false;

    private long lastUpdateTime = 0;

    private int retryCount = 0;

    private boolean isCameraMoving = false;

    private int currentRouteIndex = 0;

    private int lastNoteIndex = 0;

    /**
     * Starting at the largest double means the first measured distance is always smaller.
     */
    private double bestDistance = Double.MAX_VALUE;

    /**
     * -1 lies below every valid list index.
     */
    private int stepIndex = -1;

    /**
     * 5 is only the starting capacity, not a limit on the number of samples.
     */
    private ArrayList<Double> accuracySamples = new ArrayList<Double>(5);

    /**
     * This is replaced in onCreate by the device locale.
     */
    private String localeTag = "it-IT";

    /**
     * This is replaced in onCreate from preferences and later from the remote config.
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
     * These two are overwritten when the remote config arrives.
     */
    private int routingMode = 0;
    private boolean followingEnabled = true;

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
    e_2 trafficService = null;

    /**
     * Only the boolean callback acts, and it forwards its flag to setMirrorLinkMode. The other two
     * overloads ignore their arguments.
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

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_maps);

        lastPointTime = new Date();
        Log.d("MapsActivity", "onCreate called");
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // The listener is registered only on devices that have an accelerometer. Otherwise the
        // accelerometer field stays null.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            // Success! There's an accelerometer
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // The fullscreen flag hides the status bar.
        View decorView = MapsActivity.this.getWindow().getDecorView();
        // Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        homeSaveMode = false;

        // A failure while reading the initial MirrorLink state is caught, so the connection is
        // still kept and logged.
        MirrorLinkApplication.registerCallback(new MirrorLinkApplication.ServiceCallback() {

            @Override
            public void onServiceConnected(MirrorLinkApplication mainService) {
                // Connection with MirrorLink Service became ready
                MapsActivity.this.mainService = mainService;
                trafficService = mainService.registerConnectionManager(this, authSession);
                try {
                    setMirrorLinkMode(trafficService.a());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                Log.d("MapsActivity", "Service connected and ready to use");
            }

        });

        usernameView = (TextView) findViewById(R.id.textUsername);
        userImageView = (ImageView) findViewById(R.id.userImageView);
        iconFactory = IconFactory.getInstance(this);

        AndroidGraphicFactory.createInstance(this.getApplication());

        final MapDownloadTask mapDownloadTask = MapDownloadTask.getInstance();

        // A pending map download resumes only while Wi-Fi is connected.
        if (mapDownloadTask.hasPendingDownload() && MainApplication.isWifiConnected()) {
            mapDownloadTask.resume();
        }

        // The cached config is applied at once so these strings are set before the background
        // fetch finishes. The callback then overwrites them.
        MapsActivity.config = ParseConfig.getCurrentConfig();
        if (config != null) {
            MainApplication.defaultValue = config.getString("android_a");
            NoteStrings.androidB = config.getString("android_b");
        }
        Log.d("TAG", "Getting the latest config...");
        ParseConfig.getInBackground(new ConfigCallback() {

            @Override
            public void done(ParseConfig config, ParseException exception) {
                // The parameter `config` shadows the static field, so the field is always written
                // as MapsActivity.config. On failure the parameter is pointed at the cached
                // config, which is why the later plain `config.getString("tk")` still has a config
                // to read.
                if (exception == null) {
                    MapsActivity.config = config;
                    Log.d("MapsActivity", "Yay! Config was fetched from the server.");
                } else {
                    Log.e("TAG", "Failed to fetch. Using Cached Config.");
                    config = ParseConfig.getCurrentConfig();
                    MapsActivity.config = config;
                }

                Log.d("MapsActivity", "Config updated");

                // The second argument is used whenever the remote config lacks the key.
                NoteMaker.minRunLength = MapsActivity.config.getInt("min_allungo", 100);
                RouteInstruction.compact = MapsActivity.config.getBoolean("allungo_is_a_vista", false);
                routingMode = MapsActivity.config.getInt("routing", 0);
                followingEnabled = MapsActivity.config.getBoolean("nascondi_note_bivi", true);

                // Each URL comes from the remote key, then the stored preference, then the
                // built-in address, in that order. The result is written back so the next onCreate
                // starts from the last known value, even offline.
                tileServerUrl = MapsActivity.config.getString("android_tile_provider", PreferencesHelper.getString2("TILE_SERVICE_URL", "http://maptiles.example/osm_tiles/%d/%d/%d.png"));
                tileServerNightUrl = MapsActivity.config.getString("android_tile_night_provider", PreferencesHelper.getString2("TILE_NIGHT_SERVICE_URL", "http://maptiles.example/osm_tilesNight/%d/%d/%d.png"));
                PreferencesHelper.putString("TILE_SERVICE_URL", tileServerUrl);
                PreferencesHelper.putString("TILE_NIGHT_SERVICE_URL", tileServerNightUrl);

                TomTomRouteService.apiKey = config.getString("tk");

                MainApplication.defaultValue = MapsActivity.config.getString("android_a");
                NoteStrings.androidB = MapsActivity.config.getString("android_b");

                // The dialog appears only when the remote "latest_version" is greater than 162. A
                // missing key defaults to 162, so it shows nothing.
                if (162 < MapsActivity.config.getInt("latest_version", 162)) {
                    showNewVersionDialog();
                }
            }

        });

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // These stored values are read synchronously at creation. The config callback may run
        // later and replace both fields.
        tileServerUrl = PreferencesHelper.getString2("TILE_SERVICE_URL", "http://maptiles.example/osm_tiles/%d/%d/%d.png");
        tileServerNightUrl = PreferencesHelper.getString2("TILE_NIGHT_SERVICE_URL", "http://maptiles.example/osm_tilesNight/%d/%d/%d.png");

        labels = getResources().getStringArray(R.array.levels);
        connectionWarnings = getResources().getStringArray(R.array.connection_warnings);
        loadingMessages = getResources().getStringArray(R.array.note_warnings);

        // The tag is built as language-country, for example "en" and "US" give "en-US".
        localeTag = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

        currentUser = ParseUser.getCurrentUser();

        if (currentUser != null) {
            currentUser.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e != null) {
                        boolean doSave = false;
                        int points = PreferencesHelper.getInt2("USER_POINTS", 0);
                        int kms = PreferencesHelper.getInt2("USER_KMS", 0);

                        // The larger of the server and local counters wins. For example, server
                        // 120 and local 150 sends 150 to the server, while server 150 and local
                        // 120 writes 150 to the local preference. Equal values only rewrite the
                        // preference, so nothing is saved.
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

                        // The user is saved only when at least one counter was raised.
                        if (doSave) {
                            currentUser.saveEventually();
                        }
                    }
                }
            });

        }


        mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }

        NoteMaker.appContext = this;

        loadNoteStrings();

        // The answer comes back through onActivityResult with request code 0. If no activity
        // handles the check, the exception leads to the dialog instead.
        try {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent, 0);
        } catch (Throwable t) {
            t.printStackTrace();
            showTtsNotEnabledDialog();
        }

        autoveloxDatabase = new AutoveloxDatabase(this);

        // If this fails, the error is reported and the static dataManager keeps its previous
        // value.
        try {
            VoiceRecognizer.setActivity(this);
            dataManager = VoiceRecognizer.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
            MainApplication.reportError(e, false);
        }

        instructionsEnabled = PreferencesHelper.getBoolean2("NAVSWITCH", true);

        mapView = (MapView) findViewById(R.id.mapView);
        // The restored map state must reach mapView.onCreate before getMapAsync is called, which
        // is why the permission check comes last.
        mapView.onCreate(mapViewBundle);


        checkPermissionsAndLoadMap();

    }

    /**
     * Only permissions not yet granted are requested. Permissions the platform grants at install
     * time, such as INTERNET, never enter the list. The map loads at once only when the list is
     * empty.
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

            // Request code 17 must match the case in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    permissionsList.toArray(new String[0]),
                    17);
        } else {
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 17: {
                int i;
                if (grantResults.length == 0) {
                    showPermissionDialog();
                }
                // The loop stops at the first denial, so i equals the array length only when every
                // permission was granted.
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
     * Yes runs the permission check again, and No only dismisses, which leaves the map unloaded.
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
     * This runs on the Timer's own thread, not the UI thread. Any Throwable from onNewLocation is
     * caught because an uncaught exception would end the Timer's thread and stop all later runs.
     */
    private class LocationUpdateTask extends TimerTask {

        @Override
        public void run() {
            // Use the latest known point
            lastLocation = MapsActivity.getLastKnownLocation();

            //only update the location if we actually got one
            if (lastLocation != null) {
                try {
                    onNewLocation(lastLocation);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

        }

    }

    @Override
    public void onStart() {
        if (MapsActivity.this.mapView != null) {
            MapsActivity.this.mapView.onStart();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (MapsActivity.this.mapView != null) {
            MapsActivity.this.mapView.onStop();
        }
        super.onStop();

        // The list is cleared only after a successful save, so objects that failed to save are
        // tried again on the next pause or stop.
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

    @Override
    public void onResume() {
        if (MapsActivity.this.mapView != null) {
            MapsActivity.this.mapView.onResume();
        }

        int lastLevel;

        Log.d("MapsActivity", "onResume");

        lastLevel = PreferencesHelper.getInt2("LEVEL", 0);
        // A stored level 3 is lowered to 2 and saved back, so labels and the server never receive
        // 3.
        if (lastLevel == 3) {
            lastLevel = 2;
            PreferencesHelper.putInt("LEVEL", 2);
        }

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        // The level is pushed to the installation on every resume. If a user is signed in, it also
        // goes to the user along with the installation id.
        installation.put("level", lastLevel);
        installation.saveEventually();

        if (ParseUser.getCurrentUser() != null) {
            ParseUser currentUser = ParseUser.getCurrentUser();
            currentUser.put("installationId", installation.getInstallationId());
            currentUser.put("level", lastLevel);
            currentUser.saveEventually();
        }

        // Only level 1 shows the base label, and every other value shows the expert label.
        // labels[lastLevel] needs the levels array to have at least lastLevel + 1 entries.
        levelNumberText.setText(lastLevel == 1 ? getResources().getString(R.string.level_base) : getResources().getString(R.string.level_expert));
        levelNameText.setText(labels[lastLevel]);

        super.onResume();

        // Recentring needs both the location manager and the map. The map is only set once loading
        // finishes.
        if (locationManager != null && mapboxMap != null) {
            recenterCamera();
        }

        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // The flag is stored before the tour is shown, so the tour appears at most once, and never
        // on the very first open.
        if (!PreferencesHelper.getBoolean2("FIRST_OPEN", true) && !PreferencesHelper.getBoolean2("HELP_SHOWN", false)) {
            PreferencesHelper.putBoolean("HELP_SHOWN", true);
            helpDialog.showNext();
        }
    }

    @Override
    public void onPause() {
        if (MapsActivity.this.mapView != null) {
            MapsActivity.this.mapView.onPause();
        }
        super.onPause();
        // The accelerometer listener is removed here and registered again in onResume, so readings
        // stop while the screen is paused.
        sensorManager.unregisterListener(this);

        // The same save runs in onStop, and whichever call succeeds clears the list.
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

    @Override
    public void onNewIntent(Intent intent) {
        // Extras of an intent delivered to the running instance are handled the same way here.
        super.onNewIntent(intent);
        Log.d("MapsActivity", "onNewIntent");

        this.handleIntentExtras(intent);
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        if (MapsActivity.this.mapView != null) {
            RelativeLayout.LayoutParams mapParams = (RelativeLayout.LayoutParams) MapsActivity.this.mapView.getLayoutParams();

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The negative bottom margin stretches the map past the bottom of the screen. For
                // example, a portrait height of 1800 gives a margin of -1000, and a landscape
                // width of 2200 gives -1000.
                mapParams.bottomMargin = -(int) (MapsActivity.this.mapView.getWidth() / 2.2d);
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mapParams.bottomMargin = -(int) (MapsActivity.this.mapView.getHeight() / 1.8d);
            }

            MapsActivity.this.mapView.setLayoutParams(mapParams);
        }

        // Orientations other than landscape and portrait keep the previous ratio.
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
     * Back never leaves directly; only the confirming button finishes the activity.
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

}
