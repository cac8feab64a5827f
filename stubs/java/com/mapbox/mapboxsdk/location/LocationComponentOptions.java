// Stand-in for the Mapbox Maps SDK's LocationComponentOptions (com.mapbox.mapboxsdk.location): the drawables of
// the user's position puck, which this stand-in does not draw.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder backgroundDrawable(int id) {
            return this;
        }

        public Builder foregroundDrawable(int id) {
            return this;
        }

        public Builder backgroundDrawableStale(int id) {
            return this;
        }

        public Builder foregroundDrawableStale(int id) {
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
