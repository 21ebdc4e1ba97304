// Stand-in for Mapbox Common (not served): AccuracyLevel of a location request.
package com.mapbox.common.location;

public enum AccuracyLevel {
    MEDIUM,
    HIGHEST
}
