// Stand-in for the Mapbox Maps SDK's Polyline (com.mapbox.mapboxsdk.annotations): a line kept in its map's list.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class Polyline {
    private final List<Polyline> map;
    public final List<LatLng> points;
    private float width;
    private int color;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = options.points;
        width = options.width;
        color = options.color;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    /**
     * Like setColor, only stored; Mapbox redraws the line.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
