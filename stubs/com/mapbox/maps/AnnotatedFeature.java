// Stand-in for the Mapbox Maps SDK v11 (not served): AnnotatedFeature, what a view annotation is pinned to.
package com.mapbox.maps;

import com.mapbox.geojson.Geometry;

public final class AnnotatedFeature {

    private final Geometry geometry;

    private AnnotatedFeature(Geometry geometry) {
        this.geometry = geometry;
    }

    public static AnnotatedFeature valueOf(Geometry geometry) {
        return new AnnotatedFeature(geometry);
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
