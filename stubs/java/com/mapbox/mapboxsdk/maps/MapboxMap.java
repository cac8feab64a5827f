// Stand-in for the Mapbox Maps SDK's MapboxMap (com.mapbox.mapboxsdk.maps): renders nothing; it keeps the markers,
// polylines, camera and style it is given, and the long-click, polyline-click and camera-move listeners that a user's
// touch or pan on a real map would call.
package com.mapbox.mapboxsdk.maps;

import android.view.View;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<Polyline> polylines = new ArrayList<Polyline>();
    public final List<OnCameraMoveStartedListener> cameraMoveStartedListeners = new ArrayList<OnCameraMoveStartedListener>();
    public final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<OnMapLongClickListener>();
    public OnPolylineClickListener polylineClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private CameraPosition camera = new CameraPosition.Builder().build();
    private Style style;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();

    MapboxMap() {
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public Marker addMarker(MarkerOptions options) {
        // No null-position check; Mapbox throws for a marker without position.
        return new Marker(options, markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.getCameraPosition(camera);
    }

    /**
     * Ignored, as is the max: moveCamera keeps any zoom, where Mapbox holds it within these
     * bounds.
     */
    public void setMinZoomPreference(double zoom) {
    }

    public void setMaxZoomPreference(double zoom) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setStyle(String uri) {
        style = new Style(uri);
    }

    /**
     * Unlike Mapbox, which loads the style in the background and calls back later, the callback
     * runs before this returns.
     */
    public void setStyle(String uri, Style.OnStyleLoaded loaded) {
        setStyle(uri);
        loaded.onStyleLoaded(style);
    }

    public Style getStyle() {
        return style;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }
}
