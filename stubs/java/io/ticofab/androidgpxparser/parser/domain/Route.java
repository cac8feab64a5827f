// Replacement for the Android GPX parser's Route (io.ticofab.androidgpxparser): a GPX <rte>.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.ArrayList;
import java.util.List;

public class Route {
    private final List<RoutePoint> routePoints = new ArrayList<RoutePoint>();

    public List<RoutePoint> getRoutePoints() {
        return routePoints;
    }
}
