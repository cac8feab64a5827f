// Stand-in for the Mapbox Maps SDK's Marker (com.mapbox.mapboxsdk.annotations): a marker kept in its map's list.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class Marker {
    private final List<Marker> map;
    private final LatLng position;
    private final String snippet;
    private String title;
    private Icon icon;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        snippet = options.snippet;
        title = options.title;
        icon = options.icon;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only stored; Mapbox also refreshes an open info window.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * Only stored; Mapbox also redraws the marker.
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
