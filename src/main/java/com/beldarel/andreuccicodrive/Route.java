/*
 * Plain data for one computed route, with a kilometre and minute summary and a string of its turn
 * coordinates.
 */
package com.beldarel.andreuccicodrive;

import com.beldarel.andreuccicodrive.guidance.Instruction2;
import com.beldarel.andreuccicodrive.guidance.RouteInstruction;
import com.beldarel.andreuccicodrive.guidance.RouteSegment;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;

public class Route {
    public Polyline polyline;

    public int distanceMeters;
    public double durationSeconds;

    public String name;

    public ArrayList<Instruction2> steps;

    public ArrayList<RouteInstruction> alerts;

    public ArrayList<RouteSegment> events;

    public ArrayList<LatLng> points;

    @Override
    public String toString() {
        // Both parts truncate: 12345 m and 1830.5 s give "Km 12, 30 min".
        return "Km " + distanceMeters / 1000 + ", " +
                (int)(durationSeconds / 60) + " min";
    }

    /**
     * Joins each TURN step's location as "lat,lon" separated by ";", e.g. "45.1,9.2;45.3,9.4",
     * dropping the trailing ";"; gives "" when no step is a turn.
     */
    public String getCoordinatesString() {
        String result = "";
        for (Instruction2 step: steps) {
            if (step.type == Instruction2.TURN)
                result = result + step.location.getLatitude() + "," + step.location.getLongitude() + ";";
        }
        if (result.length() > 0)
            return result.substring(0, result.length()-1);
        else
            return result;
    }

}
