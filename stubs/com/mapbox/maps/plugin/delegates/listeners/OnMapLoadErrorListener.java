// Stand-in for the Mapbox Maps SDK v11 (not served): OnMapLoadErrorListener, told when a style fails to load.
package com.mapbox.maps.plugin.delegates.listeners;

import com.mapbox.maps.extension.observable.eventdata.MapLoadingErrorEventData;

public interface OnMapLoadErrorListener {
    void onMapLoadError(MapLoadingErrorEventData eventData);
}
