// Stand-in for the Mapbox Maps SDK v11 (not served): PointAnnotation, a marker at a point.
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.Point;

public final class PointAnnotation {

    private final Point point;

    PointAnnotation(PointAnnotationOptions options) {
        this.point = options.point;
    }

    public Point getPoint() {
        return point;
    }
}
