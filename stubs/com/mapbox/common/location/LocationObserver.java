// Stand-in for Mapbox Common (not served): LocationObserver, receives fixes from a DeviceLocationProvider.
package com.mapbox.common.location;

import java.util.List;

public interface LocationObserver {
    void onLocationUpdateReceived(List<Location> locations);
}
