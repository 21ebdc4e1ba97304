// Stand-in for the Mapbox Maps SDK v11 (not served): LocationComponentPlugin. It draws no puck; while it is
// enabled and has position listeners it follows the device location (through the stand-in's
// DeviceLocationProvider on android.location.LocationManager) and tells the listeners each fix.
package com.mapbox.maps.plugin.locationcomponent;

import android.os.Looper;

import com.mapbox.bindgen.Expected;
import com.mapbox.common.location.DeviceLocationProvider;
import com.mapbox.common.location.LocationError;
import com.mapbox.common.location.LocationObserver;
import com.mapbox.common.location.LocationServiceFactory;
import com.mapbox.geojson.Point;
import com.mapbox.maps.plugin.locationcomponent.generated.LocationComponentSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LocationComponentPlugin {

    private final LocationComponentSettings settings = new LocationComponentSettings();
    private final List<OnIndicatorPositionChangedListener> positionListeners = new CopyOnWriteArrayList<>();
    private final LocationObserver observer = locations -> {
        if (locations.isEmpty()) {
            return;
        }
        com.mapbox.common.location.Location last = locations.get(locations.size() - 1);
        Point point = Point.fromLngLat(last.getLongitude(), last.getLatitude());
        for (OnIndicatorPositionChangedListener listener : positionListeners) {
            listener.onIndicatorPositionChanged(point);
        }
    };
    private DeviceLocationProvider provider;

    /** Runs the block on the settings, then follows the location or stops as they now say. */
    public void updateSettings(Function1<? super LocationComponentSettings, Unit> block) {
        block.invoke(settings);
        updateTracking();
    }

    public boolean getEnabled() {
        return settings.getEnabled();
    }

    public boolean getPulsingEnabled() {
        return settings.getPulsingEnabled();
    }

    public void addOnIndicatorPositionChangedListener(OnIndicatorPositionChangedListener listener) {
        positionListeners.add(listener);
        updateTracking();
    }

    public void removeOnIndicatorPositionChangedListener(OnIndicatorPositionChangedListener listener) {
        positionListeners.remove(listener);
        updateTracking();
    }

    private void updateTracking() {
        if (settings.getEnabled() && !positionListeners.isEmpty()) {
            if (provider == null) {
                Expected<LocationError, DeviceLocationProvider> result =
                        LocationServiceFactory.getOrCreate().getDeviceLocationProvider(null);
                provider = result.getValue();
            }
            if (provider != null) {
                // Added again each time, so a permission granted since then takes effect.
                provider.addLocationObserver(observer, Looper.getMainLooper());
            }
        } else if (provider != null) {
            provider.removeLocationObserver(observer);
            provider = null;
        }
    }
}
