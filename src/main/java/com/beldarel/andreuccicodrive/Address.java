/*
 * A saved place (home, work, favorite or history) kept both as plain fields and as a Parse
 * "Address" object. Constructors either create a new ParseObject or copy values from an existing
 * one. The setters change only the Java fields, so save must be called to copy them onto the
 * ParseObject and pin it to the local datastore under the "Address" label. compareTo puts home
 * first, then work, then entries whose latitude is -1, and treats all others as equal.
 */
package com.beldarel.andreuccicodrive;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.parse.ParseObject;

@Table(name = "Address")
public class Address implements Comparable<Address> {
    /**
     * Values stored in the type field and used by compareTo for ordering.
     */
    static public final int TYPE_HOME = 0;
    static public final int TYPE_WORK = 1;
    static public final int TYPE_FAVORITE = 2;
    static public final int TYPE_HISTORY = 3;

    @Column(name = "latitude")
    private double latitude;

    @Column(name = "longitude")
    private double longitude;

    @Column(name="name")
    private String name;

    @Column(name="timestamp")
    private long timestamp;

    @Column(name="type")
    private int type;

    /**
     * Backing Parse object. The fields are copied into it only by save.
     */
    private ParseObject parseObject;

    public Address() {
        parseObject = ParseObject.create("Address");
    }

    /**
     * Wraps an existing Parse object and loads the fields from its keys.
     */
    public Address(ParseObject p) {
        parseObject = p;
        setLatitude(parseObject.getDouble("latitude"));
        setLongitude(parseObject.getDouble("longitude"));
        setType(parseObject.getInt("type"));
        setName(parseObject.getString("name"));
        setTimestamp(parseObject.getLong("timestamp"));
    }

    public Address(double latitude, double longitude, String name, int type, long timestamp) {
        parseObject = ParseObject.create("Address");
        setLatitude(latitude);
        setLongitude(longitude);
        setName(name);
        setType(type);
        setTimestamp(timestamp);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void save() {
        parseObject.put("latitude", getLatitude());
        parseObject.put("longitude", getLongitude());
        parseObject.put("type", getType());
        parseObject.put("name", getName());
        parseObject.put("timestamp", getTimestamp());

        try {
            // pin writes only to the local datastore. Errors are printed and swallowed.
            parseObject.pin("Address");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void delete() {
        try {
            // delete blocks the calling thread while it deletes the object on the server. Failures
            // are printed, not thrown.
            parseObject.delete();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int compareTo(Address rhs) {
        // Example: home against favorite returns -1. Two work entries fall through to the latitude
        // test, where one with latitude -1 sorts before one without.
        if (this.getType() == TYPE_HOME && rhs.getType() != TYPE_HOME)
            return -1;
        else if (rhs.getType() == TYPE_HOME && this.getType() != TYPE_HOME)
            return 1;

        if (this.getType() == TYPE_WORK && rhs.getType() != TYPE_WORK)
            return -1;
        else if (rhs.getType() == TYPE_WORK && this.getType() != TYPE_WORK)
            return 1;

        if (this.getLatitude() == -1 && rhs.getLatitude() != -1)
            return -1;
        else if (rhs.getLatitude() == -1 && this.getLatitude() != -1)
            return 1;

        // Any pair not told apart above compares as equal, including two home entries.
        return 0;
    }
}
