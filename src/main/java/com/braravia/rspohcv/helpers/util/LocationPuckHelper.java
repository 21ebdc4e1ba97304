package com.braravia.rspohcv.helpers.util;

import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.Plugin;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin;
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener;

/**
 * Configures the location component (the user's position puck) of a map.
 */
public final class LocationPuckHelper {

    private LocationPuckHelper() {
        // Utility class
    }

    /**
     * Receives the puck's position while the screen waits for its first location fix.
     */
    public interface InitialFixCallback {
        void onPosition(Point point, LocationComponentPlugin plugin);
    }

    /**
     * Turns the location component on, with the puck pulsing when pulsing is true. The previous
     * listener, if any, is removed first.
     *
     * @param mapView            map whose location component is configured
     * @param pulsing            whether the puck pulses
     * @param awaitingInitialFix whether the screen still waits for its first fix
     * @param previousListener   listener returned by an earlier call, or null
     * @param callback           told each puck position while waiting for the first fix
     * @return the listener now registered, which the caller removes later; null when not waiting
     *         for a fix or when the map has no location component
     */
    public static OnIndicatorPositionChangedListener configureLocationComponent(MapView mapView,
                                                                               boolean pulsing,
                                                                               boolean awaitingInitialFix,
                                                                               OnIndicatorPositionChangedListener previousListener,
                                                                               InitialFixCallback callback) {
        LocationComponentPlugin plugin = mapView.getPlugin(Plugin.MAPBOX_LOCATION_COMPONENT_PLUGIN_ID);
        if (plugin == null) {
            return null;
        }
        if (previousListener != null) {
            plugin.removeOnIndicatorPositionChangedListener(previousListener);
        }
        plugin.updateSettings(settings -> {
            settings.setEnabled(true);
            settings.setPulsingEnabled(pulsing);
            return kotlin.Unit.INSTANCE;
        });
        if (!awaitingInitialFix) {
            return null;
        }
        OnIndicatorPositionChangedListener listener = point -> callback.onPosition(point, plugin);
        plugin.addOnIndicatorPositionChangedListener(listener);
        return listener;
    }
}
