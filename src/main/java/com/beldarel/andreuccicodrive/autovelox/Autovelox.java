/*
 * Holds an integer id and a latitude/longitude pair; provenance and lastSeen are accepted but not
 * stored.
 */
package com.beldarel.andreuccicodrive.autovelox;

public class Autovelox {

    public int id;
    public double lat;
    public double lon;

    public Autovelox(int id, double lat, double lon, String provenance, int lastSeen) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
    }

}
