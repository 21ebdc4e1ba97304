// Stand-in for the Mapbox Maps SDK v11 (not served): AnnotationPlugin, makes annotation managers and keeps
// them (getAnnotationManagers() lets a test reach them).
package com.mapbox.maps.plugin.annotation;

import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager;

import java.util.ArrayList;
import java.util.List;

public final class AnnotationPlugin {

    private final List<AnnotationManager<?, ?, ?, ?, ?, ?, ?>> managers = new ArrayList<>();

    /** A new manager of the type; the config is not used. */
    public AnnotationManager<?, ?, ?, ?, ?, ?, ?> createAnnotationManager(AnnotationType type, AnnotationConfig config) {
        AnnotationManager<?, ?, ?, ?, ?, ?, ?> manager;
        switch (type) {
            case PointAnnotation:
                manager = new PointAnnotationManager();
                break;
            case PolygonAnnotation:
                manager = new PolygonAnnotationManager();
                break;
            case PolylineAnnotation:
                manager = new PolylineAnnotationManager();
                break;
            default:
                manager = new CircleAnnotationManager();
                break;
        }
        managers.add(manager);
        return manager;
    }

    /** Test hook: the managers made so far, oldest first. */
    public List<AnnotationManager<?, ?, ?, ?, ?, ?, ?>> getAnnotationManagers() {
        return new ArrayList<>(managers);
    }
}
