package com.beldarel.andreuccicodrive;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.adapter.RouteAdapter;
import com.beldarel.andreuccicodrive.adapter.TomTomRouteService;
import com.beldarel.andreuccicodrive.guidance.RouteItem;
import com.beldarel.andreuccicodrive.guidance.RouteSegment;
import com.beldarel.andreuccicodrive.util.ThreadUtils;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.wang.avi.AVLoadingIndicatorView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapsActivity extends FragmentActivity implements
        SensorEventListener, LocationListener,
        MapboxMap.OnMarkerClickListener, OnMapReadyCallback {

    public static String currentAddress;
    public static String currentRoad;
    public static String analyticsApiKey;
    /**
     * This is static so the static getLastKnownLocation can reach it without an activity instance.
     */
    public static LocationManager locationManager;

    /**
     * The colors are opaque ARGB (alpha 0xFF). Only the first is used when a recalculated route is
     * drawn.
     */
    private static final int[] routeColors = {
        0xFF153960, 0xFFAA2288, 0xFF22AA88
    };

    private MapboxMap mapboxMap;
    private Location lastLocation;
    private Timer locationTimer;
    private ParseObject currentRoute;
    private Date lastPointTime;
    private RouteAdapter currentRouteService;
    private TextView speedText;

    // messaggi mostrati a rotazione durante il calcolo del percorso
    String[] connectionWarnings;

    private Marker finishMarker;
    private ArrayList<Polyline> routePolylines;

    private Polyline selectedPolyline;
    private int selectedPolylineColor;
    private HashMap<Polyline, Route2> polylineData;
    private Hashtable<Marker, RouteItem> markerData;

    private Route2 activeRoute;
    private boolean tiltEnabled;
    private boolean isNavigationStarting;
    private float accelX;
    private float accelY;
    private float accelZ;
    private LocationComponent locationComponent;
    private TextView kmsText;
    private LinearLayout bottomLayout;
    AVLoadingIndicatorView loadingIndicator;
    RelativeLayout calculatingPanel;
    TextView calculatingText;
    String[] labels;
    IconFactory iconFactory;
    Drawable arrowRound;
    Drawable arrowNorthLeft;
    Drawable arrowNorthRight;
    Drawable markerDrawable;
    Icon markerIcon;
    private ArrayList<ParseObject> pendingParseObjects = new ArrayList<>();
    private boolean cameraLocked;
    private double lastDistance;
    private boolean recalculating;
    private int lastNoteIndex;
    private boolean isCameraMoving;
    private int retryCount;
    private int stepIndex;

    private class LocationUpdateTask extends TimerTask {
        @Override
        public void run() {
            lastLocation = getLastKnownLocation();

            // Verifica se la posizione è valida
            if (lastLocation != null) {
                // This runs on the Timer thread. An exception escaping a TimerTask would end the
                // Timer's thread and stop all further updates, so everything is caught here.
                try {
                    // Aggiorna la posizione
                    onNewLocation(lastLocation);
                } catch (Throwable e) {
                    // Stampa l'eccezione per il debug
                    e.printStackTrace();
                }
            }
        }
    }

    private void announceInstruction(final Location location, final int index) {
        final TomTomRouteService service = new TomTomRouteService(this, 3);
        service.setListener(new RouteAdapter.RouteListener() {
            @Override
            public void onRoutesReady(List<Route2> routes, RouteAdapter adapter) {
                // Only the first returned route is used.
                final Route2 route = routes.get(0);
                // mostra il risultato su schermo
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        calculatingPanel.setVisibility(View.VISIBLE);
                        loadingIndicator.show();
                        calculatingText.setText(getString(R.string.maps_update_route));
                        resetSearchUi();

                        recalculating = true;

                        // nascondi la vecchia polilinea
                        if (activeRoute != null) {
                            // The entry is removed from polylineData before the polyline leaves
                            // the map, so the map holds no key for a removed line.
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

                // On failure, a recalculation is scheduled for the current stepIndex. The panel is
                // left as it is.
                scheduleRecalculation(stepIndex);

            }

            @Override
            public void onRouteSelected(Route2 route, int index) {

            }
        });

        // The finish marker is read on the UI thread. The route request itself then runs in the
        // background.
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

                            // This shadows the parameter. It is rebuilt from points[0], which
                            // holds the parameter's coordinates, with an empty provider name.
                            Location location = new Location("");
                            location.setLatitude(start.getLatitude());
                            location.setLongitude(start.getLongitude());

                            updateStartLocation(location);

                            // The user's current bearing goes with the request, along with the
                            // finish marker's snippet.
                            service.requestRoutes(points, userLocation.getBearing(), text);

                            long interval = 1500;
                            // Rotates the warning messages every 1500 ms, wrapping back to the
                            // first, only while the panel is shown. Hiding the panel ends the
                            // cycle. connectionWarnings needs at least one entry.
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

    // evidenzia il percorso
    public void highlightRoute(Route2 route, int index) {
        // Selection changes are ignored while navigation is starting.
        if (isNavigationStarting) {
            Log.d("MapsActivity", "navigation is starting");
            return;
        }

        if (route == null || route.polyline == null) {
            return;
        }

        // The previous line gets back its saved color before the new one is tinted. The new line's
        // own color is stored so the next call can restore it. Selecting the same route twice
        // keeps its original color.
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
            // With the camera locked, location tracking no longer moves the camera away from the
            // highlighted route.
            locationComponent.setCameraMode(CameraMode.NONE);
        }

        resetSearchUi();

        // pronti via
        kmsText.setText(R.string.maps_start);

        showNavigationPanels(route);
    }

    public static Location getLastKnownLocation() {
        // The locationManager static is only set by startLocationService. Before that this returns
        // null, and it also returns null when neither provider has a fix.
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
            // Settings.Secure.getInt throws when the setting is missing. That exception is caught
            // by the outer Throwable handler and the service stays unstarted.
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            // Anything other than high accuracy blocks startup. The only way out of the dialog
            // opens location settings and closes this activity.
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
                        // The polling stops once the activity is finishing or destroyed. Otherwise
                        // it reschedules itself every 1000 ms until GPS is enabled.
                        if (isFinishing() || isDestroyed())
                            return;

                        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (isGpsEnabled)
                        {
                            Log.d("LOGTAG", "GPS ok");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startLocationService();
                                    Log.d("LOGTAG", "maps " + mapboxMap);
                                    if (mapboxMap != null)
                                    {
                                        // The camera moves 1500 ms after restarting, which gives
                                        // the new providers time to deliver a first fix.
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
            // Locations are processed by polling the last known fix every 1000 ms, starting after
            // 1000 ms, on a daemon thread. onLocationChanged only logs. The provider registrations
            // keep the fixes fresh.
            locationTimer.schedule(new LocationUpdateTask(), 1000, 1000);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Log.d("MapsActivity", "exit startLocationService");
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.d("MapsActivity", "onLocationChanged speed:" + location.getSpeed() + " accuracy:" + location.getAccuracy());

    }

    /**
     * This is called from the Timer thread, so view updates go through runOnUiThread.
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
            // least 162 s. The list is cleared only after a successful save.
            if (pendingParseObjects.size() == 18) {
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

        // update the last point time
        lastPointTime = new Date();

        // displays the current speed
        runOnUiThread(new Runnable() {
            public synchronized void run() {
                if (lastLocation != null)
                    speedText.setText("" + (int)(lastLocation.getSpeed() * 3600 / 1000.0f));
            }
        });


        if (tiltEnabled)
            updateNavigation();
    }



    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // This is checked before location, so two nulls return true. Callers passing two possibly
        // null fixes can get a null back as the "better" one.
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

        // The cast to int truncates toward zero. For example, accuracies of 5.0 and 5.9 give a
        // delta of 0, which is neither more nor less accurate. Accuracy is a radius, so a lower
        // value is better.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Worse by more than 10 disqualifies a newer fix, even when it comes from the same
        // provider.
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
        // Two nulls count as equal. A null on one side only counts as different.
        if (a == null)
            return b == null;
        else
            return a.equals(b);
    }

    private void checkRouteDeviation(Location location) {
        // A stationary reading is skipped, so standing still never counts toward leaving the
        // route. activeRoute must be non-null here.
        if (location.getSpeed() == 0) return;

        // controlla che l'utente sia ancora sul percorso
        if (activeRoute.events != null) {
            int i = 0;

            double min = Double.MAX_VALUE;
            double distance = 0;

            // esamina i segmenti, a partire dall'ultimo raggiunto, per verificare la distanza dalla posizione corrente
            while ((lastNoteIndex + i) < activeRoute.events.size() && (isCameraMoving || distance < 800.0)) {
                RouteSegment currentSegment = activeRoute.events.get(lastNoteIndex + i);
                double currentKms = currentSegment.length;

                double distance1 = location.distanceTo(currentSegment.start);
                double distance2 = location.distanceTo(currentSegment.end);

                if (distance1 <= min)
                {
                    min = distance1;
                }

                if (distance2 <= min)
                {
                    min = distance2;
                }

                // controlla anche il punto a metà dei segmenti lunghi
                double distance3;
                // Segments longer than 10 also get a third point measured, built with
                // extendBy(length / 2). For these segments, both endpoints can be far from a user
                // who is still close to the segment itself.
                if (currentKms > 10) {
                    RouteSegment halfSegment = currentSegment.extendBy(currentKms / 2.0);
                    distance3 = location.distanceTo(halfSegment.end);
                    if (distance3 < min)
                    {
                        min = distance3;
                    }
                } else {
                    // With distance3 equal to min, the condition distance3 > min is false, so the
                    // early break below can only fire on segments longer than 10.
                    distance3 = min;
                }

                // Stop early once a close match (under 30) has been seen and this segment's points
                // are all farther than it, meaning the route is moving away from the user again.
                if (distance1 > min && distance2 > min && distance3 > min && min < 30)
                    break;

                distance += currentSegment.length;

                i++;
            }

            double distanceToRoute = min;

            // Within 30 of the route counts as on route. This clears the retry counter, the
            // extended-scan flag and the stored distance.
            if (distanceToRoute < 30) {
                retryCount = 0;
                // The new index is the last segment examined before the scan stopped. A break can
                // never happen on the first pass, because min is then one of that segment's own
                // distances, so i is at least 1 here and lastNoteIndex never moves backwards. For
                // example, with lastNoteIndex 4 and a break at i = 2, the new index is 5.
                lastNoteIndex = i + lastNoteIndex - 1;
                isCameraMoving = false;
                lastDistance = Double.MAX_VALUE;
            }
            else if (!isCameraMoving && distance >= 800.0) {
                Log.d("MapsActivity", String.format("distance > 800 i:%d, min:%f", i + lastNoteIndex, min));
                isCameraMoving = true;
            }
            else if (lastLocation.getAccuracy() < 12 && lastLocation.getSpeed() > 0 && (lastNoteIndex > 0 || min > lastDistance)) {
                // solo quando è in movimento si è effettivamente fuori dal percorso
                retryCount++;
                if (retryCount > 2) {
                    retryCount = 0;
                    Log.d("MapsActivity", String.format("Fuori percorso: %d %f", i + lastNoteIndex, min));
                    announceDistance(lastLocation, stepIndex);
                }
            }
            else{
                retryCount = 0;
                lastDistance = min;
            }

        }
    }

}
