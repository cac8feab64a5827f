// Replacement for the Android GPX parser's Track (io.ticofab.androidgpxparser): a GPX <trk>.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class Track {
    private final List<TrackSegment> trackSegments = new ArrayList<TrackSegment>();

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
