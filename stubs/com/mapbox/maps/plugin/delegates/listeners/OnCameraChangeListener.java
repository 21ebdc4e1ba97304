// Stand-in for the Mapbox Maps SDK v11 (not served): OnCameraChangeListener, called each time the camera is set.
package com.mapbox.maps.plugin.delegates.listeners;

import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData;

public interface OnCameraChangeListener {
    void onCameraChanged(CameraChangedEventData eventData);
}
