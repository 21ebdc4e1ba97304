// Stand-in for the Mapbox Maps SDK v11 (not served): CameraAnimationsUtils, reaches a MapView's camera plugin.
package com.mapbox.maps.plugin.animation;

import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.Plugin;

public final class CameraAnimationsUtils {

    private CameraAnimationsUtils() {
    }

    public static CameraAnimationsPlugin getCamera(MapView mapView) {
        return mapView.getPlugin(Plugin.MAPBOX_CAMERA_PLUGIN_ID);
    }
}
