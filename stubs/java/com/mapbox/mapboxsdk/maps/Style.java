// Stand-in for the Mapbox Maps SDK's map Style (com.mapbox.mapboxsdk.maps): the style URL the map was given.
package com.mapbox.mapboxsdk.maps;

public class Style {
    public final String uri;

    Style(String uri) {
        this.uri = uri;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
