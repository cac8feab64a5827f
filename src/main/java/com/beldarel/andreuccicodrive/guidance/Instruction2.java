package com.beldarel.andreuccicodrive.guidance;

import java.util.HashMap;

/**
 * Represents a navigation instruction, which describes an action: turn, exiting and entering a road, arriving to a place...
 */
public class Instruction2 extends RouteItem {

    /**
     * Type codes held in type; they jump from 6 to 10, so the codes are not a contiguous range.
     */
    public static int TURN = 1;
    public static int ROAD_CHANGE = 2;
    public static int LOCATION_DEPARTURE = 3;
    public static int LOCATION_ARRIVAL = 4;
    public static int DIRECTION_INFO = 5;
    public static int LOCATION_WAYPOINT = 6;
    public static int REGULAR = 10;
    public static int ROUNDABOUT = 11;
    public static int BIFURCATION = 12;
    public static int ROUNDABOUT_EXIT = 13;

    public boolean highlighted = false;
    public boolean dismissed = false;

    /**
     * The instruction type name to integer value map.
     */
    public static HashMap<String, Integer> TYPE_NAMES = new HashMap<String, Integer>();
    static {
        // Filled once at class load; getting an unlisted name returns null, which throws if
        // unboxed to int.
        TYPE_NAMES.put("TURN", TURN);
        TYPE_NAMES.put("ROAD_CHANGE", ROAD_CHANGE);
        TYPE_NAMES.put("LOCATION_DEPARTURE", LOCATION_DEPARTURE);
        TYPE_NAMES.put("LOCATION_ARRIVAL", LOCATION_ARRIVAL);
        TYPE_NAMES.put("DIRECTION_INFO", DIRECTION_INFO);
        TYPE_NAMES.put("LOCATION_WAYPOINT", LOCATION_WAYPOINT);
        TYPE_NAMES.put("ROUNDABOUT", ROUNDABOUT);
        TYPE_NAMES.put("BIFURCATION", BIFURCATION);
        TYPE_NAMES.put("REGULAR", REGULAR);
    }

    public String text;
    public int type;
    public String label;
    /** Metres from this step to the next one. */
    public double length;

    public String getText() { return text; }
}
