/*
 * Turns a Mapbox tile region's metadata into an immutable TileRegionMetadata record and hands it
 * to a callback. fetchTileRegionMetadata first asks the TileStore for the metadata directly. If
 * that fails, it fetches the whole TileRegion and reads its metadata reflectively. Both paths end
 * in parseMetadata(byte[]), which decodes UTF-8 JSON and fills defaults when fields are absent or
 * the data cannot be parsed. onError is called only when both lookups fail.
 */
package com.braravia.rspohcv.helpers.util;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.Value;
import com.mapbox.common.TileRegion;
import com.mapbox.common.TileRegionError;
import com.mapbox.common.TileStore;
import com.mapbox.geojson.Point;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Utility for safely reading metadata embedded into tile regions.
 */
public final class TileRegionMetadataUtil {

    /**
     * One charset both encodes a Value's JSON into bytes and decodes those bytes again, so the
     * round trip stays consistent.
     */
    private static final Charset JSON_CHARSET = StandardCharsets.UTF_8;
    /**
     * JSON keys read by parseMetadata; the region centre is built only when both the latitude and
     * longitude keys are present.
     */
    private static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    private static final String JSON_FIELD_STYLE_URL = "FIELD_STYLE_URL";
    private static final String JSON_FIELD_REGION_LAT = "FIELD_REGION_LAT";
    private static final String JSON_FIELD_REGION_LNG = "FIELD_REGION_LNG";
    private static final String JSON_FIELD_MIN_ZOOM = "FIELD_MIN_ZOOM";
    private static final String JSON_FIELD_INITIAL_ZOOM = "FIELD_INITIAL_ZOOM";

    private TileRegionMetadataUtil() {
        // Utility class
    }

    public interface TileRegionMetadataResultCallback {
        void onSuccess(TileRegionMetadata metadata);
        void onError(TileRegionError error);
    }

    /**
     * Missing fields are stored as null, a min zoom of 0 and an initial zoom of NaN; rawMetadata
     * keeps the bytes that were parsed, even when parsing failed.
     */
    public static final class TileRegionMetadata {
        private final String regionName;
        private final Point center;
        private final String styleUrl;
        private final double minZoom;
        private final double initialZoom;
        private final byte[] rawMetadata;

        private TileRegionMetadata(String regionName,
                                  Point center,
                                  String styleUrl,
                                  double minZoom,
                                  double initialZoom,
                                  byte[] rawMetadata) {
            this.regionName = regionName;
            this.center = center;
            this.styleUrl = styleUrl;
            this.minZoom = minZoom;
            this.initialZoom = initialZoom;
            this.rawMetadata = rawMetadata;
        }

        public String getRegionName() {
            return regionName;
        }

        public Point getCenter() {
            return center;
        }

        public String getStyleUrl() {
            return styleUrl;
        }

        public double getMinZoom() {
            return minZoom;
        }

        public double getInitialZoom() {
            return initialZoom;
        }

        public byte[] getRawMetadata() {
            return rawMetadata;
        }
    }

    /**
     * onSuccess is also called when the metadata is empty or unparsable, with default values, so
     * callers must check the fields rather than rely on onError.
     */
    public static void fetchTileRegionMetadata(TileStore tileStore,
                                               String tileRegionId,
                                               TileRegionMetadataResultCallback callback) {
        tileStore.getTileRegionMetadata(tileRegionId, metadataResult -> {
            if (metadataResult.isValue()) {
                TileRegionMetadata metadata = parseMetadata(metadataResult.getValue());
                callback.onSuccess(metadata);
                return;
            }

            // The first error is kept so it can still be reported if the region lookup fails
            // without an error of its own.
            TileRegionError originalError = metadataResult.getError();
            tileStore.getTileRegion(tileRegionId, regionResult ->
                    handleRegionResult(regionResult, callback, originalError));
        });
    }

