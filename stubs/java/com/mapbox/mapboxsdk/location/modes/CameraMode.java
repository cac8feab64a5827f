// Stand-in for the Mapbox Maps SDK's location camera modes (com.mapbox.mapboxsdk.location.modes).
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    public static final int NONE = 8;
    public static final int TRACKING_GPS = 34;
}
