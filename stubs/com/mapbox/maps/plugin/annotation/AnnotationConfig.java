// Stand-in for the Mapbox Maps SDK v11 (not served): AnnotationConfig, where an annotation manager's layer
// goes. Nothing is drawn, so it is not used.
package com.mapbox.maps.plugin.annotation;

public final class AnnotationConfig {

    public AnnotationConfig() {
    }

    public AnnotationConfig(String belowLayerId, String layerId, String sourceId,
                            AnnotationSourceOptions annotationSourceOptions) {
    }
}
