// Stand-in for the Mapbox Maps SDK v11 (not served): CameraBoundsOptions, a change to the camera's zoom range.
package com.mapbox.maps;

public final class CameraBoundsOptions {

    final Double minZoom;

    private CameraBoundsOptions(Double minZoom) {
        this.minZoom = minZoom;
    }

    public static final class Builder {
        private Double minZoom;

        public Builder() {
        }

        public Builder minZoom(Double minZoom) {
            this.minZoom = minZoom;
            return this;
        }

        public CameraBoundsOptions build() {
            return new CameraBoundsOptions(minZoom);
        }
    }
}
