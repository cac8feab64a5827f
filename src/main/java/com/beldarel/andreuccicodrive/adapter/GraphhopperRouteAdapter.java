/*
 * Computes routes offline with GraphHopper and converts them into the app's Route objects.
 * loadGraph opens a graph directory into the static hopper, which all adapter instances then
 * share. readGraphBounds opens a separate instance only to read a graph's bounding box.
 * requestRoutes hands the waypoints to calculateRoute, which fails at once when no graph is loaded
 * and otherwise routes on an AsyncTask and reports on the UI thread. A response that is long
 * enough in points or distance becomes a Route with LatLng points and Italian turn steps; it is
 * appended to routes and the listener receives the whole list.
 */
package com.beldarel.andreuccicodrive.adapter;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.beldarel.andreuccicodrive.MapsActivity;
import com.beldarel.andreuccicodrive.Route;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.StopWatch;
import com.graphhopper.util.TranslationMap;
import com.graphhopper.util.shapes.BBox;
import com.graphhopper.util.shapes.GHPoint;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GraphhopperRouteAdapter extends RouteAdapter {
    /**
     * Set only after a successful load and cleared before each new load; while it is null, routing
     * reports failure.
     */
    public static GraphHopper hopper;
    /**
     * A response is kept when it has at least minPoints points or covers at least minDistance
     * meters; see requestRoutes.
     */
    private static int minPoints=10;
    private static int minDistance=50;
    /**
     * Carries either a computed response or its errors from calculateRoute back to requestRoutes.
     */
    private interface RouteCallback{
        public void onResponse(GHResponse response);
        public void onFailure(List<Throwable> throwables);
    }


    /**
     * Replaces the shared graph and returns the bounds string from openGraph, or null.
     */
    public static String loadGraph(String path){
        return openGraph(path);
    }
    /**
     * The local variable hides the static one. The previous graph is closed and dropped first, and
     * the shared field is set again only after load succeeds. Returns
     * "minLat,minLon,maxLat,maxLon", or null on any Throwable.
     */
    private static String openGraph(String dir){
        Log.d("GraphhopperRouteAdapter", "loading graph from " + dir);
        try{
            if (hopper!=null) { hopper.close(); GraphhopperRouteAdapter.hopper=null; }
            GraphHopper hopper=new GraphHopper().forMobile();

            hopper.load(new File(dir).getAbsolutePath());
            Log.d("GraphhopperRouteAdapter", "found graph " + hopper.getGraphHopperStorage().toString() + ", nodes:" + hopper.getGraphHopperStorage().getNodes());

            GraphhopperRouteAdapter.hopper= hopper;
            BBox b=hopper.getGraphHopperStorage().getBounds();
            return String.format(Locale.US,"%f,%f,%f,%f",b.minLat,b.minLon,b.maxLat,b.maxLon);


         }catch (Throwable t){
                t.printStackTrace();
                return null;

        }
    }
    /**
     * Opens the graph in a local instance, formats its bounds as "minLat,minLon,maxLat,maxLon"
     * with Locale.US so decimals use dots, and closes it; the shared hopper is left untouched.
     * Returns null on any Throwable.
     */
    public static String readGraphBounds(String dir){
        Log.d("GraphhopperRouteAdapter", "loading graph from " + dir);
        try{


            GraphHopper hopper=new GraphHopper().forMobile();
            hopper.load(new File(dir).getAbsolutePath());
            Log.d("GraphhopperRouteAdapter", "found graph " + hopper.getGraphHopperStorage().toString() + ", nodes:" + hopper.getGraphHopperStorage().getNodes());

            BBox b=hopper.getGraphHopperStorage().getBounds();
            String s= String.format(Locale.US,"%f,%f,%f,%f",b.minLat,b.minLon,b.maxLat,b.maxLon);
            hopper.close();
            return s;


        }catch (Throwable t){
            t.printStackTrace();
            return null;

        }
    }


    /* Calcola in background il percorso attraverso i punti dati e lo passa al callback. */
    private static synchronized void calculateRoute(final ArrayList<LatLng> points, final RouteCallback callback) {
        Log.d("GraphhopperRouteAdapter", "calculating path ...");
        // Without a loaded graph the callback fails synchronously with a single RuntimeException,
        // and no task is started.
        if (hopper==null) {
            ArrayList<Throwable> throwables=new ArrayList<Throwable>();
            throwables.add(new RuntimeException("Mappe offline non disponibili"));
            callback.onFailure(throwables);
            return;
        }

        // doInBackground routes off the UI thread and onPostExecute delivers the result on it; the
        // synchronized modifier only covers starting the task, not the routing that runs later.
        new AsyncTask<Void,Void,GHResponse>() {
            // Routing time in seconds from the StopWatch, used only for logging.
            float took;

            @Override
            protected GHResponse doInBackground(Void... v) {
                return routeInBackground(v);
            }

            @Override
            protected void onPostExecute(GHResponse resp) {
                handleResponse(resp);
            }

            protected GHResponse routeInBackground(Void... v) {
                StopWatch sw = new StopWatch().start();
                // Points are added in list order, so the first is the start, the last is the
                // destination and any others are via points; the instructions hint makes the
                // response carry turn steps.
                GHRequest req = new GHRequest().setAlgorithm("dijkstrabi");
                for(int i=0;i<points.size();i++){
                    LatLng latLng=points.get(i);
                    req.addPoint(new GHPoint(latLng.getLatitude(),latLng.getLongitude()));
                }
                req.getHints().put("instructions","true");

                GHResponse resp = hopper.route(req);
                took = sw.stop().getSeconds();
                return resp;
            }

            protected void handleResponse(GHResponse resp) {
                // Only error-free responses reach onResponse; otherwise the whole error list is
                // passed on.
                if (!resp.hasErrors()) {
                    Log.d("GraphhopperRouteAdapter", "found path with distance:" + resp.getDistance() / 1000 + ", nodes:" + resp.getPoints().getSize() + ", time:" + took + " " + resp.getDebugInfo());
                    // For example, 12345 m gives (int)123.45 = 123, which is logged as 12.3 km;
                    // the time is converted from milliseconds to minutes.
                    Log.d("GraphhopperRouteAdapter","the route is " + (int)(resp.getDistance() / 100) / 10f + "km long, time:" + resp.getTime() / 60000f + "min, debug:" + took);
                    callback.onResponse(resp);
                    return;
                } else {
                    callback.onFailure(resp.getErrors());
                }
            }
        }.execute();
    }

    /**
     * Copies each coordinate, in order, into a new list.
     */
    private static ArrayList<LatLng> toLatLngs(PointList plist){
        int len = plist.getSize();
        ArrayList<LatLng> array=new ArrayList<LatLng>();
        for (int i = 0; i < len; i++) {

            double lat = plist.getLatitude(i);
            double lng = plist.getLongitude(i);
            array.add(new LatLng(lat,lng));
        }
        return array;
    }

    private ArrayList<com.beldarel.andreuccicodrive.guidance.Instruction2> toRouteSteps(InstructionList instructionList){
        // Translations are imported again on each call, and descriptions use the Italian map.
        TranslationMap trMap=new TranslationMap().doImport();
        ArrayList<com.beldarel.andreuccicodrive.guidance.Instruction2> steps=new ArrayList<com.beldarel.andreuccicodrive.guidance.Instruction2>();

        for (int i=0;i<instructionList.getSize();i++){
            Instruction graphhopperInstruction=instructionList.get(i);
            int turn=graphhopperInstruction.getSign();
            // Each step is anchored at the first point of its GraphHopper instruction, and its
            // length is that instruction's distance.
            double lat= graphhopperInstruction.getPoints().getLatitude(0);
            double lng= graphhopperInstruction.getPoints().getLongitude(0);
            Location location  = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lng);
            com.beldarel.andreuccicodrive.guidance.Instruction2 instruction=new com.beldarel.andreuccicodrive.guidance.Instruction2();
            instruction.text=graphhopperInstruction.getTurnDescription(trMap.get("it"));
            instruction.location=location;
            instruction.length=graphhopperInstruction.getDistance();
            // Slight and normal turns share TURN_LEFT or TURN_RIGHT, and sharp turns get their own
            // labels. Continuing gives DIRECTION_INFO. Leaving or using a roundabout gives
            // ROUNDABOUT with FOLLOW or USE_ROUNDABOUT, finish gives LOCATION_ARRIVAL, and any
            // other sign gives type 0 with FOLLOW.
            if (turn==Instruction.REACHED_VIA){
                instruction.type=com.beldarel.andreuccicodrive.guidance.Instruction2.LOCATION_WAYPOINT;
                instruction.label="WAYPOINT_REACHED";
            }else{
                if (turn==Instruction.TURN_SLIGHT_LEFT || turn==Instruction.TURN_LEFT){
                    instruction.type=com.beldarel.andreuccicodrive.guidance.Instruction2.TURN;
                    instruction.label="TURN_LEFT";
                }else{
                    if (turn==Instruction.TURN_SHARP_LEFT){
                        instruction.type=com.beldarel.andreuccicodrive.guidance.Instruction2.TURN;
                        instruction.label="SHARP_LEFT";
                    }else{
                        if (turn==Instruction.TURN_RIGHT || turn==Instruction.TURN_SLIGHT_RIGHT){
                            instruction.type=com.beldarel.andreuccicodrive.guidance.Instruction2.TURN;
                            instruction.label="TURN_RIGHT";
                        }else{
                            if (turn==Instruction.TURN_SHARP_RIGHT){
                                instruction.type=com.beldarel.andreuccicodrive.guidance.Instruction2.TURN;
                                instruction.label="SHARP_RIGHT";
                            }else{
                                if (turn==Instruction.CONTINUE_ON_STREET){
                                    instruction.type=com.beldarel.andreuccicodrive.guidance.Instruction2.DIRECTION_INFO;
                                    instruction.label="FOLLOW";
                                }else {
                                    if (turn==Instruction.LEAVE_ROUNDABOUT){
                                        instruction.type=com.beldarel.andreuccicodrive.guidance.Instruction2.ROUNDABOUT;
                                        instruction.label= "FOLLOW";
                                    }else{
                                        if (turn==Instruction.USE_ROUNDABOUT){
                                            instruction.type=com.beldarel.andreuccicodrive.guidance.Instruction2.ROUNDABOUT;
                                            instruction.label= "USE_ROUNDABOUT";
                                        }else{
                                            if (turn==Instruction.FINISH){
                                                instruction.type=com.beldarel.andreuccicodrive.guidance.Instruction2.LOCATION_ARRIVAL;
                                                instruction.label="LOCATION_ARRIVAL";
                                            }else{
                                                instruction.type=0;
                                                instruction.label="FOLLOW";

                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only via-point steps get the WAYPOINT_REACHED label, so only they are highlighted.
            if (instruction.label.startsWith("WAYPOINT")) instruction.highlighted=true;
            steps.add(instruction);
        }
        return steps;
    }

    public GraphhopperRouteAdapter(MapsActivity activity, int maxRoutes) {
        super(activity, maxRoutes);
    }

    @Override
    public void requestRoutes(ArrayList<LatLng> points,double incremental,final String name) {
        calculateRoute(points, new RouteCallback() {
            @Override
            public void onResponse(GHResponse response) {
                PointList path=response.getPoints();
                InstructionList instructions=response.getInstructions();

                // A route is kept if either threshold is met: 4 points over 120 m pass on
                // distance, while 4 points over 30 m are dropped.
                if (path.size()>=minPoints || response.getDistance()>=minDistance) {
                    Route route = new Route();
                    route.points = toLatLngs(path);
                    route.steps = toRouteSteps(instructions);

                    // Distance is truncated to whole meters, and time goes from milliseconds to
                    // whole seconds, so 754321 ms becomes 754.
                    route.distanceMeters = (int) response.getDistance();
                    route.durationSeconds = response.getTime() / 1000;
                    route.name=name;

                    // Appended, so routes from earlier calls stay in the list ahead of this one.
                    routes.add(route);
                }

                // The listener is called even when the response was dropped, and then receives the
                // list unchanged.
                listener.onRoutesReady(routes, GraphhopperRouteAdapter.this);
                GraphhopperRouteAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onFailure(List<Throwable> throwables) {
                // Only the first error is forwarded.
                listener.onError(throwables.get(0), GraphhopperRouteAdapter.this);
            }
        });
    }

    @Override
    public void clearRoutes() {

    }

}
