// Stand-in for the Mapbox Maps SDK's location render modes (com.mapbox.mapboxsdk.location.modes).
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    public static final int GPS = 8;
}
