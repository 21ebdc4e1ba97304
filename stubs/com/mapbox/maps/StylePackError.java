// Stand-in for the Mapbox Maps SDK v11 (not served): StylePackError, why a style pack failed.
package com.mapbox.maps;

public final class StylePackError {

    private final String message;

    StylePackError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
