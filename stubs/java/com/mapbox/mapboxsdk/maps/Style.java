// Stand-in for the Mapbox Maps SDK's map Style (com.mapbox.mapboxsdk.maps): the style a map was given, which this
// stand-in does not draw.
package com.mapbox.mapboxsdk.maps;

public class Style {
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
