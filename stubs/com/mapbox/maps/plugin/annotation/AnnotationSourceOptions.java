// Stand-in for the Mapbox Maps SDK v11 (not served): AnnotationSourceOptions, options of an annotation
// manager's source (none are used).
package com.mapbox.maps.plugin.annotation;

public final class AnnotationSourceOptions {
}
