// Replacement for the Android GPX parser (io.ticofab.androidgpxparser): reads the waypoints, routes and tracks of a
// GPX file.
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.RoutePoint;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class GPXParser {
    /** Throws XmlPullParserException when the stream is not a GPX document. */
    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "gpx");
        Gpx gpx = new Gpx();
        Route route = null;
        Track track = null;
        TrackSegment segment = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if (name.equals("wpt")) {
                // Only lat and lon are read for each point in this stub, while the library's
                // parser also fills in details such as the point's elevation, time and name.
                gpx.getWayPoints().add(new WayPoint(latitude(parser), longitude(parser)));
            } else if (name.equals("rte")) {
                route = new Route();
                gpx.getRoutes().add(route);
            } else if (name.equals("rtept")) {
                route.getRoutePoints().add(new RoutePoint(latitude(parser), longitude(parser)));
            } else if (name.equals("trk")) {
                track = new Track();
                gpx.getTracks().add(track);
            } else if (name.equals("trkseg")) {
                segment = new TrackSegment();
                track.getTrackSegments().add(segment);
            } else if (name.equals("trkpt")) {
                segment.getTrackPoints().add(new TrackPoint(latitude(parser), longitude(parser)));
            }
        }
        return gpx;
    }

    private static Double latitude(XmlPullParser parser) {
        return Double.valueOf(parser.getAttributeValue(null, "lat"));
    }

    private static Double longitude(XmlPullParser parser) {
        return Double.valueOf(parser.getAttributeValue(null, "lon"));
    }
}
