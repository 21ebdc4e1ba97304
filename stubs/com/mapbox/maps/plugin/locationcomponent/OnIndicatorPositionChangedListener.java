// Stand-in for the Mapbox Maps SDK v11 (not served): OnIndicatorPositionChangedListener, told where the
// location puck moves.
package com.mapbox.maps.plugin.locationcomponent;

import com.mapbox.geojson.Point;

public interface OnIndicatorPositionChangedListener {
    void onIndicatorPositionChanged(Point point);
}
