// Stand-in for the Mapbox Maps SDK v11 (not served): StylePackLoadProgress, resource counts of a style pack load.
package com.mapbox.maps;

public final class StylePackLoadProgress {

    private final long completedResourceCount;
    private final long requiredResourceCount;

    StylePackLoadProgress(long completedResourceCount, long requiredResourceCount) {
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
