// Stand-in for Mapbox Common (not served): LocationService, hands out providers on android.location.LocationManager.
package com.mapbox.common.location;

import android.content.Context;
import android.location.LocationManager;

import com.mapbox.bindgen.Expected;

public final class LocationService {

    private final Context context;

    LocationService(Context context) {
        this.context = context;
    }

    /**
     * A provider on the app's LocationManager. The request's accuracy, intervals and displacement
     * are not applied: the provider hands on every fix.
     */
    public Expected<LocationError, DeviceLocationProvider> getDeviceLocationProvider(LocationProviderRequest request) {
        LocationManager locationManager = context != null
                ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
        if (locationManager == null) {
            return Expected.ofError(new LocationError("No location manager"));
        }
        return Expected.ofValue(new DeviceLocationProvider(locationManager));
    }
}
