// Stand-in for the Mapbox Maps SDK v11 (not served): PolygonAnnotationManager. It keeps its annotations.
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.Polygon;
import com.mapbox.maps.plugin.annotation.AnnotationManager;

import java.util.ArrayList;
import java.util.List;

public final class PolygonAnnotationManager implements AnnotationManager<Polygon, PolygonAnnotation,
        PolygonAnnotationOptions, Void, Void, Void, Void> {

    private final List<PolygonAnnotation> annotations = new ArrayList<>();

    public PolygonAnnotation create(PolygonAnnotationOptions options) {
        PolygonAnnotation annotation = new PolygonAnnotation(options);
        annotations.add(annotation);
        return annotation;
    }

    @Override
    public void deleteAll() {
        annotations.clear();
    }

    /** The annotations, oldest first. */
    public List<PolygonAnnotation> getAnnotations() {
        return new ArrayList<>(annotations);
    }
}
