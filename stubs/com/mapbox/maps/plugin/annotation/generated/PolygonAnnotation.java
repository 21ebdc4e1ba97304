// Stand-in for the Mapbox Maps SDK v11 (not served): PolygonAnnotation, a filled polygon.
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.Point;

import java.util.List;

public final class PolygonAnnotation {

    private final List<List<Point>> points;

    PolygonAnnotation(PolygonAnnotationOptions options) {
        this.points = options.points;
    }

    /** The rings, outer ring first. */
    public List<List<Point>> getPoints() {
        return points;
    }
}
