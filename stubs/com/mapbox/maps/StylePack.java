// Stand-in for the Mapbox Maps SDK v11 (not served): StylePack, a style kept for offline use.
package com.mapbox.maps;

public final class StylePack {

    private final String styleURI;

    StylePack(String styleURI) {
        this.styleURI = styleURI;
    }

    public String getStyleURI() {
        return styleURI;
    }
}
