/*
 * Wraps the Mapbox device location provider for one screen. The constructor gets the location
 * service and builds a shared observer that turns each batch of Mapbox fixes into Android Location
 * objects and passes them to handleLocations, which keeps the latest or averaged fix in
 * locationCallback and writes an accuracy label into the activity's tvLocationAccuracy view.
 * ensureDeviceLocationProvider holds a single provider at a medium or highest accuracy level;
 * changing the level unregisters the shared observer, and startLocationUpdates registers it again
 * on the main looper. isListening records whether that observer is registered, while
 * fetchLastKnownLocationOnce uses its own temporary observer that removes itself after the first
 * non-empty batch.
 */
package com.braravia.rspohcv.viewmodels.service;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.mapbox.bindgen.Expected;
import com.mapbox.common.location.AccuracyLevel;
import com.mapbox.common.location.DeviceLocationProvider;
import com.mapbox.common.location.IntervalSettings;
import com.mapbox.common.location.LocationError;
import com.mapbox.common.location.LocationObserver;
import com.mapbox.common.location.LocationProviderRequest;
import com.mapbox.common.location.LocationService;
import com.mapbox.common.location.LocationServiceFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationListeningCallback {

    private static final String TAG = "LocationListening";

    /**
     * Strong reference used by updateAccuracyIndicator to look up the label view.
     */
    private final Activity activity;
    private final WeakReference<BaseActivity> activityWeakReference;
    /**
     * handleLocations averages this many fixes, and only when a batch holds more than this many.
     */
    private final int numReadingsToAverage = 5;

    private LocationService locationService;
    private DeviceLocationProvider deviceLocationProvider;
    private LocationObserver locationObserver;
    /**
     * Guards against adding the shared observer twice and against removing it when it was never
     * added.
     */
    private boolean isListening;

    /**
     * Latest stored fix. It is public and also reachable through the getter and setter, so it may
     * be replaced from outside as well as by the update handlers.
     */
    public Location locationCallback;
    /**
     * Level of the current provider; null after a failed request, so the next call always asks
     * again.
     */
    private AccuracyLevel currentAccuracyLevel;

    public LocationListeningCallback(BaseActivity activity) {
        this.activity = activity;
        this.activityWeakReference = new WeakReference<>(activity);
        initMapboxLocation();
    }

    private void initMapboxLocation() {
        locationService = LocationServiceFactory.getOrCreate();
        locationObserver = new LocationObserver() {
            @Override
            public void onLocationUpdateReceived(List<com.mapbox.common.location.Location> locations) {
                // Empty batches are dropped, so the stored location keeps its previous value.
                if (locations.isEmpty()) {
                    return;
                }

                ArrayList<android.location.Location> converted = new ArrayList<>(locations.size());
                for (com.mapbox.common.location.Location mapboxLocation : locations) {
                    // Only latitude and longitude are copied, so these objects report no accuracy
                    // and the label shows "GPS (accuracy unknown)" for fixes arriving on this
                    // path.
                    android.location.Location compat = new android.location.Location(
                            "MapboxDeviceLocationProvider");
                    compat.setLatitude(mapboxLocation.getLatitude());
                    compat.setLongitude(mapboxLocation.getLongitude());
                    converted.add(compat);
                }

                handleLocations(converted);
            }
        };

        // Prime the device location provider with medium accuracy.
        ensureDeviceLocationProvider(false);
    }

    /**
     * Gets a provider at the requested level, then registers the shared observer on the main
     * looper. If ensureDeviceLocationProvider switched levels it has already removed the observer
     * and cleared isListening, so the removal below runs only when the level stays the same,
     * keeping a single registration.
     */
    public void startLocationUpdates(boolean useHighAccuracy) {
        DeviceLocationProvider provider = ensureDeviceLocationProvider(useHighAccuracy);
        if (provider == null || locationObserver == null) {
            return;
        }

        if (isListening) {
            try {
                provider.removeLocationObserver(locationObserver);
            } catch (Throwable ignore) {
                // No-op - observer may not be registered anymore
            }
            isListening = false;
        }
        provider.addLocationObserver(locationObserver, Looper.getMainLooper());
        isListening = true;
    }

    /**
     * Does nothing when no provider or observer exists or the observer is not registered; removal
     * errors are swallowed and isListening is cleared in any case.
     */
    public void stopLocationUpdates() {
        if (deviceLocationProvider == null || locationObserver == null) {
            return;
        }
        if (isListening) {
            try {
                deviceLocationProvider.removeLocationObserver(locationObserver);
            } catch (Throwable ignore) {
                // No-op
            }
            isListening = false;
        }
    }

    /**
     * Always asks for the highest-accuracy provider. If the shared observer was listening at
     * medium level, this unregisters it and clears isListening, so continuous updates stop until
     * startLocationUpdates is called again. The result arrives asynchronously on the main looper,
     * not as a cached value.
     */
    public void fetchLastKnownLocationOnce(LocationResultCallback cb) {
        if (cb == null) {
            return;
        }
        DeviceLocationProvider targetProvider = ensureDeviceLocationProvider(true);
        if (targetProvider == null) {
            cb.onFailure(new IllegalStateException("DeviceLocationProvider unavailable"));
            return;
        }

        LocationObserver tmpObserver = new LocationObserver() {
            @Override
            public void onLocationUpdateReceived(List<com.mapbox.common.location.Location> locations) {
                // An empty batch is ignored and the temporary observer stays registered until a
                // batch with at least one fix arrives.
                if (!locations.isEmpty()) {
                    // The last entry in the batch is taken as the newest fix.
                    com.mapbox.common.location.Location location = locations.get(locations.size() - 1);
                    android.location.Location compat = new android.location.Location(
                            "MapboxDeviceLocationProvider");
                    compat.setLatitude(location.getLatitude());
                    compat.setLongitude(location.getLongitude());
                    // The finally block removes the temporary observer even if onSuccess throws,
                    // so it can never fire a second time.
                    try {
                        cb.onSuccess(compat);
                    } finally {
                        try {
                            targetProvider.removeLocationObserver(this);
                        } catch (Throwable ignore) {
                            // No-op
                        }
                    }
                }
            }
        };

        try {
            targetProvider.addLocationObserver(tmpObserver, Looper.getMainLooper());
        } catch (Throwable t) {
            // Registration failure is reported through the callback, not thrown, so the callers
            // always hear back through cb.
            cb.onFailure(new RuntimeException("Failed to register temporary observer", t));
        }
    }

    /**
     * Stores the given fix as is, without averaging; a null fix is ignored.
     */
    public void handleSingleLocation(android.location.Location location) {
        if (location == null) {
            return;
        }
        // Store the location and update accuracy indicator
        setLocationCallback(location);
        updateAccuracyIndicator(location);
    }

    public void handleLocations(List<android.location.Location> locations) {
        if (locations == null || locations.isEmpty()) {
            return;
        }

        android.location.Location bestLocation;

        // Example: a batch of 5 is below 6, so the last fix is used directly; a batch of 8 takes
        // start = 8 − 5 = 3 and averages indices 3 to 7. In this branch the size is at least 6, so
        // Math.min always yields 5.
        if (locations.size() < numReadingsToAverage + 1) {
            // few readings: use the most recent one directly
            bestLocation = locations.get(locations.size() - 1);
        } else {
            // enough readings: average the most recent ones
            int start = locations.size() - Math.min(numReadingsToAverage, locations.size());
            ArrayList<android.location.Location> lastNLocations = new ArrayList<>(Math.min(numReadingsToAverage, locations.size()));
            for (int i = start; i < locations.size(); i++) {
                lastNLocations.add(locations.get(i));
            }
            bestLocation = getSmoothedLocation(lastNLocations);
        }

        // Both branches produce a non-null fix here, so the store and the label update run for
        // every non-empty batch.
        if (bestLocation != null) {
            // Store the location directly
            setLocationCallback(bestLocation);
            updateAccuracyIndicator(bestLocation);
        }
    }

    // update accuracy indicator with icon-based display
    private void updateAccuracyIndicator(android.location.Location location) {
        // Returns quietly when the activity lacks a tvLocationAccuracy view, so screens without
        // that label can still use this class.
        if (activity == null) return;

        TextView tvAccuracy = activity.findViewById(R.id.tvLocationAccuracy);
        if (tvAccuracy == null) return;

        String indicatorText;
        // Three bands: under 10 gets the first prefix, 10 up to but not including 20 the second,
        // and 20 or more the third. For example, 12.34 falls in the second band and prints
        // "12.3m"; the default locale may print a comma instead of a dot.
        if (location.hasAccuracy()) {
            float accuracy = location.getAccuracy();
            if (accuracy < 10.0f) {
                indicatorText = "\ud83d\udfe2 GPS (" + String.format(Locale.getDefault(), "%.1f", accuracy) + "m)";
            } else if (accuracy < 20.0f) {
                indicatorText = "\ud83d\udfe1 GPS (" + String.format(Locale.getDefault(), "%.1f", accuracy) + "m)";
            } else {
                indicatorText = "\ud83d\udd34 GPS (" + String.format(Locale.getDefault(), "%.1f", accuracy) + "m)";
            }
        } else {
            indicatorText = "GPS (accuracy unknown)";
        }
        tvAccuracy.setText(indicatorText);
    }

    public Location getLocationCallback() {
        return locationCallback;
    }

    public void setLocationCallback(Location locationCallback) {
        this.locationCallback = locationCallback;
    }

    // plain average of the coordinates, keeping the best reported accuracy
    private android.location.Location getSmoothedLocation(ArrayList<android.location.Location> locations) {
        int count = locations.size();
        double sumLat = 0;
        double sumLng = 0;

        for (android.location.Location loc : locations) {
            sumLat += loc.getLatitude();
            sumLng += loc.getLongitude();
        }

        android.location.Location smoothed = new android.location.Location("SmoothedLocation");
        smoothed.setLatitude(sumLat / count);
        smoothed.setLongitude(sumLng / count);

        // Float.MAX_VALUE marks that no input reported accuracy; in that case the result carries
        // no accuracy either, and the label shows it as unknown.
        float bestAccuracy = Float.MAX_VALUE;
        for (android.location.Location loc : locations) {
            // track the best (most accurate) reading
            if (loc.hasAccuracy() && loc.getAccuracy() < bestAccuracy) {
                bestAccuracy = loc.getAccuracy();
            }
        }

        if (bestAccuracy != Float.MAX_VALUE) {
            smoothed.setAccuracy(bestAccuracy);
        }

        return smoothed;
    }

    public DeviceLocationProvider getDeviceLocationProvider() {
        return deviceLocationProvider;
    }

    /**
     * Returns the cached provider when its level already matches. Otherwise it unregisters the
     * shared observer from the old provider and requests a new one, so at most one provider is in
     * use. Returns null when the service is missing or the request fails.
     */
    private DeviceLocationProvider ensureDeviceLocationProvider(boolean useHighAccuracy) {
        if (locationService == null) {
            return null;
        }

        AccuracyLevel desiredAccuracy = useHighAccuracy ? AccuracyLevel.HIGHEST : AccuracyLevel.MEDIUM;
        if (deviceLocationProvider != null && desiredAccuracy == currentAccuracyLevel) {
            return deviceLocationProvider;
        }

        if (deviceLocationProvider != null && locationObserver != null && isListening) {
            try {
                deviceLocationProvider.removeLocationObserver(locationObserver);
            } catch (Throwable ignore) {
                // Ignore safe removal failures
            }
            isListening = false;
        }

        LocationProviderRequest request = buildLocationProviderRequest(useHighAccuracy);
        Expected<LocationError, DeviceLocationProvider> expected =
                locationService.getDeviceLocationProvider(request);

        // The Mapbox Expected holds either the provider or an error; on error the provider and
        // level are both cleared, so callers see null and return early.
        if (expected.isValue()) {
            deviceLocationProvider = expected.getValue();
            currentAccuracyLevel = desiredAccuracy;
        } else {
            LocationError error = expected.getError();
            Log.w(TAG, "Failed to obtain DeviceLocationProvider: " + (error != null ? error.getMessage() : "unknown error"));
            deviceLocationProvider = null;
            currentAccuracyLevel = null;
        }

        return deviceLocationProvider;
    }

    /**
     * High accuracy asks for updates every 1000 ms, bounded between 500 and 2000 ms. Medium asks
     * every 5000 ms, bounded between 4000 and 10000 ms, plus a 10.0f minimum displacement that
     * high accuracy does not set.
     */
    private LocationProviderRequest buildLocationProviderRequest(boolean useHighAccuracy) {
        LocationProviderRequest.Builder builder = new LocationProviderRequest.Builder()
                .accuracy(useHighAccuracy ? AccuracyLevel.HIGHEST : AccuracyLevel.MEDIUM);

        IntervalSettings.Builder intervalBuilder = new IntervalSettings.Builder().interval(useHighAccuracy ? 1_000L : 5_000L);
        if (useHighAccuracy) {
            intervalBuilder.minimumInterval(500L).maximumInterval(2_000L);
        } else {
            intervalBuilder.minimumInterval(4_000L).maximumInterval(10_000L);
            builder.displacement(10.0f);
        }
        builder.interval(intervalBuilder.build());
        return builder.build();
    }

    public void onFailure(Exception e) {
    }

    /**
     * Result hook for fetchLastKnownLocationOnce: onSuccess gets a fix carrying only latitude and
     * longitude, and onFailure gets the cause when no provider or registration is available.
     */
    public interface LocationResultCallback {
        void onSuccess(android.location.Location location);

        void onFailure(Exception e);
    }


}
