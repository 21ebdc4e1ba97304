// Stand-in for the Mapbox Maps SDK v11 (not served): progress callback of OfflineManager.loadStylePack.
package com.mapbox.maps;

public interface StylePackLoadProgressCallback {
    void run(StylePackLoadProgress progress);
}
