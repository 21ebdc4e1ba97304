// Stand-in for Mapbox Common (not served): progress callback of TileStore.loadTileRegion.
package com.mapbox.common;

public interface TileRegionLoadProgressCallback {
    void run(TileRegionLoadProgress progress);
}
