// Replacement for the Android GPX parser's Gpx (io.ticofab.androidgpxparser): what a GPX file holds.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class Gpx {
    private final List<WayPoint> wayPoints = new ArrayList<WayPoint>();
    private final List<Route> routes = new ArrayList<Route>();
    private final List<Track> tracks = new ArrayList<Track>();

    public List<WayPoint> getWayPoints() {
        return wayPoints;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
