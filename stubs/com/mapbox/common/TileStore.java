// Stand-in for Mapbox Common (not served): TileStore, the offline tile regions, kept as JSON files
// in the app's files folder (files/mapbox/tile_regions/<id>.json). No tile is fetched: a load
// works out which tiles the region needs from its geometry and zoom range, counts them as loaded
// in steps and reports each step.
package com.mapbox.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.Value;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps tile regions (id, geometry, zoom range, metadata, resource counts and size) as one JSON
 * file each. Every callback runs on the main thread.
 */
public final class TileStore {

    /** Folder of the region files, under the app's files folder. */
    public static final String REGIONS_FOLDER = "mapbox/tile_regions";
    /** Deeper zooms are drawn from the tiles of this zoom, so no region loads them. */
    private static final int MAX_TILE_ZOOM = 16;
    /** Bytes counted for each loaded tile. */
    private static final long AVERAGE_TILE_BYTES = 30_000L;
    /** A load reports its progress in this many steps after the first report. */
    private static final int PROGRESS_STEPS = 10;
    private static final double MAX_LATITUDE = 85.0511287798;

    private final File folder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TileStore(File folder) {
        this.folder = folder;
    }

    /** The tile store of the running app. */
    public static TileStore create() {
        Context context = currentApplication();
        return new TileStore(context != null ? new File(context.getFilesDir(), REGIONS_FOLDER) : null);
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public void getAllTileRegions(TileRegionsCallback callback) {
        mainHandler.post(() -> {
            if (folder == null) {
                callback.run(Expected.ofError(noStorage()));
                return;
            }
            List<TileRegion> regions = new ArrayList<>();
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
            if (files != null) {
                for (File file : files) {
                    JsonObject json = read(file);
                    if (json != null) {
                        regions.add(toRegion(json));
                    }
                }
            }
            regions.sort(Comparator.comparing(TileRegion::getId));
            callback.run(Expected.ofValue(regions));
        });
    }

    public void getTileRegion(String id, TileRegionCallback callback) {
        mainHandler.post(() -> {
            JsonObject json = readRegion(id);
            if (json == null) {
                callback.run(Expected.ofError(notFound(id)));
            } else {
                callback.run(Expected.ofValue(toRegion(json)));
            }
        });
    }

    public void getTileRegionMetadata(String id, TileRegionMetadataCallback callback) {
        mainHandler.post(() -> {
            JsonObject json = readRegion(id);
            if (json == null) {
                callback.run(Expected.ofError(notFound(id)));
                return;
            }
            JsonElement metadata = json.get("metadata");
            callback.run(Expected.ofValue(Value.fromJson(metadata != null ? metadata.toString() : "null").getValue()));
        });
    }

    public void removeTileRegion(String id, TileRegionCallback callback) {
        mainHandler.post(() -> {
            JsonObject json = readRegion(id);
            if (json == null) {
                callback.run(Expected.ofError(notFound(id)));
                return;
            }
            fileOf(id).delete();
            callback.run(Expected.ofValue(toRegion(json)));
        });
    }

    /**
     * Stores the region at once with nothing loaded, reports the required count, then counts the
     * tiles as loaded in steps, storing and reporting each step, and ends with the region. A
     * cancelled load stops at its next step and ends with an error; what it stored stays.
     */
    public Cancelable loadTileRegion(String id, TileRegionLoadOptions options,
                                     TileRegionLoadProgressCallback progressCallback,
                                     TileRegionCallback callback) {
        final boolean[] cancelled = {false};
        if (folder == null || options.geometry == null) {
            mainHandler.post(() -> callback.run(Expected.ofError(folder == null
                    ? noStorage() : new TileRegionError("Tile region load options have no geometry"))));
            return () -> cancelled[0] = true;
        }

        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        JsonElement geometry = JsonParser.parseString(options.geometry.toJson());
        json.add("geometry", geometry);
        double[] box = boundingBox(geometry);
        double minZoom = Double.NaN;
        double maxZoom = Double.NaN;
        long required = 0;
        for (TilesetDescriptor descriptor : options.descriptors) {
            minZoom = Double.isNaN(minZoom) ? descriptor.minZoom : Math.min(minZoom, descriptor.minZoom);
            maxZoom = Double.isNaN(maxZoom) ? descriptor.maxZoom : Math.max(maxZoom, descriptor.maxZoom);
            required += tileCount(box, descriptor.minZoom, descriptor.maxZoom);
        }
        if (!Double.isNaN(minZoom)) {
            json.addProperty("min_zoom", minZoom);
            json.addProperty("max_zoom", maxZoom);
        }
        json.add("metadata", options.metadata != null ? JsonParser.parseString(options.metadata.toJson()) : null);
        final long requiredCount = required;

        mainHandler.post(() -> {
            if (cancelled[0]) {
                callback.run(Expected.ofError(new TileRegionError("Tile region load canceled")));
                return;
            }
            if (!storeProgress(json, 0, requiredCount)) {
                callback.run(Expected.ofError(new TileRegionError("Tile region could not be stored")));
                return;
            }
            progressCallback.run(new TileRegionLoadProgress(0, requiredCount));
            mainHandler.post(new Runnable() {
                int step = 0;

                @Override
                public void run() {
                    if (cancelled[0]) {
                        callback.run(Expected.ofError(new TileRegionError("Tile region load canceled")));
                        return;
                    }
                    step++;
                    // Progress moves in ten equal slices of the required count, using integer
                    // division, not once per loaded resource as in Mapbox's own store. With 25
                    // required, the steps give 2, 5, 7, 10, 12, 15, 17, 20, 22 and 25.
                    long completed = requiredCount * step / PROGRESS_STEPS;
                    if (!storeProgress(json, completed, requiredCount)) {
                        callback.run(Expected.ofError(new TileRegionError("Tile region could not be stored")));
                        return;
                    }
                    progressCallback.run(new TileRegionLoadProgress(completed, requiredCount));
                    if (step < PROGRESS_STEPS) {
                        mainHandler.post(this);
                    } else {
                        callback.run(Expected.ofValue(toRegion(json)));
                    }
                }
            });
        });
        return () -> cancelled[0] = true;
    }

    private boolean storeProgress(JsonObject json, long completed, long required) {
        json.addProperty("required_resource_count", required);
        json.addProperty("completed_resource_count", completed);
        // The stored size is the completed count times a fixed per-tile byte figure, while
        // Mapbox's own store reports the bytes it actually loaded. For example, 4 completed tiles
        // give 120000.
        json.addProperty("completed_resource_size", completed * AVERAGE_TILE_BYTES);
        try {
            folder.mkdirs();
            Files.write(fileOf(json.get("id").getAsString()).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private JsonObject readRegion(String id) {
        if (folder == null || id == null) {
            return null;
        }
        File file = fileOf(id);
        return file.exists() ? read(file) : null;
    }

    private static JsonObject read(File file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private File fileOf(String id) {
        try {
            return new File(folder, URLEncoder.encode(id, "UTF-8") + ".json");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TileRegion toRegion(JsonObject json) {
        return new TileRegion(json.get("id").getAsString(),
                json.get("required_resource_count").getAsLong(),
                json.get("completed_resource_count").getAsLong());
    }

    private static TileRegionError notFound(String id) {
        return new TileRegionError("Tile region not found: " + id);
    }

    private static TileRegionError noStorage() {
        return new TileRegionError("No application files folder for the tile store");
    }

    /** West, south, east, north of every position in a GeoJSON geometry. */
    private static double[] boundingBox(JsonElement geometry) {
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        addPositions(geometry, box);
        return box;
    }

    private static void addPositions(JsonElement element, double[] box) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            addPositions(object.get("coordinates"), box);
            addPositions(object.get("geometries"), box);
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            if (array.size() >= 2 && array.get(0).isJsonPrimitive()) {
                double lng = array.get(0).getAsDouble();
                double lat = array.get(1).getAsDouble();
                box[0] = Math.min(box[0], lng);
                box[1] = Math.min(box[1], lat);
                box[2] = Math.max(box[2], lng);
                box[3] = Math.max(box[3], lat);
            } else {
                for (JsonElement child : array) {
                    addPositions(child, box);
                }
            }
        }
    }

    /** Web-Mercator tiles covering the box at each whole zoom from minZoom to maxZoom. */
    private static long tileCount(double[] box, double minZoom, double maxZoom) {
        // The count covers every tile of the geometry's bounding box at each whole zoom, so a thin
        // diagonal line counts as many tiles as the rectangle around it. Mapbox's own store covers
        // the tiles that the geometry's shape touches.
        if (box[0] > box[2] || box[1] > box[3]) {
            return 0;
        }
        long count = 0;
        int from = (int) Math.max(0, Math.floor(minZoom));
        int to = (int) Math.min(MAX_TILE_ZOOM, Math.floor(maxZoom));
        for (int zoom = from; zoom <= to; zoom++) {
            long tiles = 1L << zoom;
            long columns = tileX(box[2], tiles) - tileX(box[0], tiles) + 1;
            long rows = tileY(box[1], tiles) - tileY(box[3], tiles) + 1;
            count += columns * rows;
        }
        return count;
    }

    private static long tileX(double longitude, long tiles) {
        long x = (long) Math.floor((longitude + 180.0) / 360.0 * tiles);
        return Math.max(0, Math.min(tiles - 1, x));
    }

    private static long tileY(double latitude, long tiles) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        double y = (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * tiles;
        return Math.max(0, Math.min(tiles - 1, (long) Math.floor(y)));
    }
}
