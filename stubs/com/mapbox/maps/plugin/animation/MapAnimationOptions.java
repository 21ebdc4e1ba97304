// Stand-in for the Mapbox Maps SDK v11 (not served): MapAnimationOptions, the duration of a camera animation.
package com.mapbox.maps.plugin.animation;

public final class MapAnimationOptions {

    private final long duration;

    private MapAnimationOptions(long duration) {
        this.duration = duration;
    }

    public static final class Builder {
        private long duration;

        public Builder() {
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public MapAnimationOptions build() {
            return new MapAnimationOptions(duration);
        }
    }
}
