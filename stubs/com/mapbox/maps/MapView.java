// Stand-in for the Mapbox Maps SDK v11 (not served): MapView, a FrameLayout that holds a MapboxMap and its
// plugins. It draws no map; view annotations and views the app adds are its children.
package com.mapbox.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.maps.plugin.Plugin;
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.compass.CompassPlugin;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin;
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin;
import com.mapbox.maps.viewannotation.ViewAnnotationManager;

import java.util.HashMap;
import java.util.Map;

public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap;
    private final ViewAnnotationManager viewAnnotationManager;
    private final Map<String, Object> plugins = new HashMap<>();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapboxMap = new MapboxMap(this);
        viewAnnotationManager = new ViewAnnotationManager(this);
        plugins.put(Plugin.MAPBOX_ANNOTATION_PLUGIN_ID, new AnnotationPlugin());
        plugins.put(Plugin.MAPBOX_CAMERA_PLUGIN_ID, new CameraAnimationsPlugin(mapboxMap));
        plugins.put(Plugin.MAPBOX_COMPASS_PLUGIN_ID, new CompassPlugin());
        plugins.put(Plugin.MAPBOX_GESTURES_PLUGIN_ID, new GesturesPlugin(mapboxMap));
        plugins.put(Plugin.MAPBOX_LOCATION_COMPONENT_PLUGIN_ID, new LocationComponentPlugin());
        plugins.put(Plugin.MAPBOX_SCALEBAR_PLUGIN_ID, new ScaleBarPlugin());
    }

    public MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    /** The plugin with the id (see Plugin), or null for an id this map has no plugin for. */
    @SuppressWarnings("unchecked")
    public <T> T getPlugin(String id) {
        return (T) plugins.get(id);
    }

    public ViewAnnotationManager getViewAnnotationManager() {
        return viewAnnotationManager;
    }
}
