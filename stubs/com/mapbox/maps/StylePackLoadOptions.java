// Stand-in for the Mapbox Maps SDK v11 (not served): StylePackLoadOptions (none are set by the app).
package com.mapbox.maps;

public final class StylePackLoadOptions {

    private StylePackLoadOptions() {
    }

    public static final class Builder {
        public Builder() {
        }

        public StylePackLoadOptions build() {
            return new StylePackLoadOptions();
        }
    }
}
