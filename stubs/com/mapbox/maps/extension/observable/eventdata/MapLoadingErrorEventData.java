// Stand-in for the Mapbox Maps SDK v11 (not served): MapLoadingErrorEventData, why a style failed to load
// (the stand-in's styles always load).
package com.mapbox.maps.extension.observable.eventdata;

public final class MapLoadingErrorEventData {

    private final String message;

    public MapLoadingErrorEventData(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
