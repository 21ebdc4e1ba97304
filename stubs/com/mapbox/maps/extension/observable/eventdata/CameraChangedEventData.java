// Stand-in for the Mapbox Maps SDK v11 (not served): CameraChangedEventData, handed to camera change listeners.
package com.mapbox.maps.extension.observable.eventdata;

public final class CameraChangedEventData {

    private final long begin;

    /** @param begin time of the change, in milliseconds since the epoch */
    public CameraChangedEventData(long begin) {
        this.begin = begin;
    }

    public long getBegin() {
        return begin;
    }
}
