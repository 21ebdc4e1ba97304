// Stand-in for Mapbox Common (not served): TileRegionLoadOptions, what TileStore.loadTileRegion loads.
package com.mapbox.common;

import com.mapbox.bindgen.Value;
import com.mapbox.geojson.Geometry;

import java.util.ArrayList;
import java.util.List;

public final class TileRegionLoadOptions {

    final Geometry geometry;
    final Value metadata;
    final boolean acceptExpired;
    final List<TilesetDescriptor> descriptors;

    private TileRegionLoadOptions(Builder builder) {
        this.geometry = builder.geometry;
        this.metadata = builder.metadata;
        this.acceptExpired = builder.acceptExpired;
        this.descriptors = builder.descriptors;
    }

    public static final class Builder {
        private Geometry geometry;
        private Value metadata;
        private boolean acceptExpired;
        private List<TilesetDescriptor> descriptors = new ArrayList<>();

        public Builder() {
        }

        public Builder geometry(Geometry geometry) {
            this.geometry = geometry;
            return this;
        }

        public Builder metadata(Value metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder acceptExpired(boolean acceptExpired) {
            this.acceptExpired = acceptExpired;
            return this;
        }

        public Builder descriptors(List<TilesetDescriptor> descriptors) {
            this.descriptors = descriptors != null ? new ArrayList<>(descriptors) : new ArrayList<>();
            return this;
        }

        public TileRegionLoadOptions build() {
            return new TileRegionLoadOptions(this);
        }
    }
}
