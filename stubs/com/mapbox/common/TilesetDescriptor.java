// Stand-in for Mapbox Common (not served): TilesetDescriptor, the style and zoom range a tile region loads.
package com.mapbox.common;

/**
 * Names the tiles of a tile region: those of a style between two zoom levels. Made by the
 * stand-in's OfflineManager.
 */
public final class TilesetDescriptor {

    final String styleUri;
    final double minZoom;
    final double maxZoom;

    public TilesetDescriptor(String styleUri, double minZoom, double maxZoom) {
        this.styleUri = styleUri;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }
}
