// Stand-in for Mapbox Common (not served): callback with the metadata of a tile region or an error.
package com.mapbox.common;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.Value;

public interface TileRegionMetadataCallback {
    void run(Expected<TileRegionError, Value> result);
}
