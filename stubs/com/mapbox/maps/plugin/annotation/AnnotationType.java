// Stand-in for the Mapbox Maps SDK v11 (not served): AnnotationType, the kinds of annotation manager.
package com.mapbox.maps.plugin.annotation;

public enum AnnotationType {
    PointAnnotation,
    PolygonAnnotation,
    PolylineAnnotation,
    CircleAnnotation
}
