// Stand-in for the Mapbox Maps SDK v11 (not served): GesturesPlugin. No touch is read; it keeps its
// settings and map click listeners, and performMapClick(Point) stands for a tap on the map.
package com.mapbox.maps.plugin.gestures;

import com.mapbox.geojson.Point;
import com.mapbox.maps.MapboxMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GesturesPlugin {

    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private boolean scrollEnabled = true;
    private boolean pitchEnabled = true;
    private boolean rotateEnabled = true;
    private boolean pinchToZoomEnabled = true;
    private boolean quickZoomEnabled = true;

    public GesturesPlugin(MapboxMap mapboxMap) {
        GesturesUtils.register(mapboxMap, this);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public boolean getScrollEnabled() {
        return scrollEnabled;
    }

    public void setPitchEnabled(boolean enabled) {
        pitchEnabled = enabled;
    }

    public boolean getPitchEnabled() {
        return pitchEnabled;
    }

    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    public boolean getRotateEnabled() {
        return rotateEnabled;
    }

    public void setPinchToZoomEnabled(boolean enabled) {
        pinchToZoomEnabled = enabled;
    }

    public boolean getPinchToZoomEnabled() {
        return pinchToZoomEnabled;
    }

    public void setQuickZoomEnabled(boolean enabled) {
        quickZoomEnabled = enabled;
    }

    public boolean getQuickZoomEnabled() {
        return quickZoomEnabled;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.remove(listener);
    }

    /**
     * Test hook: a tap on the map at the point. The listeners are called in the order they were
     * added until one returns true; the result says whether one did.
     */
    public boolean performMapClick(Point point) {
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(point)) {
                return true;
            }
        }
        return false;
    }
}
