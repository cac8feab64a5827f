// Replacement for the Android GPX parser's WayPoint (io.ticofab.androidgpxparser).
package io.ticofab.androidgpxparser.parser.domain;

public class WayPoint extends Point {
    public WayPoint(Double latitude, Double longitude) {
        super(latitude, longitude);
    }
}
