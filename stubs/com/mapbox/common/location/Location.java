// Stand-in for Mapbox Common (not served): Location, one fix handed on from android.location.
package com.mapbox.common.location;

public final class Location {

    private final double latitude;
    private final double longitude;

    Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
