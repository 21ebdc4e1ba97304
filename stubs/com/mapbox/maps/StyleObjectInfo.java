// Stand-in for the Mapbox Maps SDK v11 (not served): StyleObjectInfo, names a style layer.
package com.mapbox.maps;

public final class StyleObjectInfo {

    private final String id;

    StyleObjectInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
