// Stand-in for Mapbox Common (not served): TileRegionLoadProgress, resource counts of a tile region load.
package com.mapbox.common;

public final class TileRegionLoadProgress {

    private final long completedResourceCount;
    private final long requiredResourceCount;

    TileRegionLoadProgress(long completedResourceCount, long requiredResourceCount) {
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }
}
