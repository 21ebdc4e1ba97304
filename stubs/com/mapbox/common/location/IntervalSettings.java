// Stand-in for Mapbox Common (not served): IntervalSettings, update intervals of a location request (ms).
package com.mapbox.common.location;

public final class IntervalSettings {

    final Long interval;
    final Long minimumInterval;
    final Long maximumInterval;

    private IntervalSettings(Builder builder) {
        this.interval = builder.interval;
        this.minimumInterval = builder.minimumInterval;
        this.maximumInterval = builder.maximumInterval;
    }

    public static final class Builder {
        private Long interval;
        private Long minimumInterval;
        private Long maximumInterval;

        public Builder() {
        }

        public Builder interval(Long interval) {
            this.interval = interval;
            return this;
        }

        public Builder minimumInterval(Long minimumInterval) {
            this.minimumInterval = minimumInterval;
            return this;
        }

        public Builder maximumInterval(Long maximumInterval) {
            this.maximumInterval = maximumInterval;
            return this;
        }

        public IntervalSettings build() {
            return new IntervalSettings(this);
        }
    }
}
