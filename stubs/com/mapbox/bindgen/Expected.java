// Stand-in for Mapbox bindgen (not served): Expected, a result that holds either a value or an error.
package com.mapbox.bindgen;

/**
 * Either a value or an error, never both.
 *
 * @param <E> error type
 * @param <V> value type
 */
public final class Expected<E, V> {

    private final E error;
    private final V value;
    private final boolean isValue;

    private Expected(E error, V value, boolean isValue) {
        this.error = error;
        this.value = value;
        this.isValue = isValue;
    }

    /** A result holding a value. Used by the stand-in itself. */
    public static <E, V> Expected<E, V> ofValue(V value) {
        return new Expected<>(null, value, true);
    }

    /** A result holding an error. Used by the stand-in itself. */
    public static <E, V> Expected<E, V> ofError(E error) {
        return new Expected<>(error, null, false);
    }

    public boolean isValue() {
        return isValue;
    }

    public boolean isError() {
        return !isValue;
    }

    /** The value, or null when this holds an error. */
    public V getValue() {
        return value;
    }

    /** The error, or null when this holds a value. */
    public E getError() {
        return error;
    }
}
