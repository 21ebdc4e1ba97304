// Stand-in for the Mapbox Maps SDK v11 (not served): AnnotationManager, the common type of the annotation
// managers.
package com.mapbox.maps.plugin.annotation;

/**
 * @param <G> geometry of the annotations
 * @param <T> annotation
 * @param <S> annotation options
 * @param <D> drag listener (not used)
 * @param <U> click listener
 * @param <V> long click listener (not used)
 * @param <I> interaction listener (not used)
 */
public interface AnnotationManager<G, T, S, D, U, V, I> {

    /** Deletes every annotation of this manager. */
    void deleteAll();
}
