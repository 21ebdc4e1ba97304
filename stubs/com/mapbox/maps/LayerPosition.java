// Stand-in for the Mapbox Maps SDK v11 (not served): LayerPosition, where a style layer goes: above a layer, below a layer, or at an index.
package com.mapbox.maps;

public final class LayerPosition {

    final String above;
    final String below;
    final Integer at;

    public LayerPosition(String above, String below, Integer at) {
        this.above = above;
        this.below = below;
        this.at = at;
    }
}
