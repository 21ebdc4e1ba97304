// Stand-in for the Mapbox Maps SDK v11 (not served): CameraState, the camera the map has now.
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public final class CameraState {

    private final Point center;
    private final EdgeInsets padding;
    private final double zoom;
    private final double bearing;
    private final double pitch;

    CameraState(Point center, EdgeInsets padding, double zoom, double bearing, double pitch) {
        this.center = center;
        this.padding = padding;
        this.zoom = zoom;
        this.bearing = bearing;
        this.pitch = pitch;
    }

    public Point getCenter() {
        return center;
    }

    public EdgeInsets getPadding() {
        return padding;
    }

    public double getZoom() {
        return zoom;
    }

    public double getBearing() {
        return bearing;
    }

    public double getPitch() {
        return pitch;
    }
}
