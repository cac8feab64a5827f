// Replacement for the Android GPX parser's TrackSegment (io.ticofab.androidgpxparser): a GPX <trkseg>.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class TrackSegment {
    private final List<TrackPoint> trackPoints = new ArrayList<TrackPoint>();

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
