// Stand-in for the Mapbox Maps SDK v11 (not served): OnPointAnnotationClickListener; returning true stops
// later listeners.
package com.mapbox.maps.plugin.annotation.generated;

public interface OnPointAnnotationClickListener {
    boolean onAnnotationClick(PointAnnotation annotation);
}
