// Replacement for the GPX writer's point (obfuscated name): a latitude/longitude pair in degrees.
package com.b.a.a;

public class l {
    final double latitude;
    final double longitude;

    public l(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
