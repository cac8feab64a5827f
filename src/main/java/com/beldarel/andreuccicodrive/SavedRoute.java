/*
 * Keeps a route's name, waypoints, timestamp and type in fields and mirrors them to a ParseObject
 * in the local datastore. The ParseObject constructor copies its four keys into the fields. save
 * writes the fields back and pins the object under the "SavedRoute" label, and delete unpins it.
 */
package com.beldarel.andreuccicodrive;

import com.parse.ParseObject;

/**
 * A route saved by name, backed by a ParseObject pinned locally as "SavedRoute". The waypoints
 * are "lat,lng;lat,lng;..." as Route.getCoordinatesString() gives them.
 */
public class SavedRoute {
    private String name;
    private String waypoints;
    private long timestamp;
    private int type;

    /**
     * Either a new empty object from the no-argument constructor or the loaded one, so save on a
     * loaded route writes to that same object rather than to a second copy.
     */
    private ParseObject parseObject;

    public SavedRoute() {
        parseObject = ParseObject.create("SavedRoute");
    }

    public SavedRoute(ParseObject p) {
        parseObject = p;
        setName(parseObject.getString("name"));
        setWaypoints(parseObject.getString("waypoints"));
        setTimestamp(parseObject.getLong("timestamp"));
        setType(parseObject.getInt("type"));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(String waypoints) {
        this.waypoints = waypoints;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Fields reach the ParseObject only here, so the setters alone change nothing that is stored.
     */
    public void save() {
        parseObject.put("name", name);
        parseObject.put("waypoints", waypoints);
        parseObject.put("timestamp", timestamp);
        parseObject.put("type", type);

        try {
            parseObject.pin("SavedRoute");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void delete() {
        try {
            parseObject.unpin("SavedRoute");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
