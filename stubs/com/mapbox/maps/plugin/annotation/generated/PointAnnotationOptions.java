// Stand-in for the Mapbox Maps SDK v11 (not served): PointAnnotationOptions, what a point annotation is made of.
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.Point;

public final class PointAnnotationOptions {

    Point point;
    String iconImage;
    Double iconSize;

    public PointAnnotationOptions() {
    }

    public PointAnnotationOptions withPoint(Point point) {
        this.point = point;
        return this;
    }

    public PointAnnotationOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public PointAnnotationOptions withIconSize(double iconSize) {
        this.iconSize = iconSize;
        return this;
    }
}
