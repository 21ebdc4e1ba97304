// Stand-in for the Mapbox Maps SDK v11 (not served): OfflineManager, the style packs, kept as JSON files in
// the app's files folder (files/mapbox/style_packs/<style URI>.json). Nothing is fetched: a style
// pack is one resource, its style document. It also makes the tileset descriptors of tile regions.
package com.mapbox.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.mapbox.bindgen.Expected;
import com.mapbox.common.Cancelable;
import com.mapbox.common.TilesetDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class OfflineManager {

    /** Folder of the style pack files, under the app's files folder. */
    public static final String STYLE_PACKS_FOLDER = "mapbox/style_packs";

    private final File folder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OfflineManager() {
        Context context = null;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception ignored) {
            // No app: loads then fail.
        }
        folder = context != null ? new File(context.getFilesDir(), STYLE_PACKS_FOLDER) : null;
    }

    /** The tiles of the style between the two zooms, for TileRegionLoadOptions. */
    public TilesetDescriptor createDefaultTilesetDescriptor(String styleUri, double minZoom, double maxZoom) {
        return new TilesetDescriptor(styleUri, minZoom, maxZoom);
    }

    /**
     * Stores the style pack and reports, on the main thread, no resource then one loaded, then
     * the pack. A cancelled load ends with an error.
     */
    public Cancelable loadStylePack(String styleUri, StylePackLoadOptions options,
                                    StylePackLoadProgressCallback progressCallback,
                                    StylePackCallback callback) {
        final boolean[] cancelled = {false};
        mainHandler.post(() -> {
            if (cancelled[0]) {
                callback.run(Expected.ofError(new StylePackError("Style pack load canceled")));
                return;
            }
            if (styleUri == null || styleUri.isEmpty() || folder == null) {
                callback.run(Expected.ofError(new StylePackError(folder == null
                        ? "No application files folder for style packs" : "No style URI")));
                return;
            }
            progressCallback.run(new StylePackLoadProgress(0, 1));
            JsonObject json = new JsonObject();
            json.addProperty("style_uri", styleUri);
            json.addProperty("required_resource_count", 1);
            json.addProperty("completed_resource_count", 1);
            try {
                folder.mkdirs();
                Files.write(fileOf(styleUri).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                callback.run(Expected.ofError(new StylePackError("Style pack could not be stored")));
                return;
            }
            progressCallback.run(new StylePackLoadProgress(1, 1));
            callback.run(Expected.ofValue(new StylePack(styleUri)));
        });
        return () -> cancelled[0] = true;
    }

    public void removeStylePack(String styleUri) {
        if (folder != null && styleUri != null) {
            fileOf(styleUri).delete();
        }
    }

    private File fileOf(String styleUri) {
        try {
            return new File(folder, URLEncoder.encode(styleUri, "UTF-8") + ".json");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
