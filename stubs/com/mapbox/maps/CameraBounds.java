// Stand-in for the Mapbox Maps SDK v11 (not served): CameraBounds, the zoom range the camera is held to.
package com.mapbox.maps;

public final class CameraBounds {

    private final double minZoom;
    private final double maxZoom;

    CameraBounds(double minZoom, double maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }
}
