// Replacement for the Android GPX parser's TrackPoint (io.ticofab.androidgpxparser).
package io.ticofab.androidgpxparser.parser.domain;

public class TrackPoint extends Point {
    public TrackPoint(Double latitude, Double longitude) {
        super(latitude, longitude);
    }
}
