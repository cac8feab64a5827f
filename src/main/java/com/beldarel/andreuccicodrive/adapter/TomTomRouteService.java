/*
 * Calculates driving routes through a list of waypoints with TomTom's routing API and delivers
 * them to the RouteAdapter listener. requestRoutes thins the waypoints, builds the request URL and
 * runs the call synchronously on a fresh OkHttpClient. It then turns each returned route into a
 * Route, with polyline points from parsePoints and guidance steps from parseInstructions. Network
 * failures and unparseable responses both end in listener.onError, and a parse failure also saves
 * the URL and body as a "TomTomResponse" Parse object. clearRoutes cancels in-flight calls through
 * the "tomtom" tag on the most recently created client.
 */
package com.beldarel.andreuccicodrive.adapter;

import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.beldarel.andreuccicodrive.MainApplication;
import com.beldarel.andreuccicodrive.MapsActivity;
import com.beldarel.andreuccicodrive.Route;
import com.beldarel.andreuccicodrive.guidance.Instruction2;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.parse.ParseObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests up to maxRoutes routes in one calculateRoute call and hands the parsed Route objects
 * to the listener.
 */
public class TomTomRouteService extends RouteAdapter {

    /**
     * "%%%" is replaced by the colon-separated "lat,lon" list, such as "45.1,9.2:45.3,9.4".
     */
    private static String routeUrl = "/routing/1/calculateRoute/%%%/json";
    /**
     * Static and shared with GeocoderAdapter's search URL, so it must be assigned before either
     * makes a request.
     */
    public static String apiKey;

    /**
     * Replaced on each requestRoutes call, so clearRoutes only reaches calls made through the
     * latest client.
     */
    OkHttpClient client;

    /**
     * A route is dropped only when it fails both limits: fewer than 10 points and shorter than 50
     * m.
     */
    private static int minPointCount = 10;
    private static int minLengthMeters = 50;

    /**
     * TomTom's address, also for GeocoderAdapter's searches. The system property "tomtom.url" points both at another
     * server (the stand-in in stubs/).
     */
    static String host() {
        return System.getProperty("tomtom.url", "https://api.tomtom.com");
    }

    public TomTomRouteService(MapsActivity activity, int maxRoutes) {
        super(activity, maxRoutes);
    }

    @Override
    public void clearRoutes() {
        // Does nothing before the first request has created a client.
        if (client != null) {
            client.cancel("tomtom");
        }
    }

