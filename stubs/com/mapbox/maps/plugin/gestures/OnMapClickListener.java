// Stand-in for the Mapbox Maps SDK v11 (not served): OnMapClickListener; returning true stops later listeners.
package com.mapbox.maps.plugin.gestures;

import com.mapbox.geojson.Point;

public interface OnMapClickListener {
    boolean onMapClick(Point point);
}
