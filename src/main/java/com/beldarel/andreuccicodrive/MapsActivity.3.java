package com.beldarel.andreuccicodrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.guidance.RouteInstruction;
import com.beldarel.andreuccicodrive.guidance.RouteItem;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.beldarel.andreuccicodrive.util.ShareHelper;
import com.beldarel.andreuccicodrive.util.ThreadUtils;
import com.beldarel.andreuccicodrive.views.DelayAutoCompleteTextView;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.RoutePoint;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;
import solar.calc.times.SunTimes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

public class MapsActivity extends FragmentActivity
        implements
        SensorEventListener,
        LocationListener,
        MapboxMap.OnMarkerClickListener,
        OnMapReadyCallback
{
    public static String firstSharedText;
    public static String secondSharedText;
    public static String thirdSharedText;
    public static String fourthSharedText;


    private MapboxMap mapboxMap;

    private int currentLevel;

    private DelayAutoCompleteTextView originField;
    private DelayAutoCompleteTextView destinationField;

    private double distanceTraveled;

    private Marker startMarker;
    private Marker finishMarker;
    private ArrayList<LatLng> waypoints;
    private ArrayList<Polyline> routePolylines;
    private HashMap<Polyline, Route2> polylineData;
    private Hashtable<Marker, RouteItem> markerData;
    private ArrayList<Marker> markers;

    private View editPanel;
    private TextView distanceTextView;

    private LocationComponent locationComponent;

    private View splashView;
    private MapView mapView;
    private ImageButton micButton;

    String[] labels;
    IconFactory iconFactory;
    Drawable arrowRound,arrowNorthLeft,arrowNorthRight,arrowSouthLeft,arrowSouthRight,arrowKLeft,arrowIcon;
    Drawable arrowF,arrowDrawable,arrowTRight;
    Icon icon;

    private double mapHeightRatio = 0.08;

    private boolean cameraLocked;

    int[][] colorTable;


    private class LocationUpdateTask extends TimerTask
    {
        /**
         * This runs on the timer thread. Any Throwable is caught, because an uncaught one would
         * end the timer thread and stop further updates.
         */
        @Override
        public void run()
        {
            lastLocation = getLastKnownLocation();
            if( lastLocation != null )
            {
                try {
                    onNewLocation(lastLocation);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
    }




    private void setupExitButton()
    {
        // The button is looked up inside nav_view, and the listener is attached only if it is
        // found there.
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

    public void addMarker( LatLng p, String label )
    {
        // Only one finish marker exists at a time, and the previous one is removed first.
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

        // The camera is locked and tracking is stopped so the view is not pulled away from the
        // chosen point.
        cameraLocked = true;

        if( locationComponent != null )
            locationComponent.setCameraMode( CameraMode.NONE );

        resetSearchUi();
        requestRoute( 3, false );
    }

    @Override
    public void onMapReady(final MapboxMap mapboxMap) {
        Log.d("MapsActivity", "map ready");
        this.mapboxMap = mapboxMap;

        mapboxMap.getInfoWindowAdapter();
        mapboxMap.setInfoWindowAdapter(new MapboxMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(@NonNull final Marker marker) {
                // Markers without a RouteInstruction get null, which lets Mapbox show its default
                // info window.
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
                            Address fav = new Address(marker.getPosition().getLatitude(), marker.getPosition().getLongitude(), String.format("%f, %f", marker.getPosition().getLatitude(), marker.getPosition().getLongitude()), 2, (new Date()).getTime());
                            fav.save();
                        }
                    });
                    ImageView iEdit = v.findViewById(R.id.editImage);
                    // The edit action is offered only at level 8. At other levels its icon is
                    // removed from the layout.
                    if (currentLevel != 8)
                        iEdit.setVisibility(View.GONE);
                    else {
                        iEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The item is looked up again at click time rather than captured
                                // from the enclosing call.
                                RouteInstruction item = (RouteInstruction) MapsActivity.this.markerData.get(marker);
                                distanceTextView.setText((item.link != null) ? item.link.getName() : item.speechText());
                                editPanel.setTag(item);
                                editPanel.setVisibility(View.VISIBLE);
                                // This is posted so focus and the forced keyboard are requested
                                // after the panel's visibility change has been applied.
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

        // The cast requires mapView to sit in a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mapView.getLayoutParams();
        if( this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // The negative bottom margin stretches the map past the bottom edge. A height of 1800
            // px gives a margin of -1000 px, and in landscape a width of 2200 px gives the same. A
            // view not laid out yet has size 0, so the margin becomes 0.
            params.bottomMargin = - (int) (mapView.getWidth() / 2.2);
        }
        else {
            params.bottomMargin = - (int) (mapView.getHeight() / 1.8);
        }
        mapView.setLayoutParams(params);


        mapboxMap.getUiSettings().setCompassMargins(0,250,25,0);
        // This keeps the compass visible while the map faces north.
        mapboxMap.getUiSettings().setCompassFadeFacingNorth(false);

        arrowRound = getResources().getDrawable(R.drawable.arrow_round);
        arrowNorthLeft = getResources().getDrawable(R.drawable.arrow_n_l);
        arrowNorthRight = getResources().getDrawable(R.drawable.arrow_n_r);
        arrowSouthLeft = getResources().getDrawable(R.drawable.arrow_s_l);
        arrowSouthRight = getResources().getDrawable(R.drawable.arrow_s_r);
        arrowKLeft = getResources().getDrawable(R.drawable.arrow_k_l);
        arrowIcon = getResources().getDrawable(R.drawable.arrow_k_r);
        arrowF = getResources().getDrawable(R.drawable.arrow_f);
        arrowDrawable = getResources().getDrawable(R.drawable.arrow_t_l);
        arrowTRight = getResources().getDrawable(R.drawable.arrow_t_r);

        mapboxMap.addOnCameraMoveStartedListener(new MapboxMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Only user gestures lock the camera. Tracking is switched off so the location
                // component stops pulling the view back while the user pans.
                if (reason == MapboxMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    cameraLocked = true;
                    if (locationComponent != null)
                        locationComponent.setCameraMode(CameraMode.NONE);
                }

                // polylines are as wide as the current zoom level
                if (distanceTraveled != MapsActivity.this.mapboxMap.getCameraPosition().zoom) {
                    distanceTraveled = MapsActivity.this.mapboxMap.getCameraPosition().zoom;
                    if (routePolylines != null) {
                        for (Polyline r : routePolylines) {
                            r.setWidth((float) distanceTraveled);
                        }
                    }
                }
            }
        });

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
                // The lists are created lazily, because the first long press can come before any
                // route has been loaded.
                if( markers == null )
                    markers = new ArrayList<Marker>();
                markers.add(m);

                if (waypoints == null)
                    waypoints = new ArrayList<LatLng>();
                waypoints.add(point);
                micButton.setTag("SUBMIT");
                micButton.setImageResource(R.drawable.appbar_navigate_next);
                // The first press appends its point to the destination field. The second
                // overwrites both fields with points 0 and 1. Every later press appends ";lat,lon"
                // to the destination.
                if (waypoints.size() == 2)
                {
                    LatLng start = waypoints.get(0);
                    LatLng finish = waypoints.get(1);
                    // Locale.US keeps '.' as the decimal mark, so the ',' and ';' separators stay
                    // unambiguous.
                    originField.setText(String.format(Locale.US,"%.5f,%.5f", start.getLatitude(), start.getLongitude() ));
                    destinationField.setText(String.format(Locale.US,"%.5f,%.5f", finish.getLatitude(), finish.getLongitude() ));
                }
                else{
                    String content = destinationField.getText().toString();
                    destinationField.setText(String.format(Locale.US,"%s%.5f,%.5f",content.equals("")?"":content+";", point.getLatitude(), point.getLongitude() ));
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        mapboxMap.setOnPolylineClickListener(new MapboxMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(@NonNull Polyline polyline) {
                // Polyline clicks are ignored until a route has been drawn and polylineData has
                // been created.
                if (polylineData == null)
                    return ;
                Route2 route = polylineData.get(polyline);
                highlightRoute(route, 0);
            }
        });


        if( getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            mapHeightRatio = 0.02d;
        else
            mapHeightRatio = 0.08d;

        // Because widths follow the zoom, this also bounds polyline widths to between 4 and 17.
        mapboxMap.setMaxZoomPreference(17d);
        mapboxMap.setMinZoomPreference(4d);

        // Without a last known location, the light style is always used.
        Location location = getLastKnownLocation();
        if( location != null ) {
            // the dark style is used once the second computed time of the day has passed
            Calendar darkStyleFrom = SunTimes.getSunTimes(Calendar.getInstance(), location.getLatitude(), location.getLongitude())[1];
            if( Calendar.getInstance().after(darkStyleFrom)) {
                mapboxMap.setStyle("mapbox://styles/mapbox/dark-v10", new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // setUpMap runs only once the style has loaded, because the location
                        // component is activated with mapboxMap.getStyle().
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


        try {
            // A missing location permission surfaces here as a SecurityException. The camera move
            // below runs in either case.
            startLocationService();
        }
        catch( SecurityException ex )
        {
            checkPermissionsAndLoadMap();
        }
        moveCameraToUserLocation();


        ThreadUtils.runDelayed(new Runnable() {
            @Override
            public void run() {
                // Posting to splashView runs the view change on the UI thread, 3000 ms after the
                // map is ready.
                splashView.post(new Runnable() {
                    @Override
                    public void run() {
                        splashView.setVisibility( View.GONE );
                        /* SHOW FIRST OPEN */
                        if( PreferencesHelper.getBoolean( "FIRST_OPEN", true ) )
                        {
                            // The flag is cleared before Welcome starts, so it shows only once. On
                            // that first open the launch intent is not handled.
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

    @SuppressLint("MissingPermission")
    private void setUpMap(MapboxMap mapboxMap) {
        locationComponent = mapboxMap.getLocationComponent();
        // The same drawable is used for every state, so a stale location looks the same as a fresh
        // one.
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


    private void handleLaunchIntent()
    {
        Intent intent = getIntent();
        handleIntentExtras( intent );
    }

    private void handleIntentExtras( Intent intent )
    {
        // Returning before the intent is marked as managed leaves it to be handled on a later
        // call, once the map exists.
        if( mapboxMap == null)
            return ;

        Uri uri = intent.getData();

        String scheme = intent.getScheme();
        // The "managed" extra marks the intent as handled, so later calls with the same intent do
        // nothing.
        if( ( uri != null ) && !intent.getBooleanExtra("managed", false)) {
            String path = null;

            Log.d("MapsActivity", scheme);
            Log.d("MapsActivity", uri.toString() );

            // This is set before parsing, so an intent whose wp parameter is empty is still
            // treated as handled.
            intent.putExtra( "managed", true );

            path = uri.getPath();



            if( ( path != null ) && ( path.equals("/route") ) )
            {
                String waypointsString = uri.getQueryParameter( "wp" );
                if( waypointsString == null || waypointsString.length() == 0 )
                    return ;

                clearRouteOverlays(true);

                // The expected format is "lat,lon;lat,lon;...". For wp=1,2;3,4;5,6 the start
                // marker goes at 1,2, the finish at 5,6, and only 3,4 stays in waypoints.
                String[] points = waypointsString.split(";");
                waypoints = new ArrayList<LatLng>();
                for (String p : points) {
                    String[] coordParts = p.split(",");
                    // Each pair must be "lat,lon" with numeric parts, otherwise this throws after
                    // the overlays have already been cleared.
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
                // With a single point, the start and finish markers share it, the first removal
                // empties the list, and the second is skipped.
                if (waypoints.size() > 0)
                    waypoints.remove(waypoints.size() - 1);
                if (waypoints.size() > 0)
                    waypoints.remove(0);

                requestRoute( 1, true );
                Log.d("MapsActivity", "waypoints " + points);
            }
            else if( ( path != null ) && ( path.equals("/geopoint") ) )
            {
                String coordinates = uri.getQueryParameter( "p" );
                Log.d("MapsActivity", "coordinates " + coordinates );
                String[] coordParts = coordinates.split(",");
                LatLng p = new LatLng(Double.parseDouble(coordParts[0]), Double.parseDouble(coordParts[1]));

                // The point replaces any existing finish marker and a route is requested to it.
                addMarker(p, "pos");
            }
            else if( ( path != null ) && ( path.equals("/geo") ) )
            {
                String coordinates = uri.getQueryParameter( "p" );
                Log.d("MapsActivity", "coordinates " + coordinates );
                String[] coordParts = coordinates.split(",");
                LatLng p = new LatLng(Double.parseDouble(coordParts[0]), Double.parseDouble(coordParts[1]));

                addMarker(p, "pos");
            }
            else
            {
                loadGpxIntent(intent);
            }

        }

    }


    private boolean isInsideAppData(File f) throws IOException
    {
        // Both sides are canonical, so ".." segments and symlinks are resolved before the prefix
        // comparison.
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = f.getCanonicalPath();
        // The separator suffix stops a sibling directory from matching by prefix alone. For a data
        // dir /data/data/pkg, the path /data/data/pkg2/x is not inside it, while /data/data/pkg/x
        // is.
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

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
                        File canonical = f.getCanonicalFile();
                        // A file URI that resolves into this app's own data directory is never
                        // read.
                        if( isInsideAppData(canonical) )
                            return;
                        is = new FileInputStream(canonical);
                    }
                    else if ("content".equals(scheme)) {
                        is = getContentResolver().openInputStream(uri);
                    }
                    else
                    {
                        URL u = new URL(uri.toString());
                        // File and jar URLs are refused here, so local files can only arrive
                        // through the file branch and its data-directory check.
                        if( "file".equalsIgnoreCase(u.getProtocol()) || "jar".equalsIgnoreCase(u.getProtocol()) )
                            return;
                        is = u.openStream();
                    }

                    // perform file parsing to retrieve the plain old gpx java object
                    try {
                        parsedGpx = new GPXParser().parse(is);
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showAlert( getResources().getString(R.string.warning), getResources().getString(R.string.gpx_not_valid) );
                        // A stream that opened but did not parse shows a warning. Failures while
                        // opening, handled below, are only logged.
                        return;
                    }
                } catch( Exception ex )
                {
                    ex.printStackTrace();
                    return;
                }

                {
                    // Content is taken in this order: routes, then waypoints, then tracks. Only
                    // the first route is used.
                    List<Route> routes = parsedGpx.getRoutes();
                    if( ( routes != null ) && ( routes.size() > 0 ) ) {
                        Route r = (Route)( routes.toArray() )[0];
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
                        List<Track> waypoints = parsedGpx.getTracks();
                        Log.d("MapsActivity", "tracks " + waypoints );
                        MapsActivity.this.waypoints = new ArrayList<LatLng>();
                        // All segments of all tracks are flattened, in file order, into one point
                        // list.
                        for( Track wp : waypoints ) {
                            List<TrackSegment> trackSegments = wp.getTrackSegments();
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





                if( waypoints != null ) {
                    // Map markers must be changed on the UI thread, because parsing ran in the
                    // background.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            clearRouteOverlays( true );
                            // The first point becomes the start marker and the last becomes the
                            // finish. Only the points between them are passed on to requestRoute.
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

}
