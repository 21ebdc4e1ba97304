// Stand-in for Mapbox Common (not served): Cancelable, the handle of a running operation.
package com.mapbox.common;

public interface Cancelable {
    void cancel();
}