    @Override
    public void requestRoutes(ArrayList<LatLng> points, double heading, String name) {

        StringBuilder postionsString = new StringBuilder();
        // long point lists are thinned to about ten waypoints
        int delta;
        // 250 points give a delta of 25, so the start plus indices 1, 26, …, 201 and the last (249)
        // are sent. Lists of up to 100 points are sent whole.
        if (points.size() > 100) {
            delta = points.size() / 10;
        } else
            delta = 1;
        LatLng startPos = points.get(0);
        postionsString.append(startPos.getLatitude()).append(",")
                .append(startPos.getLongitude());
        for (int i = 1; i < points.size(); i += delta) {
            // Clamping to the last index ensures the final point is always sent, and the next
            // increment then ends the loop.
            if (i + delta >= points.size()) i = points.size() - 1;
            postionsString.append(":")
                    .append(points.get(i).getLatitude()).append(",")
                    .append(points.get(i).getLongitude());
        }

        StringBuilder params = new StringBuilder();
        params.append("routeRepresentation=polyline");

        params.append("&language=" + Locale.getDefault().getLanguage() + "-" +
                Locale.getDefault().getCountry());

        params.append("&routeType=fastest");
        params.append("&instructionsType=text");
        // With maxRoutes 3, this asks for 2 alternatives besides the main route.
        params.append("&maxAlternatives=" + (maxRoutes - 1));
        params.append("&computeTravelTimeFor=all");
        params.append("&key=" + apiKey);
        // A negative heading is left out, and a fractional one is truncated, so 87.9 is sent as
        // 87.
        if (heading >= 0) {
            params.append("&vehicleHeading=" + (int) heading);
        }

        client = new OkHttpClient();
        String url = host() + routeUrl.replace("%%%", postionsString) + "?" + params.toString();
        Request request = new Request.Builder()
                .url(url)
                .tag("tomtom")
                .build();

        client.setConnectTimeout(3000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(6000, TimeUnit.MILLISECONDS);

        String body;

        try {
            // Any IOException reports onError and returns before routes is touched.
            Response response = client.newCall(request).execute();
            body = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onError(e, this);
            return;
        }

        try {

            JSONObject jObject = new JSONObject(body);
            JSONArray jArray = jObject.getJSONArray("routes");

            // At most three routes are parsed, whatever maxRoutes is.
            for (int i = 0; i < 3; i++) {

                if (i >= jArray.length())
                    break;

                JSONObject jRoute = jArray.getJSONObject(i);
                JSONArray jLegs   = jRoute.getJSONArray("legs");
                JSONObject jGuidance = jRoute.getJSONObject("guidance");

                ArrayList<LatLng> allPoints = new ArrayList<>();
                // The points of every leg are concatenated into one polyline for the route.
                for (int j = 0; j < jLegs.length(); j++) {
                    JSONObject jLeg = jLegs.getJSONObject(j);

                    allPoints.addAll(parsePoints(jLeg.getJSONArray("points")));
                }


                JSONObject summary = jRoute.getJSONObject("summary");

                // Example: 4 points over 30 m is skipped, while 4 points over 80 m, or 12 points
                // over 30 m, is kept.
                if (allPoints.size() < minPointCount && summary.getDouble("lengthInMeters") < minLengthMeters) {
                    continue;
                }

                Route route = new Route();
                route.points = allPoints;

                // Distance is truncated to whole meters, while duration keeps its fraction.
                route.distanceMeters = (int) summary.getDouble("lengthInMeters");
                route.durationSeconds = summary.getDouble("travelTimeInSeconds");
                route.steps = parseInstructions(jGuidance.getJSONArray("instructions"));
                route.name = name;

                routes.add(route);
            }
            // The listener receives the inherited routes list before the adapter notifies its
            // observers.
            listener.onRoutesReady(routes, this);
            notifyDataSetChanged();

        } catch (JSONException e) {
            // Any missing key (routes, legs, guidance, summary or a required instruction field)
            // lands here and abandons the whole response.
            e.printStackTrace();
            Log.d("TOMTOM", body);

            ParseObject obj = new ParseObject("TomTomResponse");
            obj.put("url", url);
            obj.put("response", body);
            obj.put("device", MainApplication.getDeviceModel());
            obj.put("os", Build.VERSION.SDK_INT);
            obj.put("id", MainApplication.getAndroidId());
            obj.put("type", "Android");

            try {
                // saveEventually queues the diagnostic record for later upload. A failure to queue
                // is only printed, so onError is still reached.
                obj.saveEventually();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            listener.onError(e, this);
        }
    }

    /**
     * Builds steps from the guidance instructions. message, instructionType, maneuver and point
     * are required. junctionType and routeOffsetInMeters are optional, and the offset defaults to
     * 0.
     */
    private ArrayList<Instruction2> parseInstructions(JSONArray jInstructions) throws JSONException {
        ArrayList<Instruction2> steps = new ArrayList<>(jInstructions.length());

        for (int i = 0; i < jInstructions.length(); i++) {
            JSONObject jInstr = jInstructions.getJSONObject(i);
            JSONObject jLoc = jInstr.getJSONObject("point");
            String text = jInstr.getString("message");
            String type = jInstr.getString("instructionType");
            String junctionType = "";
            if (jInstr.has("junctionType"))
                junctionType = jInstr.getString("junctionType");
            String instructionCode = jInstr.getString("maneuver");
            double lat = jLoc.getDouble("latitude");
            double lng = jLoc.getDouble("longitude");

            LatLng loc = new LatLng(lat, lng);
            Instruction2 step = new Instruction2();
            
            step.text = text;
            step.location = new Location("I");
            step.location.setLatitude(loc.getLatitude());
            step.location.setLongitude(loc.getLongitude());
            // The type comes from looking up the instructionType string in TYPE_NAMES, and a
            // roundabout junction below overrides both type and label.
            step.type = Instruction2.TYPE_NAMES.get(type);
            step.label = instructionCode;
            step.length = jInstr.optDouble("routeOffsetInMeters", 0);

            if ("ROUNDABOUT".equals(junctionType)) {
                Log.d("TOMTOM", junctionType);
                step.type = Instruction2.ROUNDABOUT;
                step.label = "USE_ROUNDABOUT";
            }

            // The departure step is dropped before lengths are computed, so the first kept step
            // measures from its own offset.
            if (step.type != Instruction2.LOCATION_DEPARTURE)
                steps.add(step);

            // This runs after add, but the step is the same object already in the list, so the
            // flag still takes effect there.
            if (step.label.startsWith("WAYPOINT")) {
                step.highlighted = true;
            }
        }
        // Each step's length runs from its own offset to the next step's; the last one has none.
        for (int i = 0; i < steps.size(); i++) {
            // Example: kept offsets 0, 120 and 500 become lengths 120, 380 and 0.
            steps.get(i).length = (i + 1 < steps.size() ? steps.get(i + 1).length : steps.get(i).length) - steps.get(i).length;
        }
        return steps;
    }

    /**
     * Converts one leg's point objects in order. A point missing latitude or longitude throws
     * JSONException up to requestRoutes.
     */
    private ArrayList<LatLng> parsePoints(JSONArray legArray) throws JSONException {
        int size = legArray.length();

        ArrayList<LatLng> allPoints = new ArrayList<>();

        for (int k = 0; k < size; k++) {
            JSONObject jPoint = legArray.getJSONObject(k);
            double lat = jPoint.getDouble("latitude");
            double lng = jPoint.getDouble("longitude");

            allPoints.add(new LatLng(lat, lng));
        }

        return allPoints;
    }
}
