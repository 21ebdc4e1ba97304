// Stand-in for Mapbox Common (not served): DeviceLocationProvider, hands the fixes of
// android.location.LocationManager (GPS, fused and network providers) on to its observers.
package com.mapbox.common.location;

import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class DeviceLocationProvider {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationObserver, LocationListener> listeners = new HashMap<>();

    DeviceLocationProvider(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Each fix of the platform's GPS, fused or network provider reaches the observer on the
     * looper's thread, as a list of one location: every fix is handed on, whatever interval and
     * displacement were asked for. Adding an observer again replaces its registration. Without
     * location permission nothing is registered.
     */
    public void addLocationObserver(LocationObserver observer, Looper looper) {
        removeLocationObserver(observer);
        LocationListener listener = location -> observer.onLocationUpdateReceived(
                Collections.singletonList(new Location(location.getLatitude(), location.getLongitude())));
        try {
            for (String provider : PROVIDERS) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 0L, 0f, listener, looper);
                }
            }
            listeners.put(observer, listener);
        } catch (SecurityException e) {
            locationManager.removeUpdates(listener);
        }
    }

    public void removeLocationObserver(LocationObserver observer) {
        LocationListener listener = listeners.remove(observer);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
