// Stand-in for the Mapbox Maps SDK v11 (not served): OnCompassClickListener.
package com.mapbox.maps.plugin.compass;

public interface OnCompassClickListener {
    void onCompassClick();
}
