// Stand-in for Mapbox Common (not served): LocationServiceFactory, gives the location service of the app.
package com.mapbox.common.location;

import android.content.Context;

public final class LocationServiceFactory {

    private LocationServiceFactory() {
    }

    /** A service on the running app's android.location.LocationManager. */
    public static LocationService getOrCreate() {
        Context context = null;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception ignored) {
            // No app: the service then hands out no provider.
        }
        return new LocationService(context);
    }
}
