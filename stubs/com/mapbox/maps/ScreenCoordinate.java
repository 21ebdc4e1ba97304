// Stand-in for the Mapbox Maps SDK v11 (not served): ScreenCoordinate, a pixel of the map view (from its top left).
package com.mapbox.maps;

public final class ScreenCoordinate {

    private final double x;
    private final double y;

    public ScreenCoordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
