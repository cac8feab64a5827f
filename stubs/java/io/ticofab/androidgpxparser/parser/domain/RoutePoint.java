// Replacement for the Android GPX parser's RoutePoint (io.ticofab.androidgpxparser).
package io.ticofab.androidgpxparser.parser.domain;

public class RoutePoint extends Point {
    public RoutePoint(Double latitude, Double longitude) {
        super(latitude, longitude);
    }
}
