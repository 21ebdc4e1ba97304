// Stand-in for the Mapbox Maps SDK v11 (not served): CoordinateBounds, a south-west to north-east box.
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public final class CoordinateBounds {

    private final Point southwest;
    private final Point northeast;
    /**
     * This stub uses the flag only in toString; the SDK's class also exposes it through
     * isInfiniteBounds(), which this stub lacks.
     */
    private final boolean infiniteBounds;

    public CoordinateBounds(Point southwest, Point northeast) {
        this(southwest, northeast, false);
    }

    public CoordinateBounds(Point southwest, Point northeast, boolean infiniteBounds) {
        this.southwest = southwest;
        this.northeast = northeast;
        this.infiniteBounds = infiniteBounds;
    }

    public Point getSouthwest() {
        return southwest;
    }

    public Point getNortheast() {
        return northeast;
    }

    public double south() {
        return southwest.latitude();
    }

    public double west() {
        return southwest.longitude();
    }

    public double north() {
        return northeast.latitude();
    }

    public double east() {
        return northeast.longitude();
    }

    /** The middle of the box in latitude and longitude. */
    public Point center() {
        return Point.fromLngLat((west() + east()) / 2.0, (south() + north()) / 2.0);
    }

    @Override
    public String toString() {
        return "[southwest: " + southwest.toJson() + ", northeast: " + northeast.toJson()
                + ", infiniteBounds: " + infiniteBounds + "]";
    }
}
