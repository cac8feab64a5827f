/*
 * Models one straight piece of route between two Location points and stores its length, a
 * latitude-over-longitude ratio and an angle taken from that ratio. Each new segment, including
 * those made by extendBy, takes the next number from a static counter as its id. extendBy projects
 * a new end point from the start along the stored angle and returns a new segment. getBearing
 * computes a separate atan2 value on demand, and isNear tests whether a location lies close to the
 * segment.
 */
package com.beldarel.andreuccicodrive.guidance;

import android.location.Location;

public class RouteSegment {

    /**
     * Static and shared by every instance; each construction reads it as the id and then
     * increments it.
     */
    public static int segmentCount = 0;
    public int id;
    public RouteSegment previousSegment;
    public RouteSegment nextSegment;

    public Location start;
    public Location end;
    public double length;
    public double slope;
    /**
     * Holds atan of the slope in radians, so it lies between -pi/2 and pi/2 and cannot tell the
     * two opposite headings apart on its own.
     */
    public double bearing;

    public RouteSegment(Location start, Location end) {
        setEndpoints(start, end);
    }

    private void setEndpoints(Location start, Location end) {
        id = segmentCount;
        segmentCount++;
        // Equal longitudes would make the slope and the angle divide by zero, so the end longitude
        // is nudged by 1e-7 degrees; this changes the caller's Location object itself.
        if (end.getLongitude() == start.getLongitude()) {
            end.setLongitude(end.getLongitude() + .0000001);
        }
        this.start = start;
        this.end = end;
        this.length = start.distanceTo(end);
        this.slope = computeRatio(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude());
        this.bearing = computeAngle(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude());
    }

    public RouteSegment extendBy(double deltaLength) {
        // The new end is measured from start, not from end, so deltaLength sets the new segment's
        // span instead of adding to the old one. With deltaLength 100 and an angle of 0.1, the
        // factor is 0.78 and the correction is about 128.2, which gives offsets of about 0.00128
        // in longitude and 0.00013 in latitude.
        double factor = getScaleFactor(bearing);

        double correction = deltaLength / factor;
        double direction = -1;
        double longitude = start.getLongitude();
        double latitude;

        // direction follows the sign of the longitude change, since the stored angle alone cannot
        // tell the two ways apart.
        if (start.getLongitude() != end.getLongitude()) {
            if (start.getLongitude() < end.getLongitude()) {
                direction = 1;
            }
        } else {
            if (start.getLatitude() < end.getLatitude()) {
                direction = 1;
            }
        }
        longitude += direction * (correction / 100000.0) * Math.cos(bearing);
        latitude  = start.getLatitude() + direction * ((correction / 100000.0) * Math.sin(bearing));

        // The new segment shares the same start Location object with this one, and building it
        // increments segmentCount.
        Location dummyEnd = new Location("I");
        dummyEnd.setLatitude(latitude);
        dummyEnd.setLongitude(longitude);
        return new RouteSegment(start, dummyEnd);
    }

    /**
     * Bands are checked in order and the first upper bound the absolute angle falls under wins, so
     * the factor rises from 0.78 below 0.12 to 1.11 below 1.5, and is 1.12 at 1.5 or above.
     */
    private static double getScaleFactor(double bearing) {
        double factor = 1.12;
        double delta = Math.abs(bearing);
        if      (delta < .12)  factor = 0.78;
        else if (delta < .2)  factor = 0.81;
        else if (delta < .4)  factor = 0.85;
        else if (delta < .6)  factor = 0.9;
        else if (delta < .8)  factor = 0.95;
        else if (delta < .9)  factor = 0.99;
        else if (delta < 1.05) factor = 1.02;
        else if (delta < 1.1)  factor = 1.04;
        else if (delta < 1.2)  factor = 1.07;
        else if (delta < 1.3)  factor = 1.09;
        else if (delta < 1.4)  factor = 1.10;
        else if (delta < 1.5) factor = 1.11;
        return factor;
    }
    
    private static double computeAngle(double latA, double longA, double latB, double longB) {
        // Both differences are start minus end in radians, so the ratio equals computeRatio's and
        // the result is atan of the slope.
        double m = longA * Math.PI / 180.0 - longB * Math.PI / 180.0;
        double d = latA  * Math.PI / 180.0 - latB  * Math.PI / 180.0;
        return Math.atan(d / m);
    }

    /**
     * Applies an atan2 formula to radian values, with the latitude difference as delta and the two
     * longitudes in the sine and cosine terms; the result lies between -pi and pi.
     */
    private static double computeBearing(double lat1, double long1, double lat2, double long2) {
        long1 = long1 * Math.PI / 180.0;
        long2 = long2 * Math.PI / 180.0;
        double delta = lat2 * Math.PI / 180.0 - lat1 * Math.PI / 180.0;

        double y = Math.sin(delta) * Math.cos(long2);
        double x = Math.cos(long1) * Math.sin(long2) -
                   Math.sin(long1) * Math.cos(long2) * Math.cos(delta);
        return Math.atan2(y, x);
    }

    private static double computeRatio(double latA, double longA, double latB, double longB) {
        return (latA * Math.PI / 180.0 - latB * Math.PI / 180.0) /
               (longA * Math.PI / 180.0 - longB * Math.PI / 180.0);
    }

    public double getBearing() {
        return computeBearing(start.getLatitude(), start.getLongitude(),
                              end.getLatitude(), end.getLongitude());
    }

    /**
     * By Heron's formula area holds the squared triangle area, so frac is half the distance from L
     * to the segment's line. A NaN from a negative product (L on the segment, with rounding) or a
     * zero length leaves only the two endpoint tests, as the catch below would.
     */
    public boolean isNear(Location L) {
        // Compute fraction based on length
            double side1 = length;
            double side2 = L.distanceTo(start);
            double side3 = L.distanceTo(end);
            double p = (side1 + side2 + side3) / 2;
            double area = (p - side1) * p * (p - side2) * (p - side3);
            double frac;
            try {
                frac = Math.sqrt(area) / side1;
            } catch (ArithmeticException ae) {
                if (side2 - side1 < 1 && side3 - side1 < 1) {
                    return true;
                } else {
                    return false;
                }
            }
            // Each endpoint must be less than length plus 1 away, and frac below length plus 1.
            // With length 100 and L at 30 from start and 75 from end, p is 102.5, frac is about
            // 7.15, and the result is true.
            if (side2 - side1 < 1 && side3 - side1 < 1 && (Double.isNaN(frac) || frac - side1 < 1)) {
                return true;
            } else {
                return false;
            }
    }

}
