// Stand-in for the Mapbox Maps SDK's UiSettings (com.mapbox.mapboxsdk.maps): the compass, which this stand-in does
// not draw.
package com.mapbox.mapboxsdk.maps;

public class UiSettings {
    public void setCompassMargins(int left, int top, int right, int bottom) {
    }

    public void setCompassFadeFacingNorth(boolean fade) {
    }
}
