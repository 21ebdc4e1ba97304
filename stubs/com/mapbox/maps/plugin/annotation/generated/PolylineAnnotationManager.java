// Stand-in for the Mapbox Maps SDK v11 (not served): PolylineAnnotationManager (the app makes no line).
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.LineString;
import com.mapbox.maps.plugin.annotation.AnnotationManager;

public final class PolylineAnnotationManager implements AnnotationManager<LineString, Void, Void, Void, Void, Void, Void> {

    @Override
    public void deleteAll() {
    }
}
