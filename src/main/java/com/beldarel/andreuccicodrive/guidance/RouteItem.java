/*
 * Base type for route elements: its track section, location, map marker, and visited and removed
 * flags.
 */
package com.beldarel.andreuccicodrive.guidance;

import android.location.Location;

import com.mapbox.mapboxsdk.annotations.Marker;

public abstract class RouteItem {
    public TrackSection route;
    public Location location;
    public Marker marker;

    public boolean visited = false;
    public boolean removed = false;
}
