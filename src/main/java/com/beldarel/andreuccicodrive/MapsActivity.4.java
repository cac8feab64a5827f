package com.beldarel.andreuccicodrive;

import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.GraphhopperRouteAdapter;
import com.beldarel.andreuccicodrive.adapter.RouteAdapter;
import com.beldarel.andreuccicodrive.adapter.TomTomRouteService;
import com.beldarel.andreuccicodrive.guidance.Instruction2;
import com.beldarel.andreuccicodrive.guidance.RouteItem;
import com.beldarel.andreuccicodrive.util.Analytics;
import com.beldarel.andreuccicodrive.util.ItemList;
import com.beldarel.andreuccicodrive.util.PreferencesHelper;
import com.beldarel.andreuccicodrive.util.ThreadUtils;
import com.beldarel.andreuccicodrive.views.DelayAutoCompleteTextView;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.parse.ParseConfig;
import com.wang.avi.AVLoadingIndicatorView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TimerTask;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import solar.calc.times.SunTimes;

/**
 * Activity that plans routes, draws them on the Mapbox map and re-plans during navigation. Route
 * requests run on background threads, and every map or view change is posted back to the UI
 * thread.
 */
public class MapsActivity extends FragmentActivity implements SensorEventListener, LocationListener,
        MapboxMap.OnMarkerClickListener, OnMapReadyCallback {

    public static String analyticsApiKey;
    public static String currentRoad;
    public static String currentCity;
    public static String currentAddress;

    private MapboxMap map;
    private int currentLevel;

    private ItemList<RouteItem> routeSteps;
    private RouteAdapter currentRouteService;

    private DelayAutoCompleteTextView originField;
    private DelayAutoCompleteTextView destinationField;
    private ListView routeListView;

    String[] connectionWarnings;

    private double distanceTraveled;

    private Marker startMarker;
    private Marker finishMarker;
    private ArrayList<LatLng> waypoints;
    private ArrayList<Polyline> routePolylines;
    private HashMap<Polyline,Route2> polylineData;
    private Hashtable<Marker,RouteItem> markerData;
    private ArrayList<Marker> markers;
    private Route2 activeRoute;

    private boolean tiltEnabled;

    private LocationComponent locationComponent;

    private ListView addressListView;
    private boolean cameraLocked;

    AVLoadingIndicatorView loadingIndicator;

    private ImageButton micButton;

    RelativeLayout calculatingPanel;
    TextView calculatingText;
    private boolean recalculating;

    /**
     * Read by loadOfflineGraph, so it has to be set before any recalculation runs.
     */
    public static ParseConfig config;

    Drawable arrowIcon;
    Drawable arrowRound;
    Drawable arrowNorthLeft;
    Drawable arrowSouthLeft;
    IconFactory iconFactory;
    Drawable extraIcon;

    /**
     * Polyline colors in route order. Index 0 is also used for the recalculated route.
     */
    private static final int[] routeColors = {-15386272, -5627256, -14505336};

    /**
     * Does nothing when there is no last known location. Otherwise it points north at zoom 17,
     * with 60° tilt when tilt is enabled.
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
            // The field is overwritten with 17 and that value is used as the zoom.
            distanceTraveled = 17;

            CameraPosition position = new CameraPosition.Builder()
                    .bearing(0.0) // Align bearing to north
                    .target(latLng) // Set the camera target
                    .zoom(distanceTraveled) // Set the zoom
                    .tilt(tiltEnabled ? 60d : 0d) // Set the camera tilt
                    .build(); // Creates a CameraPosition from the builder
            map.moveCamera(CameraUpdateFactory
                    .newCameraPosition(position));
        }
    }

    /**
     * Runs on the timer thread, not the UI thread. Any Throwable is caught because an uncaught
     * exception would end a java.util.Timer thread and cancel all later runs.
     */
    private class LocationUpdateTask extends TimerTask {
        @Override
        public void run() {
            lastLocation = getLastKnownLocation();
            if (lastLocation!=null) {
                try {
                    onNewLocation(lastLocation);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Switches between the light and the dark map style at sunset and sunrise
    private void updateLocationState(Location location) {
        // Compares the current time with today's sunset and tomorrow's sunrise. The light style
        // changes to dark after sunset. Any other style changes back to light only after
        // tomorrow's sunrise.
        Calendar cal = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        SunTimes calculator = null;
        Calendar[] sunTimes=calculator.getSunTimes(cal, location.getLatitude(), location.getLongitude());
        final Calendar sunriseTomorrow =calculator.getSunTimes(tomorrow, location.getLatitude(), location.getLongitude())[0];
        final Calendar sunsetToday =sunTimes[1];
        final Calendar current = Calendar.getInstance();
        // Style changes must happen on the UI thread, so the decision is made there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("mapbox://styles/mapbox/light-v10".equals(map.getStyle())) {
                    if (current.after(sunsetToday)) {
                        map.setStyle("mapbox://styles/mapbox/dark-v10");
                    }
                } else {
                    if (current.after(sunriseTomorrow)) {
                        map.setStyle("mapbox://styles/mapbox/light-v10");
                    }
                }
            }
        });
    }

    /**
     * The config value is a comma-separated list of country keys; if it is missing, nothing is
     * loaded. Each key needs "<key>.bounds" and "<key>.graphhopper" preferences, and keys without
     * bounds are skipped. For "a,b", "a.bounds" is tested first. The first box containing the
     * location wins, so at most one graph is loaded.
     */
    private void loadOfflineGraph(Location location) {
        String offline_countries = config.getString("offline_countries");
        if (offline_countries == null) {
            return;
        }
        String[] countries = offline_countries.split(",");
        for (String country: countries) {
            String bounds = PreferencesHelper.getString2(country+".bounds",null);
            if (bounds!=null) {
                BoundingBox countryBounds =BoundingBox.fromString(bounds);
                if (countryBounds.contains(new LatLong(location.getLatitude(),location.getLongitude()))) {
                    GraphhopperRouteAdapter.loadGraph(PreferencesHelper.getString2(country+".graphhopper",null));
                    break;
                }
            }
        }


    }

    /**
     * The keyboard can be hidden only when some view has focus, because its window token is
     * needed.
     */
    private void resetSearchUi() {
        routeListView.setVisibility(View.GONE);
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
     * Polylines and instruction markers are always removed. Start, finish and extra markers are
     * removed only when allMarkers is true. Setting markers to null makes executeRoute create a
     * new finish marker instead of reusing the last one.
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
     * TomTom is always tried first. executeRoute switches to Graphhopper on error.
     */
    private void requestRoute(int maxRoutes, boolean disableTraffic) {
        executeRoute(new TomTomRouteService(this,maxRoutes), disableTraffic);
    }

    /**
     * @param routeService instance of a RouteAdapter subclass
     */
    private void executeRoute(final RouteAdapter routeService, final boolean disableTraffic) {
        calculatingPanel.setVisibility(View.VISIBLE);
        calculatingText.setText(getString(R.string.maps_calculate_route));
        loadingIndicator.show();

        routeService.setListener(new RouteAdapter.RouteListener() {
            @Override
            public void onRoutesReady(final List<Route2> routes, final RouteAdapter adapter) {
                // Waypoints are cleared on every reply, even an empty one, so the next request
                // starts from fresh input. With no routes the method returns and leaves the UI as
                // it is.
                waypoints = null;
                if (routes.size() == 0) {
                    return;
                }
                // The listener may be called off the UI thread, so all view and map work is
                // posted.
                loadingIndicator.post(new Runnable() {
                    @Override
                    public void run() {
                        routeListView.setAdapter(adapter);
                        loadingIndicator.hide();
                        calculatingText.setText("");
                        calculatingPanel.setVisibility(View.GONE);

                        routePolylines = new ArrayList<>(routes.size());
                        polylineData = new HashMap<>();
                        int i=0;
                        for (Route2 route: routes) {
                            int color = routeColors[i];
                            Polyline polyline = map.addPolyline(new PolylineOptions().addAll(route.points).width(20).color(color));
                            routePolylines.add(polyline);
                            polylineData.put(polyline,route);
                            route.polyline = polyline;
                            i++;
                        }
                        // Stops location tracking from moving the camera away from the route
                        // overview.
                        cameraLocked = true;
                        if (locationComponent!=null) {
                            locationComponent.setCameraMode(CameraMode.NONE);
                        }

                        // The first route is highlighted by default.
                        highlightRoute(routes.get(0), 0);
                        CameraPosition position = new CameraPosition.Builder(map.getCameraPosition()).zoom(12).tilt(tiltEnabled ? 60d: 0d).build();
                        map.moveCamera(CameraUpdateFactory.newCameraPosition(position));

                        currentRouteService = adapter;
                        boolean trafficDisabled = disableTraffic;
                    }
                });
            }

            @Override
            public void onError(final Throwable e, final RouteAdapter adapter) {
                Log.e("MapsActivity", "RoutesException " + e.getMessage());
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A TomTom failure is retried once with Graphhopper, using the same
                            // maximum route count and with traffic off. A Graphhopper failure ends
                            // with an alert, so the fallback never repeats.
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
            public void onRouteSelected(Route2 route, int routeIndex) {
                highlightRoute(route, routeIndex);
            }
        });
        // Point order is start, then waypoints, then finish. With a start marker the points are
        // the marker plus any waypoints. With no start and exactly one waypoint, the current
        // location comes first. With several waypoints they are used as given. With none, only the
        // current location is used.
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
                    // Without a location there is nothing to route from. UI cleanup is posted and
                    // no request is sent.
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
        if (finishMarker != null) {
            points.add(finishMarker.getPosition());
        } else {
            if (markers!=null) {
                // When no finish marker exists, the finish is taken from the last existing marker
                // or created at the last point. In that case it is not appended, so the last point
                // already serves as the finish.
                finishMarker = markers.get(markers.size()-1);
            } else {
                LatLng latLng = points.get(points.size() - 1);
                finishMarker = map.addMarker(new MarkerOptions().position(latLng).title("Arrivo").icon(iconFactory.fromResource(R.drawable.finish_flag)).snippet(latLng.toString()));
            }
        }
        // The snippet is read here, before switching threads, because Marker objects belong to the
        // UI thread.
        final String snippet = finishMarker.getSnippet();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // A bearing of -1 is passed here, whereas recalculation passes the device
                    // bearing.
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
     * Starts a recalculation. It marks the recalculating state, reports the level to analytics,
     * shows the panel and asks TomTom for up to 3 routes.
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
     * Points are the current location, the remaining WAYPOINT instructions after index, and then
     * the finish.
     */
    private void recalculateWithRouter(final RouteAdapter router, final Location myLocation, final int index) {
        speak(getString(R.string.maps_speech_recalculate_route));
        router.setListener(new RouteAdapter.RouteListener() {
            @Override
            public void onRoutesReady(final List<Route2> routes, final RouteAdapter adapter) {
                // Only the first returned route is used.
                final Route2 route = routes.get(0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waypoints = null;
                        // The old active polyline is removed from the map and from polylineData
                        // before the new one is drawn.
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
                        Polyline polyline = map.addPolyline(new PolylineOptions().addAll(route.points).width(20).color(color));
                        routePolylines.add(polyline);
                        polylineData.put(polyline,route);
                        route.polyline = polyline;

                        resetSearchUi();

                        showNavigationPanels(route);
                        onStartNavigation(null);
                    }
                });
                // This assignment happens on the listener's thread, not the UI thread.
                currentRouteService = adapter;
            }

            @Override
            public void onError(Throwable e, final RouteAdapter adapter) {
                Log.e("MapsActivity", "RoutesException ", e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter instanceof TomTomRouteService) {
                            // When TomTom fails, Graphhopper is tried with the same location and
                            // index. The spoken announcement at the top of recalculateWithRouter
                            // plays again.
                            recalculateWithRouter(new GraphhopperRouteAdapter(MapsActivity.this,adapter.getMaxRoutes()), myLocation, index);
                        } else {
                            waypoints = null;
                            loadingIndicator.hide();
                            calculatingText.setText("");
                            calculatingPanel.setVisibility(View.GONE);
                            showAlert(getString(R.string.warning), getString(R.string.maps_routes_error));
                            // When Graphhopper also fails, the whole recalculation restarts after
                            // 5 s through announceDistance. That restart begins with TomTom again,
                            // so retries continue until one succeeds.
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
            public void onRouteSelected(Route2 route, int routeIndex) {
            }
        });
        // Points are built on the UI thread because they read markers and route steps.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<LatLng> points = new ArrayList<>();
                points.add(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                // keep the waypoints still ahead of the current instruction
                ArrayList<RouteItem> items = routeSteps;
                // The loop starts at the current instruction, is skipped entirely when index is 0,
                // stops before the last item, and never goes past 100. For example, index 3 with
                // 10 steps visits items 3 to 8. The last item is left out because the finish is
                // added separately below.
                for (int i = index; i>0 && i<(items.size()-1) && i<100; i++) {
                    RouteItem item = items.get(i);
                    if (item instanceof Instruction2) {
                        Instruction2 instruction = (Instruction2) item;
                        Log.d("MapsActivity","instruction "+instruction.text);
                        // Only instructions whose label starts with "WAYPOINT" become intermediate
                        // points. Other instructions and notes are just logged.
                        if (instruction.label.startsWith("WAYPOINT")) {
                            points.add(new LatLng(instruction.location.getLatitude(), instruction.location.getLongitude()));
                        }
                    } else {
                        Log.d("MapsActivity","note "+item.toString());
                    }
                }
                if (finishMarker != null) {
                    points.add(finishMarker.getPosition());
                } else {
                    // Without a finish marker, the last route step becomes the finish and a flag
                    // marker is created there.
                    RouteItem point = routeSteps.last();
                    LatLng latLng = new LatLng(point.location.getLatitude(), point.location.getLongitude());
                    finishMarker = map.addMarker(new MarkerOptions().position(latLng).title("Arrivo").icon(iconFactory.fromResource(R.drawable.finish_flag)).snippet(latLng.toString()));
                }
                final String snippet = finishMarker.getSnippet();
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The location is re-read on the background thread. If it is missing,
                            // the panel is hidden and no request is sent.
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

                            // The offline graph is loaded for the country containing the first
                            // point, before the request, so that a Graphhopper fallback can use
                            // it.
                            LatLng first = points.get(0);
                            Location startingPoint = new Location("");
                            startingPoint.setLatitude(first.getLatitude());
                            startingPoint.setLongitude(first.getLongitude());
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
     * After 10 s the last known location is re-read and passed on. That location may be null.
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
}
