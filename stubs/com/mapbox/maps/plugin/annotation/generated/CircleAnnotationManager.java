// Stand-in for the Mapbox Maps SDK v11 (not served): CircleAnnotationManager (the app makes no circle).
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.Point;
import com.mapbox.maps.plugin.annotation.AnnotationManager;

public final class CircleAnnotationManager implements AnnotationManager<Point, Void, Void, Void, Void, Void, Void> {

    @Override
    public void deleteAll() {
    }
}
