// Stand-in for the Mapbox Maps SDK v11 (not served): ViewAnnotationAnchor, which side of a view annotation
// touches its feature.
package com.mapbox.maps;

public enum ViewAnnotationAnchor {
    TOP
}
