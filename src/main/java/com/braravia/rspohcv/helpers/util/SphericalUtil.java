package com.braravia.rspohcv.helpers.util;

import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry on a spherical Earth for Mapbox points (longitude, latitude in degrees).
 */
public class SphericalUtil {

    /**
     * Mean Earth radius in metres.
     */
    private static final double EARTH_RADIUS = 6371009;

    /**
     * Area in square metres of the closed polygon through the points, edges being great-circle
     * arcs. Null points are left out; fewer than three points give 0.
     * <p>
     * Each edge forms a triangle with the north pole. Its spherical excess follows from the two
     * sides from the pole (the colatitudes a, b) and the angle between them (the longitude
     * difference C): tan(E/2) = tan(a/2) tan(b/2) sin C / (1 + tan(a/2) tan(b/2) cos C). The
     * signed excesses add up to the polygon's excess, which times R squared is its area.
     */
    public static double computeArea(List<Point> path) {
        List<Point> points = new ArrayList<>();
        if (path != null) {
            for (Point point : path) {
                if (point != null) {
                    points.add(point);
                }
            }
        }
        int size = points.size();
        if (size < 3) {
            return 0;
        }

        double total = 0;
        Point previous = points.get(size - 1);
        double previousTan = Math.tan((Math.PI / 2 - Math.toRadians(previous.latitude())) / 2);
        double previousLng = Math.toRadians(previous.longitude());
        for (Point point : points) {
            double tan = Math.tan((Math.PI / 2 - Math.toRadians(point.latitude())) / 2);
            double lng = Math.toRadians(point.longitude());
            total += polarTriangleExcess(previousTan, tan, lng - previousLng);
            previousTan = tan;
            previousLng = lng;
        }
        return Math.abs(total) * EARTH_RADIUS * EARTH_RADIUS;
    }

    /**
     * Signed excess of the triangle pole-A-B, from tan(colatitude/2) of A and B and the longitude
     * step from A to B (brought into -PI..PI).
     */
    private static double polarTriangleExcess(double tanA, double tanB, double deltaLng) {
        deltaLng = Math.IEEEremainder(deltaLng, 2 * Math.PI);
        double t = tanA * tanB;
        return 2 * Math.atan2(t * Math.sin(deltaLng), 1 + t * Math.cos(deltaLng));
    }

    /**
     * The point reached from the start by going the distance in metres along the great circle
     * that leaves it at the heading (degrees clockwise from north).
     */
    public static Point computeOffset(Point from, double distance, double heading) {
        double angularDistance = distance / EARTH_RADIUS;
        double bearing = Math.toRadians(heading);
        double lat1 = Math.toRadians(from.latitude());
        double lng1 = Math.toRadians(from.longitude());

        double sinLat2 = Math.sin(lat1) * Math.cos(angularDistance)
                + Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(bearing);
        double lat2 = Math.asin(sinLat2);
        double lng2 = lng1 + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(lat1),
                Math.cos(angularDistance) - Math.sin(lat1) * sinLat2);

        double lngDegrees = Math.toDegrees(Math.IEEEremainder(lng2, 2 * Math.PI));
        return Point.fromLngLat(lngDegrees, Math.toDegrees(lat2));
    }
}