    private static void handleRegionResult(Expected<TileRegionError, TileRegion> regionResult,
                                           TileRegionMetadataResultCallback callback,
                                           TileRegionError fallbackError) {
        // A successful result carrying a null region is treated as a failure and falls through to
        // the error path.
        if (regionResult.isValue() && regionResult.getValue() != null) {
            byte[] metadataBytes = extractMetadataBytes(regionResult.getValue());
            TileRegionMetadata metadata = parseMetadata(metadataBytes);
            callback.onSuccess(metadata);
            return;
        }

        // For example, a successful region result with a null value has no error of its own, so
        // the metadata lookup's error is reported instead.
        TileRegionError error = regionResult.getError() != null ? regionResult.getError() : fallbackError;
        callback.onError(error);
    }

    private static byte[] extractMetadataBytes(TileRegion tileRegion) {
        if (tileRegion == null) {
            return null;
        }
        // The metadata accessor is looked up reflectively; it may return raw bytes or a Value.
        Object rawMetadata = invokeGetter(tileRegion, "getMetadata");
        // The reflective getter may return raw bytes, which are used as they are, or a Value,
        // which is serialised to JSON first; any other type counts as no metadata.
        if (rawMetadata instanceof byte[]) {
            return (byte[]) rawMetadata;
        }
        if (rawMetadata instanceof Value) {
            String json = ((Value) rawMetadata).toJson();
            return json != null ? json.getBytes(JSON_CHARSET) : null;
        }
        return null;
    }

    /**
     * Catching Throwable turns a missing method, an access failure or an exception from the getter
     * into null, which callers read as absent metadata.
     */
    private static Object invokeGetter(Object target, String methodName) {
        try {
            java.lang.reflect.Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null Value gives the default record with no raw bytes; otherwise the JSON text is
     * re-encoded and goes through the byte parser.
     */
    private static TileRegionMetadata parseMetadata(Value metadataValue) {
        if (metadataValue == null) {
            return new TileRegionMetadata(null, null, null, 0D, Double.NaN, null);
        }
        String json = metadataValue.toJson();
        byte[] data = json != null ? json.getBytes(JSON_CHARSET) : null;
        return parseMetadata(data);
    }

    private static TileRegionMetadata parseMetadata(byte[] metadata) {
        if (metadata == null || metadata.length == 0) {
            return new TileRegionMetadata(null, null, null, 0D, Double.NaN, null);
        }

        try {
            String json = new String(metadata, JSON_CHARSET);
            JSONObject jsonObject = new JSONObject(json);
            // With a null fallback, optString returns null when the key is missing.
            String regionName = jsonObject.optString(JSON_FIELD_REGION_NAME, null);
            String styleUrl = jsonObject.optString(JSON_FIELD_STYLE_URL, null);
            double minZoom = jsonObject.optDouble(JSON_FIELD_MIN_ZOOM, 0D);
            // NaN marks a missing initial zoom so it stays distinct from a real zoom of 0, which
            // is also the default min zoom.
            double initialZoom = Double.NaN;
            if (jsonObject.has(JSON_FIELD_INITIAL_ZOOM)) {
                initialZoom = jsonObject.optDouble(JSON_FIELD_INITIAL_ZOOM, Double.NaN);
            }

            Point center = null;
            // For example, FIELD_REGION_LAT 10.5 and FIELD_REGION_LNG -66.9 give
            // Point.fromLngLat(-66.9, 10.5), because Point takes longitude first.
            if (jsonObject.has(JSON_FIELD_REGION_LAT) && jsonObject.has(JSON_FIELD_REGION_LNG)) {
                // getDouble throws on a non-numeric value, and the catch below handles that.
                double lat = jsonObject.getDouble(JSON_FIELD_REGION_LAT);
                double lng = jsonObject.getDouble(JSON_FIELD_REGION_LNG);
                center = Point.fromLngLat(lng, lat);
            }

            return new TileRegionMetadata(regionName, center, styleUrl, minZoom, initialZoom, metadata);
        } catch (Exception ignored) {
            return new TileRegionMetadata(null, null, null, 0D, Double.NaN, metadata);
        }
    }
}
