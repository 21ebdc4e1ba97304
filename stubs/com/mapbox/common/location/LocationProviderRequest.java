// Stand-in for Mapbox Common (not served): LocationProviderRequest, what a device location provider is asked for.
package com.mapbox.common.location;

public final class LocationProviderRequest {

    final AccuracyLevel accuracy;
    final Float displacement;
    final IntervalSettings interval;

    private LocationProviderRequest(Builder builder) {
        this.accuracy = builder.accuracy;
        this.displacement = builder.displacement;
        this.interval = builder.interval;
    }

    public static final class Builder {
        private AccuracyLevel accuracy;
        private Float displacement;
        private IntervalSettings interval;

        public Builder() {
        }

        public Builder accuracy(AccuracyLevel accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder displacement(Float displacement) {
            this.displacement = displacement;
            return this;
        }

        public Builder interval(IntervalSettings interval) {
            this.interval = interval;
            return this;
        }

        public LocationProviderRequest build() {
            return new LocationProviderRequest(this);
        }
    }
}
