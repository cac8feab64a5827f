/*
 * Part of the TomTom stand-in (StubServer): GET /routing/1/calculateRoute/{lat,lon:lat,lon...}/json?maxAlternatives=
 * &routeType=&language= computes the route with GraphHopper 0.5 over the road network, and as an
 * alternative the route of the other weighting (fastest or shortest) where it differs, in TomTom's JSON
 * (routes[]: summary, legs[].points, guidance.instructions[]).
 */
package stubserver;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.PointList;
import com.graphhopper.util.RoundaboutInstruction;
import com.graphhopper.util.Translation;
import com.graphhopper.util.shapes.GHPoint;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Routing implements HttpHandler {
    private final StubServer server;
    private final GraphHopper hopper;

    Routing(StubServer server, File osm, File work) {
        this.server = server;
        hopper = graph(osm, new File(work, "routing-gh"), false);
    }

    /**
     * Builds (or loads) the car graph of the network in dir. With ch, it is the graph the app's offline routing
     * loads (GraphHopper's defaults: contraction hierarchies on the fastest weighting).
     */
    public static GraphHopper graph(File osm, File dir, boolean ch) {
        GraphHopper hopper = new GraphHopper().forDesktop().setOSMFile(osm.getPath())
                .setGraphHopperLocation(dir.getPath()).setEncodingManager(new EncodingManager("car"))
                .setCHEnable(ch).setMinNetworkSize(0, 0);
        return hopper.importOrLoad();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = server.params(ex);
        if (params == null) return;
        String path = ex.getRequestURI().getPath();
        String[] points = path.split("/")[4].split(":");
        String first = "shortest".equals(params.get("routeType")) ? "shortest" : "fastest";
        String[] weightings = {first, first.equals("fastest") ? "shortest" : "fastest"};
        int max = 1 + (params.containsKey("maxAlternatives") ? Integer.parseInt(params.get("maxAlternatives")) : 0);
        String language = params.containsKey("language") ? params.get("language") : "en-GB";
        Translation tr = hopper.getTranslationMap().getWithFallBack(Locale.forLanguageTag(language));

        List<GHResponse> routes = new ArrayList<>();
        for (int w = 0; w < Math.min(max, weightings.length); w++) {
            GHRequest req = new GHRequest().setWeighting(weightings[w]).setVehicle("car");
            for (int i = 0; i < points.length; i++) {
                String[] latLon = points[i].split(",");
                req.addPoint(new GHPoint(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])));
            }
            req.getHints().put("instructions", "true");
            GHResponse resp = hopper.route(req);
            if (resp.hasErrors()) {
                if (w == 0) {
                    StubServer.error(ex, 400, resp.getErrors().get(0).toString());
                    return;
                }
            } else if (w == 0 || resp.getDistance() != routes.get(0).getDistance()) {
                routes.add(resp);
            }
        }

        StringBuilder json = new StringBuilder("{\"routes\":[");
        for (int r = 0; r < routes.size(); r++) {
            GHResponse route = routes.get(r);
            json.append(r > 0 ? "," : "").append("{\"summary\":{\"lengthInMeters\":")
                    .append(Math.round(route.getDistance())).append(",\"travelTimeInSeconds\":")
                    .append(route.getTime() / 1000).append("},\"legs\":[{\"points\":[");
            StringBuilder steps = new StringBuilder();
            String sep = "";
            for (int i = 0; i < route.getInstructions().size(); i++) {
                Instruction step = route.getInstructions().get(i);
                PointList stepPoints = step.getPoints();
                if (step.getSign() == Instruction.REACHED_VIA) {
                    json.append("]},{\"points\":[");
                    sep = "";
                }
                for (int p = 0; p < stepPoints.size(); p++, sep = ",") {
                    json.append(sep).append(point(stepPoints.getLat(p), stepPoints.getLon(p)));
                }
                steps.append(i > 0 ? "," : "").append(instruction(step, i, tr));
            }
            json.append("]}],\"guidance\":{\"instructions\":[").append(steps).append("]}}");
        }
        StubServer.send(ex, 200, json.append("]}").toString());
    }

    private static String point(double lat, double lon) {
        return "{\"latitude\":" + lat + ",\"longitude\":" + lon + "}";
    }

    /** TomTom's instructionType, maneuver and junctionType for GraphHopper's sign. */
    private static String instruction(Instruction step, int index, Translation tr) {
        String type = "TURN", maneuver, junction = "REGULAR";
        switch (index == 0 ? Integer.MIN_VALUE : step.getSign()) {
            case Integer.MIN_VALUE: type = "LOCATION_DEPARTURE"; maneuver = "DEPART"; break;
            case Instruction.FINISH: type = "LOCATION_ARRIVAL"; maneuver = "ARRIVE"; break;
            case Instruction.REACHED_VIA: type = "LOCATION_WAYPOINT"; maneuver = "WAYPOINT_REACHED"; break;
            case Instruction.TURN_SHARP_LEFT: maneuver = "SHARP_LEFT"; break;
            case Instruction.TURN_LEFT: maneuver = "TURN_LEFT"; break;
            case Instruction.TURN_SLIGHT_LEFT: maneuver = "BEAR_LEFT"; break;
            case Instruction.TURN_SLIGHT_RIGHT: maneuver = "BEAR_RIGHT"; break;
            case Instruction.TURN_RIGHT: maneuver = "TURN_RIGHT"; break;
            case Instruction.TURN_SHARP_RIGHT: maneuver = "SHARP_RIGHT"; break;
            case Instruction.USE_ROUNDABOUT:
                junction = "ROUNDABOUT";
                maneuver = new String[]{"ROUNDABOUT_RIGHT", "ROUNDABOUT_CROSS", "ROUNDABOUT_LEFT", "ROUNDABOUT_BACK"}
                        [Math.min(Math.max(((RoundaboutInstruction) step).getExitNumber(), 1), 4) - 1];
                break;
            default: type = "DIRECTION_INFO"; maneuver = "FOLLOW";
        }
        return "{\"point\":" + point(step.getPoints().getLat(0), step.getPoints().getLon(0))
                + ",\"message\":" + StubServer.quote(step.getTurnDescription(tr))
                + ",\"instructionType\":\"" + type + "\",\"maneuver\":\"" + maneuver
                + "\",\"junctionType\":\"" + junction + "\"}";
    }
}
