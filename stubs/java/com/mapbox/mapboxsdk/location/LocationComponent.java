// Stand-in for the Mapbox Maps SDK's LocationComponent (com.mapbox.mapboxsdk.location): the user's position on
// the map, which this stand-in does not draw.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponent {
    public void activateLocationComponent(Context context, Style style, LocationComponentOptions options) {
    }

    public void setLocationComponentEnabled(boolean enabled) {
    }

    public void setCameraMode(int cameraMode) {
    }

    public void setRenderMode(int renderMode) {
    }
}
