// Stand-in for the Mapbox Maps SDK v11 (not served): CameraOptions, a camera of which each part may be left unset (null).
package com.mapbox.maps;

import com.mapbox.geojson.Point;

/**
 * Unlike the SDK's CameraOptions, which also carries an anchor and has getters for padding,
 * bearing and pitch, this stub keeps only these five parts and reads back just center and zoom.
 */
public final class CameraOptions {

    final Point center;
    final EdgeInsets padding;
    final Double zoom;
    final Double bearing;
    final Double pitch;

    CameraOptions(Point center, EdgeInsets padding, Double zoom, Double bearing, Double pitch) {
        this.center = center;
        this.padding = padding;
        this.zoom = zoom;
        this.bearing = bearing;
        this.pitch = pitch;
    }

    public Point getCenter() {
        return center;
    }

    public Double getZoom() {
        return zoom;
    }

    public static final class Builder {
        private Point center;
        private EdgeInsets padding;
        private Double zoom;
        private Double bearing;
        private Double pitch;

        public Builder() {
        }

        public Builder center(Point center) {
            this.center = center;
            return this;
        }

        public Builder padding(EdgeInsets padding) {
            this.padding = padding;
            return this;
        }

        public Builder zoom(Double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(Double bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder pitch(Double pitch) {
            this.pitch = pitch;
            return this;
        }

        public CameraOptions build() {
            return new CameraOptions(center, padding, zoom, bearing, pitch);
        }
    }
}
