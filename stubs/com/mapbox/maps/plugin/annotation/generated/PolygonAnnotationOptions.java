// Stand-in for the Mapbox Maps SDK v11 (not served): PolygonAnnotationOptions, what a polygon annotation is made of.
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.Point;

import java.util.List;

public final class PolygonAnnotationOptions {

    List<List<Point>> points;
    /**
     * These fill settings are stored, but this stub's PolygonAnnotation keeps only the points.
     */
    Integer fillColor;
    Double fillOpacity;
    Integer fillOutlineColor;

    public PolygonAnnotationOptions() {
    }

    public PolygonAnnotationOptions withPoints(List<List<Point>> points) {
        this.points = points;
        return this;
    }

    public PolygonAnnotationOptions withFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public PolygonAnnotationOptions withFillOpacity(double fillOpacity) {
        this.fillOpacity = fillOpacity;
        return this;
    }

    public PolygonAnnotationOptions withFillOutlineColor(int fillOutlineColor) {
        this.fillOutlineColor = fillOutlineColor;
        return this;
    }
}
