// Stand-in for Mapbox Common (not served): TileRegion, a stored offline area of the tile store.
package com.mapbox.common;

/**
 * A tile region as stored by the stand-in's TileStore: its id and how far its load got.
 */
public final class TileRegion {

    private final String id;
    private final long requiredResourceCount;
    private final long completedResourceCount;

    TileRegion(String id, long requiredResourceCount, long completedResourceCount) {
        this.id = id;
        this.requiredResourceCount = requiredResourceCount;
        this.completedResourceCount = completedResourceCount;
    }

    public String getId() {
        return id;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }
}
