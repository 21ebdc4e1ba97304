// Stand-in for the Mapbox Maps SDK v11 (not served): callback with a style pack or an error.
package com.mapbox.maps;

import com.mapbox.bindgen.Expected;

public interface StylePackCallback {
    void run(Expected<StylePackError, StylePack> result);
}
