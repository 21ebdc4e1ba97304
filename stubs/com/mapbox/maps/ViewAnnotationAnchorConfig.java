// Stand-in for the Mapbox Maps SDK v11 (not served): ViewAnnotationAnchorConfig, an anchor and its offset in pixels.
package com.mapbox.maps;

public final class ViewAnnotationAnchorConfig {

    /**
     * Holds only anchor and offsetY; the SDK's ViewAnnotationAnchorConfig also has an offsetX,
     * which this stub lacks.
     */
    private final ViewAnnotationAnchor anchor;
    private final double offsetY;

    private ViewAnnotationAnchorConfig(ViewAnnotationAnchor anchor, double offsetY) {
        this.anchor = anchor;
        this.offsetY = offsetY;
    }

    public ViewAnnotationAnchor getAnchor() {
        return anchor;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public static final class Builder {
        private ViewAnnotationAnchor anchor;
        private double offsetY;

        public Builder() {
        }

        public Builder anchor(ViewAnnotationAnchor anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder offsetY(double offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public ViewAnnotationAnchorConfig build() {
            return new ViewAnnotationAnchorConfig(anchor, offsetY);
        }
    }
}
