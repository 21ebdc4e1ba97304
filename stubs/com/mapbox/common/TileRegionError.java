// Stand-in for Mapbox Common (not served): TileRegionError, the error of a tile store operation.
package com.mapbox.common;

public final class TileRegionError {

    private final String message;

    TileRegionError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
