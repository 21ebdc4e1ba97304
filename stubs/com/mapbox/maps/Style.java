// Stand-in for the Mapbox Maps SDK v11 (not served): Style, a loaded map style. It draws nothing; it keeps
// its URI, the images, sources and layers added to it by id, and the order of its layers.
package com.mapbox.maps;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mapbox.bindgen.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Style {

    private static final String TAG = "MapboxStyle";

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    private final String styleUri;
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, Value> sources = new LinkedHashMap<>();
    private final Map<String, Value> layers = new HashMap<>();
    /** Layer ids, bottom first. */
    private final List<String> layerOrder = new ArrayList<>();

    Style(String styleUri) {
        this.styleUri = styleUri;
    }

    public String getStyleURI() {
        return styleUri;
    }

    /** Adds or replaces an image. */
    public void addImage(String imageId, Bitmap image) {
        addImage(imageId, image, false);
    }

    public void addImage(String imageId, Bitmap image, boolean sdf) {
        images.put(imageId, image);
    }

    public boolean styleSourceExists(String sourceId) {
        return sources.containsKey(sourceId);
    }

    public boolean styleLayerExists(String layerId) {
        return layers.containsKey(layerId);
    }

    /** A source id already in use is refused, as are properties that are not a JSON object. */
    public void addStyleSource(String sourceId, Value properties) {
        if (sources.containsKey(sourceId) || !JsonParser.parseString(properties.toJson()).isJsonObject()) {
            Log.w(TAG, "Source not added: " + sourceId);
            return;
        }
        sources.put(sourceId, properties);
    }

    public void removeStyleSource(String sourceId) {
        sources.remove(sourceId);
    }

    /**
     * The layer's id comes from its "id" property; a layer without one, or with an id already in
     * use, is refused. It goes just above the layer named by "above", else just below the one named
     * by "below", else at the index "at", else on top.
     */
    public void addStyleLayer(Value properties, LayerPosition layerPosition) {
        JsonElement json = JsonParser.parseString(properties.toJson());
        JsonElement idElement = json.isJsonObject() ? json.getAsJsonObject().get("id") : null;
        String layerId = idElement != null && idElement.isJsonPrimitive() ? idElement.getAsString() : null;
        if (layerId == null || layers.containsKey(layerId)) {
            Log.w(TAG, "Layer not added: " + layerId);
            return;
        }
        int index = layerOrder.size();
        if (layerPosition != null) {
            if (layerPosition.above != null && layerOrder.contains(layerPosition.above)) {
                index = layerOrder.indexOf(layerPosition.above) + 1;
            } else if (layerPosition.below != null && layerOrder.contains(layerPosition.below)) {
                index = layerOrder.indexOf(layerPosition.below);
            } else if (layerPosition.at != null) {
                index = Math.max(0, Math.min(layerOrder.size(), layerPosition.at));
            }
        }
        layers.put(layerId, properties);
        layerOrder.add(index, layerId);
    }

    public void removeStyleLayer(String layerId) {
        layers.remove(layerId);
        layerOrder.remove(layerId);
    }

    /** The layers, bottom first. */
    public List<StyleObjectInfo> getStyleLayers() {
        List<StyleObjectInfo> infos = new ArrayList<>();
        for (String layerId : layerOrder) {
            infos.add(new StyleObjectInfo(layerId));
        }
        return infos;
    }
}
