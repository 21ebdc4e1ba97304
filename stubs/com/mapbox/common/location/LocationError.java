// Stand-in for Mapbox Common (not served): LocationError, why no location provider could be had.
package com.mapbox.common.location;

public final class LocationError {

    private final String message;

    LocationError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
