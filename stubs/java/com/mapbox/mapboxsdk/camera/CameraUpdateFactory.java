// Stand-in for the Mapbox Maps SDK's CameraUpdateFactory (com.mapbox.mapboxsdk.camera).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * These updates are handed the current CameraPosition, whereas Mapbox's own
 * CameraUpdate.getCameraPosition takes the MapboxMap.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(CameraPosition current) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final double zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(CameraPosition current) {
                return new CameraPosition.Builder(current).target(target).zoom(zoom).build();
            }
        };
    }
}
