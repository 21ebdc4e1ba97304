// Stand-in for Mapbox Common (not served): callback with one tile region or an error.
package com.mapbox.common;

import com.mapbox.bindgen.Expected;

public interface TileRegionCallback {
    void run(Expected<TileRegionError, TileRegion> result);
}
