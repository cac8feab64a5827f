// Stand-in for the Mapbox Maps SDK's map Style (com.mapbox.mapboxsdk.maps): the style a map was given, which this
// stand-in does not draw; it keeps the style's URL.
package com.mapbox.mapboxsdk.maps;

public class Style {
    private final String uri;

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
