// Stand-in for the Mapbox Maps SDK v11 (not served): PointAnnotationManager. It keeps its annotations and
// click listeners; performClick(annotation) stands for a tap on a marker.
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.Point;
import com.mapbox.maps.plugin.annotation.AnnotationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PointAnnotationManager implements AnnotationManager<Point, PointAnnotation,
        PointAnnotationOptions, Void, OnPointAnnotationClickListener, Void, Void> {

    private final List<PointAnnotation> annotations = new ArrayList<>();
    private final List<OnPointAnnotationClickListener> clickListeners = new CopyOnWriteArrayList<>();

    public PointAnnotation create(PointAnnotationOptions options) {
        PointAnnotation annotation = new PointAnnotation(options);
        annotations.add(annotation);
        return annotation;
    }

    public List<PointAnnotation> create(List<PointAnnotationOptions> options) {
        List<PointAnnotation> created = new ArrayList<>();
        for (PointAnnotationOptions option : options) {
            created.add(create(option));
        }
        return created;
    }

    @Override
    public void deleteAll() {
        annotations.clear();
    }

    /** The annotations, oldest first. */
    public List<PointAnnotation> getAnnotations() {
        return new ArrayList<>(annotations);
    }

    public boolean addClickListener(OnPointAnnotationClickListener listener) {
        return clickListeners.add(listener);
    }

    /**
     * Test hook: a tap on one of this manager's annotations. The click listeners are called in the
     * order they were added until one returns true; the result says whether one did.
     */
    public boolean performClick(PointAnnotation annotation) {
        if (!annotations.contains(annotation)) {
            return false;
        }
        for (OnPointAnnotationClickListener listener : clickListeners) {
            if (listener.onAnnotationClick(annotation)) {
                return true;
            }
        }
        return false;
    }
}
