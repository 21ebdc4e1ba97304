// Stand-in for the Mapbox Maps SDK v11 (not served): GesturesUtils, reaches the gestures plugin of a MapView
// or of a MapboxMap.
package com.mapbox.maps.plugin.gestures;

import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.plugin.Plugin;

import java.util.Map;
import java.util.WeakHashMap;

public final class GesturesUtils {

    private static final Map<MapboxMap, GesturesPlugin> PLUGINS = new WeakHashMap<>();

    private GesturesUtils() {
    }

    static void register(MapboxMap mapboxMap, GesturesPlugin plugin) {
        PLUGINS.put(mapboxMap, plugin);
    }

    public static GesturesPlugin getGestures(MapView mapView) {
        return mapView.getPlugin(Plugin.MAPBOX_GESTURES_PLUGIN_ID);
    }

    public static void addOnMapClickListener(MapboxMap mapboxMap, OnMapClickListener listener) {
        PLUGINS.get(mapboxMap).addOnMapClickListener(listener);
    }

    public static void removeOnMapClickListener(MapboxMap mapboxMap, OnMapClickListener listener) {
        PLUGINS.get(mapboxMap).removeOnMapClickListener(listener);
    }
}
