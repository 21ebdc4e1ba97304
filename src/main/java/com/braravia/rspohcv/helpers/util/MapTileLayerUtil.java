/*
 * Draws and manages content on a Mapbox map: point markers with tappable coordinate pop-ups, a
 * single filled polygon, a download-area highlight, and probability-coloured fill layers built
 * from GeoJSON files in a geoJson folder under the app's external files directory. fixZoom and
 * fixZoomDownloadedArea frame a list of points, then either ask the BaseActivity to fetch layers
 * online or call addHCVMapLayers, which picks the nearest cached map files and hands each to
 * addHCVMapLayer. That method parses a position from the file name on a worker thread, drops files
 * far from the view, reads the file, and returns to the UI thread to add a source and fill layer.
 * The only shared state is the volatile highlight ring, set by setOverrideFillPolygon and drawn
 * later by ensureDownloadHighlightLayer. Every path that adds a style source first checks for or
 * removes existing ids, so repeated calls never add the same id twice.
 */
package com.braravia.rspohcv.helpers.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.viewmodels.model.Map;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;
import com.mapbox.bindgen.Value;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.maps.AnnotatedFeature;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.LayerPosition;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.Style;
import com.mapbox.maps.ViewAnnotationOptions;
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin;
import com.mapbox.maps.plugin.animation.CameraAnimationsUtils;
import com.mapbox.maps.plugin.animation.MapAnimationOptions;
import com.mapbox.maps.plugin.annotation.AnnotationConfig;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.annotation.AnnotationType;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions;
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationOptions;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.gestures.GesturesUtils;
import com.mapbox.maps.viewannotation.ViewAnnotationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MapTileLayerUtil {
    /**
     * Style image id under which the orange pin bitmap is registered; both marker methods register
     * under this same id, and every marker annotation refers to the bitmap through it.
     */
    private static final String ID_ICON_MARKER = "marker";
    /**
     * toHexColor turns this into #FFFF53 for style JSON, the same yellow addHCVFillLayer gives
     * Medium and the highlight layer writes as rgb(255, 255, 83).
     */
    private static final int DEFAULT_POLYGON_FILL_COLOR = Color.rgb(255, 255, 83);
    /**
     * Read only by the annotation-based drawPolygon overload; drawPolygonNew writes the same 0.7
     * directly into its layer JSON.
     */
    private static final double DEFAULT_POLYGON_FILL_OPACITY = 0.70;
    private static final int DEFAULT_POLYGON_OUTLINE_COLOR = Color.BLACK;

        /**
         * The highlight layer names this source, so removal takes the layer out before the source.
         */
        private static final String DOWNLOAD_HIGHLIGHT_SOURCE_ID = "download-highlight-source";
        private static final String DOWNLOAD_HIGHLIGHT_LAYER_ID = "download-highlight-layer";

        /**
         * Closed ring for the download highlight, or null for none; volatile makes a write from
         * any thread visible to the next reader, and ensureDownloadHighlightLayer reads it once
         * into a local so its style callback sees the ring as it was at call time.
         */
        private static volatile List<Point> overrideFillPolygon = null;

    /**
     * Adds one pin per point like addMarkers, and also attaches a click listener that opens a
     * pop-up with the tapped pin's coordinates. The work runs inside the getStyle callback, so it
     * starts only once a style is loaded, and each call creates a new point annotation manager, so
     * earlier markers stay on the map.
     */
    public static void addMarkersMap(Context activity, List<Point> markers, MapboxMap mapboxMap, MapView mapView, Style style) {

        // A null map or list, or no points, adds nothing and registers no listener.
        if (mapboxMap == null || markers == null || markers.isEmpty()) return;

                mapboxMap.getStyle(loadedStyle -> {
                        Bitmap marker = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.img_icon_mappin_orange);
                        loadedStyle.addImage(ID_ICON_MARKER, marker);

                        // Without the annotation plugin no pins are drawn, though the image has
                        // already been registered.
                        AnnotationPlugin plugin = mapView.getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID");
                        if (plugin == null) return;

                        // All four options are left unset.
                        AnnotationConfig annotationConfig = new AnnotationConfig(null, null, null,null);
                        PointAnnotationManager pointAnnotationManager = (PointAnnotationManager) plugin.createAnnotationManager(AnnotationType.PointAnnotation, annotationConfig);

                        List<PointAnnotationOptions> optionsList = new ArrayList<>();
                        for (Point pt : markers) {
                                optionsList.add(new PointAnnotationOptions()
                                        .withPoint(pt)
                                        .withIconImage(ID_ICON_MARKER)
                                        .withIconSize(1.2));
                        }
                        pointAnnotationManager.create(optionsList);

                        // The listener belongs to this manager, so it fires only for pins created
                        // in this call.
                        pointAnnotationManager.addClickListener(annotation -> {
                                Point point = annotation.getPoint();

                                ViewAnnotationManager viewAnnotationManager = mapView.getViewAnnotationManager();
                                try {
                                        // Clearing every view annotation first keeps at most one
                                        // pop-up open, and it also removes any other view
                                        // annotations on the map; a failure here is swallowed so
                                        // the new pop-up is still shown.
                                        viewAnnotationManager.removeAllViewAnnotations();
                                } catch (Throwable ignored) {}

                                // Inflated with no parent, so the root's own layout params are not
                                // applied; the size comes from the options below.
                                View viewAnnotation = LayoutInflater.from(activity).inflate(R.layout.content_info_window, null);

                                TextView textView = viewAnnotation.findViewById(R.id.textView_latLng);
                                // Five decimals in the device locale: latitude 12.3456789 shows as
                                // 12.34568, or 12,34568 in a locale that uses a comma separator.
                                textView.setText("(" +String.format(Locale.getDefault(), "%.5f", point.latitude()) + ", " +String.format(Locale.getDefault(), "%.5f", point.longitude()) +")");

                                View editButton = viewAnnotation.findViewById(R.id.button_edit_pin);
                                View removeButton = viewAnnotation.findViewById(R.id.button_remove_pin);
                                // The pop-up is read-only here, so the edit and remove buttons are
                                // hidden; the null checks allow a layout without them.
                                if (editButton != null) editButton.setVisibility(View.GONE);
                                if (removeButton != null) removeButton.setVisibility(View.GONE);

                                // Anchored at the tapped coordinate, the same one printed in the
                                // text.
                                ViewAnnotationOptions options = new ViewAnnotationOptions.Builder()
                                        .annotatedFeature(AnnotatedFeature.valueOf(point))
                                        .width(-2.0)
                                        .height(-2.0)
                                        .build();
                                viewAnnotationManager.addViewAnnotation(viewAnnotation, options);
                                // Returning true marks the click as handled.
                                return true;
                        });
                });
        }

    /**
     * Registers the pin image and draws one 1.2-scale pin per point through a fresh point
     * annotation manager, with no click handling. Calling it again adds another manager and
     * another set of pins on top of the earlier ones.
     */
    public static void addMarkers(Context activity, List<Point> markers, MapboxMap mapboxMap, MapView mapView) {
        if (mapboxMap == null || markers == null || markers.isEmpty()) return;
        mapboxMap.getStyle(style -> {
            Bitmap marker = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.img_icon_mappin_orange);
            style.addImage(ID_ICON_MARKER, marker);

            AnnotationPlugin plugin = mapView.getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID");
            if (plugin == null) return;

            AnnotationConfig annotationConfig = new AnnotationConfig(null, null, null,null);
            PointAnnotationManager pointAnnotationManager = (PointAnnotationManager) plugin.createAnnotationManager(AnnotationType.PointAnnotation, annotationConfig);

            List<PointAnnotationOptions> optionsList = new ArrayList<>();
            for (Point pt : markers) {
                optionsList.add(new PointAnnotationOptions()
                        .withPoint(pt)
                        .withIconImage(ID_ICON_MARKER)
                        .withIconSize(1.2));
            }
            pointAnnotationManager.create(optionsList);
        });
    }

    /**
     * Frames all points with a 100-pixel margin on every side, easing over one second when the
     * camera plugin is present. Only for survey identifier 73 does it then load layers around the
     * framed centre: online through the activity's GeoJSON request, offline from local files, and
     * the online path needs context to be a BaseActivity. If the fitted camera lacks a centre or
     * zoom, it centres on the first point at zoom 15 and loads nothing.
     */
    public static void fixZoom(Context activity, List<Point> points, MapboxMap mapboxMap, MapView mapView) {
        if (mapboxMap == null || points == null || points.isEmpty()) return;

        // For a non-empty list the bounds are never null, so the fallback below belongs to the
        // camera check.
        CoordinateBounds bounds = createBoundsFromPoints(points);
        if (bounds != null) {
            EdgeInsets insets = new EdgeInsets(100, 100, 100, 100);

            // Passing only the two corners is enough, because every point lies inside the box they
            // span.
            List<Point> boundaryCoords = Arrays.asList(
                    bounds.getSouthwest(),
                    bounds.getNortheast()
            );

            CameraOptions cameraOptions = mapboxMap.cameraForCoordinates(
                    boundaryCoords,
                    new CameraOptions.Builder().build(),
                    insets,
                    null,
                    null
            );

            // Options without a centre or zoom are not applied; the first-point fallback is used
            // instead.
            if (cameraOptions != null && cameraOptions.getCenter() != null && cameraOptions.getZoom() != null) {
                CameraAnimationsPlugin cameraPlugin = CameraAnimationsUtils.getCamera(mapView);
                if (cameraPlugin != null) {
                    cameraPlugin.easeTo(
                            cameraOptions,
                            new MapAnimationOptions.Builder().duration(1000).build(),
                            null
                    );
                } else {
                    mapboxMap.setCamera(cameraOptions);
                }

                    // The centre of the bounding box, not the average of the points, is the search
                    // position for nearby layers; the request starts right after the camera move
                    // begins, without waiting for the animation.
                    Point center = bounds.center();
                    if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73) {
                        if (AppUtil.isNetworkConnected(activity)) {
                                ((BaseActivity) activity).mapGeoJsonGetRequest(center, mapboxMap);
                        } else {
                                addHCVMapLayers(activity, mapboxMap, convertPointToLocation(center));
                        }
                }
            } else {
                Point fallbackCenter = points.get(0);
                mapboxMap.setCamera(new CameraOptions.Builder()
                        .center(fallbackCenter)
                        .zoom(15.0)
                        .build());
            }
        }
    }

    /**
     * Same framing and fallback as fixZoom, but nearby layers are always loaded after framing,
     * with no survey check; context must be a BaseActivity when the network is up.
     */
    public static void fixZoomDownloadedArea(Context activity, List<Point> points, MapboxMap mapboxMap, MapView mapView) {
        if (mapboxMap == null || points == null || points.isEmpty()) return;

        CoordinateBounds bounds = createBoundsFromPoints(points);
        if (bounds != null) {
            EdgeInsets insets = new EdgeInsets(100, 100, 100, 100);

            List<Point> boundaryCoords = Arrays.asList(
                    bounds.getSouthwest(),
                    bounds.getNortheast()
            );

            CameraOptions cameraOptions = mapboxMap.cameraForCoordinates(
                    boundaryCoords,
                    new CameraOptions.Builder().build(),
                    insets,
                    null,
                    null
            );

            if (cameraOptions != null && cameraOptions.getCenter() != null && cameraOptions.getZoom() != null) {
                CameraAnimationsPlugin cameraPlugin = CameraAnimationsUtils.getCamera(mapView);
                if (cameraPlugin != null) {
                    cameraPlugin.easeTo(
                            cameraOptions,
                            new MapAnimationOptions.Builder().duration(1000).build(),
                            null
                    );
                } else {
                    mapboxMap.setCamera(cameraOptions);
                }

                Point center = bounds.center();
                if (AppUtil.isNetworkConnected(activity)) {
                    ((BaseActivity) activity).mapGeoJsonGetRequest(center, mapboxMap);
                } else {
                    addHCVMapLayers(activity, mapboxMap, convertPointToLocation(center));
                }
            } else {
                Point fallbackCenter = points.get(0);
                mapboxMap.setCamera(new CameraOptions.Builder()
                        .center(fallbackCenter)
                        .zoom(15.0)
                        .build());
            }
        }
    }

    /**
     * Scans once for the smallest and largest latitude and longitude: for points (lng 76, lat 10),
     * (78, 12) and (77, 11) the corners are southwest (76, 10) and northeast (78, 12), and a
     * single point gives a zero-size box at that point. Returns null only for a null or empty
     * list.
     */
    public static CoordinateBounds createBoundsFromPoints(List<Point> points) {
        if (points == null || points.isEmpty()) return null;

        double minLat = Double.MAX_VALUE;
        // -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double and would
        // never be exceeded by negative latitudes or longitudes.
        double maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;

        for (Point point : points) {
            double lat = point.latitude();
            double lng = point.longitude();

            if (lat < minLat) minLat = lat;
            if (lat > maxLat) maxLat = lat;
            if (lng < minLng) minLng = lng;
            if (lng > maxLng) maxLng = lng;
        }

        // Point takes longitude first, so the minimum longitude and minimum latitude form the
        // southwest corner.
        Point southwest = Point.fromLngLat(minLng, minLat);
        Point northeast = Point.fromLngLat(maxLng, maxLat);

        return new CoordinateBounds(southwest, northeast);
    }

    /**
     * Draws one polygon as a style GeoJSON source and fill layer with fixed ids, replacing any
     * earlier polygon drawn this way. Unlike drawPolygon, it needs a loaded style and checks only
     * that the list is non-empty.
     */
    public static void drawPolygonNew(List<Point> coordinates, Style style, MapboxMap mapboxMap) {
        if (coordinates == null || coordinates.isEmpty() || style == null) return;
        // Works on a copy so the caller's list is not extended; the first point is appended only
        // when first and last differ by Point.equals, because a GeoJSON polygon ring must end
        // where it starts.
        List<Point> ring = new ArrayList<>(coordinates);
        if (!coordinates.get(0).equals(coordinates.get(coordinates.size() - 1))) {
            ring.add(coordinates.get(0));
        }

        List<List<Point>> polygon = new ArrayList<>();
        polygon.add(ring);

        FeatureCollection featureCollection = FeatureCollection.fromFeature(Feature.fromGeometry(Polygon.fromLngLats(polygon)));

        // The earlier source and layer with these ids are removed, so the adds below do not
        // collide with existing ids.
        if (style.styleSourceExists("polygon-source-id")) {
            style.removeStyleSource("polygon-source-id");
        }

        if (style.styleLayerExists("polygon-layer-id")) {
            style.removeStyleLayer("polygon-layer-id");
        }

        // The FeatureCollection JSON is embedded as an inline object in the source's data field.
        Value source = (Value) (Value.fromJson(
                "{ \"type\": \"geojson\", \"data\": " + featureCollection.toJson() + " }"
        )).getValue();

        if (source != null) {
            style.addStyleSource("polygon-source-id", source);
        }

        Value layer = (Value) (Value.fromJson(
                "{ \"id\": \"polygon-layer-id\", \"type\": \"fill\", " +
                        "\"source\": \"polygon-source-id\", " +
                        "\"paint\": { \"fill-color\": \""+toHexColor(DEFAULT_POLYGON_FILL_COLOR)+"\"," +
                        "\"fill-opacity\": 0.7," +
                        "\"fill-outline-color\": \""+toHexColor(DEFAULT_POLYGON_OUTLINE_COLOR)+"\" }" +
                        " }"
        )).getValue();
        if(layer != null) {
                // Positioned above the style layer named building.
                style.addStyleLayer(layer, new LayerPosition("building", null, null));
        }
    }

    /**
     * Default-styled overload: yellow fill at 0.70 opacity with a black outline.
     */
    public static PolygonAnnotationManager drawPolygon(List<Point> coordinates, MapboxMap mapboxMap, MapView mapView, PolygonAnnotationManager polygonAnnotationManager) {
        return drawPolygon(coordinates, mapboxMap, mapView, polygonAnnotationManager,
                DEFAULT_POLYGON_FILL_COLOR, DEFAULT_POLYGON_FILL_OPACITY, DEFAULT_POLYGON_OUTLINE_COLOR);
    }

    /**
     * Keeps at most one polygon per manager: an existing manager is emptied first, and a missing
     * one is created. The caller should store the returned manager and pass it back next time, so
     * the old polygon is cleared rather than a second manager stacking up. Without a map, view or
     * annotation plugin, the given manager comes back untouched and may be null.
     */
    public static PolygonAnnotationManager drawPolygon(List<Point> coordinates, MapboxMap mapboxMap, MapView mapView, PolygonAnnotationManager polygonAnnotationManager,
                                                       int fillColor, double fillOpacity, int fillOutlineColor) {
        if (mapboxMap == null || mapView == null) return polygonAnnotationManager;
        AnnotationPlugin plugin = mapView.getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID");
        if (plugin == null) return polygonAnnotationManager;

        if (polygonAnnotationManager == null) {
            AnnotationConfig annotationConfig = new AnnotationConfig(null, null, null, null);
            polygonAnnotationManager = (PolygonAnnotationManager) plugin.createAnnotationManager(AnnotationType.PolygonAnnotation, annotationConfig);
        } else {
            // deleteAll runs before the size check, so passing null or fewer than three points
            // clears the current polygon.
            polygonAnnotationManager.deleteAll();
        }

        // Three vertices are the minimum for an area; shorter lists leave the manager empty.
        if (coordinates == null || coordinates.size() < 3) return polygonAnnotationManager;

        List<Point> ring = new ArrayList<>(coordinates);
        if (!coordinates.get(0).equals(coordinates.get(coordinates.size() - 1))) {
            ring.add(coordinates.get(0));
        }

        List<List<Point>> polygonCoordinates = new ArrayList<>();
        polygonCoordinates.add(ring);

        polygonAnnotationManager.create(new PolygonAnnotationOptions()
                .withPoints(polygonCoordinates)
                .withFillColor(fillColor)
                .withFillOpacity(fillOpacity)
                .withFillOutlineColor(fillOutlineColor));
        return polygonAnnotationManager;
    }

    /**
     * Drops the alpha byte and prints six hex digits: Color.rgb(255, 255, 83) is 0xFFFFFF53,
     * masked to FFFF53, giving #FFFF53, and Color.BLACK gives #000000. Locale.US keeps the digits
     * ASCII.
     */
    private static String toHexColor(int colorInt) {
        return String.format(Locale.US, "#%06X", (0xFFFFFF & colorInt));
    }

    /**
     * Turns off panning, rotation and pitch; zoom gestures keep their current setting, and a null
     * view is a no-op.
     */
    public static void disableGestureControl(MapView mapView) {
        if (mapView != null) {
            GesturesPlugin gesturesPlugin = GesturesUtils.getGestures(mapView);
            gesturesPlugin.setScrollEnabled(false);
            gesturesPlugin.setRotateEnabled(false);
            gesturesPlugin.setPitchEnabled(false);
        }
    }

    /**
     * Picks the cached map entry whose stored lat and lng is nearest to location by
     * Location.distanceTo in metres. On a tie the earlier entry wins, because only a strictly
     * smaller distance replaces it. A null location or an empty cache gives null.
     */
    public static Map getHCVLayerId(Context activity, Location location) {
        if(location == null) return null;

        CacheManagerUtil CacheManagerUtilInstance = CacheManagerUtil.getInstance();
        List<Map> mapList = CacheManagerUtilInstance.getMapData(activity);

        if (mapList == null || mapList.isEmpty()) return null;
        float shortestDistance = Float.MAX_VALUE;
        Map closestMap = null;

        for (Map map : mapList) {
            Location mapLocation = new Location("");
            mapLocation.setLatitude(map.getLat());
            mapLocation.setLongitude(map.getLng());

            float distance = location.distanceTo(mapLocation); // distance in meters

            if (distance < shortestDistance) {
                shortestDistance = distance;
                closestMap = map;
            }
        }

        return closestMap;
    }

    /**
     * Returns the file names of up to 16 cached entries nearest to targetLocation, nearest first,
     * or an empty list when the cache is empty; targetLocation must be non-null. Distance is plain
     * Euclidean distance in degrees: a target at (10, 76) and an entry at (10.3, 76.4) differ by
     * 0.3 and 0.4, giving 0.5.
     */
    private static List<String>  getHCVLayerIds(Context activity, Location targetLocation) {
        List<String> hcvIds = new ArrayList<>();
        CacheManagerUtil cacheManagerUtilInstance = CacheManagerUtil.getInstance();
        List<Map> mapList = cacheManagerUtilInstance.getMapData(activity);

        if (mapList == null || mapList.isEmpty()) return hcvIds;

        List<LocationDistance> locationDistanceList = new ArrayList<>(mapList.size());

        for (Map map : mapList) {
            double deltaLat = targetLocation.getLatitude() - map.getLat();
            double deltaLng = targetLocation.getLongitude() - map.getLng();
            float approxDistance = (float) Math.sqrt(deltaLat * deltaLat + deltaLng * deltaLng);
            locationDistanceList.add(new LocationDistance(map, approxDistance));
        }

        // List.sort is stable, so entries at equal distance keep the cache's order.
        locationDistanceList.sort((a, b) -> Float.compare(a.distance, b.distance));

        // With fewer than 16 entries, all of them are returned.
        int count = Math.min(16, locationDistanceList.size());

        for (int i = 0; i < count; i++) {
            // The name may be null or empty; addHCVMapLayers skips those.
            hcvIds.add(locationDistanceList.get(i).map.getFilename());
        }

        return hcvIds;
    }

    /**
     * Pairs a cache entry with its computed distance, so the list can be sorted once without
     * recomputing distances.
     */
    private static class LocationDistance {
        final Map map;
        final float distance;

        LocationDistance(Map map, float distance) {
            this.map = map;
            this.distance = distance;
        }
    }

    /**
     * Adds fill layers for up to 16 cached files nearest to location, which must be non-null. Each
     * file goes through addHCVMapLayer, which returns at once and filters and reads on a worker
     * thread, so layers appear later and only for files within 0.25 degrees of the current view.
     */
    public static void addHCVMapLayers(Context context, MapboxMap mapboxMap, Location location) {
        if (mapboxMap == null) return;

        // Add layers for the files closest to the given location
        List<String> hcvLayerIds = getHCVLayerIds(context, location);
        for (String fileName : hcvLayerIds) {
            if (StringUtil.isNullOrEmpty(fileName)) continue;
            // Files sit in a geoJson folder under the app's external files directory;
            // addHCVMapLayer skips names whose file is missing.
            File file = new File(context.getExternalFilesDir("/") + "/geoJson/" + fileName);
            Log.i("### File: ", file.getName());
            addHCVMapLayer(context, mapboxMap, file);
        }
    }

    /**
     * A null point yields latitude and longitude 0 rather than null, so callers always get a
     * Location.
     */
    public static Location convertPointToLocation(Point point) {
        Location location = new Location("");
        if(point != null) {
            location.setLatitude(point.latitude());
            location.setLongitude(point.longitude());
        } else {
            location.setLatitude(0.0);
            location.setLongitude(0.0);
        }
        return location;
    }

    /**
     * Stores a closed copy of the ring for the download highlight; a null list or one with fewer
     * than three points clears it instead. Nothing is drawn here; ensureDownloadHighlightLayer
     * draws the stored ring.
     */
    public static void setOverrideFillPolygon(List<Point> coordinates) {
        if (coordinates == null || coordinates.size() < 3) {
            overrideFillPolygon = null;
            return;
        }

        // Closing a copy leaves the caller's list unchanged and keeps later edits to it from
        // reaching the stored ring.
        List<Point> closedRing = new ArrayList<>(coordinates);
        closeRingIfNeeded(closedRing);
        overrideFillPolygon = closedRing;
    }

    /**
     * Does not remove a highlight already drawn; removeDownloadHighlightLayer or a later
     * ensureDownloadHighlightLayer does that.
     */
    public static void clearOverrideFillPolygon() {
        overrideFillPolygon = null;
    }

    /**
     * For each point, adds the layer of the single nearest cached map by metre distance, unlike
     * addHCVMapLayers, which takes up to 16 per location. Points sharing a nearest map are handled
     * by addHCVMapLayer's existing-id checks. pointsList must be non-null.
     */
    public static void addLayers(Context context,
                                 MapboxMap mapboxMap, List<Point> pointsList) {

        for(Point point : pointsList) {
            Map map = MapTileLayerUtil.getHCVLayerId(context, convertPointToLocation(point));
            if(map != null) {
                File file = new File(context.getExternalFilesDir("/") + "/geoJson/" + map.getFilename());
                Log.i("### File: ",file.getName());
                MapTileLayerUtil.addHCVMapLayer(context, mapboxMap, file);
            }
        }
    }

    /**
     * A null style counts as not containing the source.
     */
    public static boolean isMapBoxContainsSource(Style style, String sourceId) {
        if(style != null) return style.styleSourceExists(sourceId);
        return false;
    }

    /**
     * A null style counts as not containing the layer.
     */
    public static boolean isMapBoxContainsLayer(Style style, String layerId) {
        if(style != null) return style.styleLayerExists(layerId);
        return false;
    }

    /**
     * Returns the level named in prob, plus a trailing space, when highProb does not already
     * contain it, otherwise an empty string. Levels are tested as Low, then Medium, then High, and
     * only the first found in prob counts: prob "Medium" with highProb "High " gives "Medium ",
     * while prob "Low Medium" only checks Low. Both arguments must be non-null.
     */
    public static String getProbability(String highProb, String prob) {
        if (prob.contains("Low")) {
            if (!highProb.contains("Low")) {
                return "Low ";
            }
        } else if (prob.contains("Medium")) {
            if (!highProb.contains("Medium")) {
                return "Medium ";
            }
        } else if (prob.contains("High")) {
            if (!highProb.contains("High")) {
                return "High ";
            }
        }
        return "";
    }

    /**
     * Builds a square of half-side radius around center from two diagonal corners: an offset of
     * radius times root two along heading 225 lands roughly radius south and radius west, and
     * heading 45 gives the north-east corner. For radius 1000, each offset is about 1414 in the
     * unit computeOffset uses.
     */
    public static CoordinateBounds toBounds(Point center, double radius) {
        Point p1=SphericalUtil.computeOffset(center, Math.sqrt(2.0) * radius, 225.0);
        Point p2=SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45.0);
        return new CoordinateBounds(p1, p2, false);
    }

    /**
     * Loads layers around the camera's current centre; a null map does nothing.
     */
    public static void addMapLayersToMapPreview(Context context, MapboxMap mapboxMap) {
        if(mapboxMap != null) {
            Point point = mapboxMap.getCameraState().getCenter();
            MapTileLayerUtil.addHCVMapLayers(context, mapboxMap, convertPointToLocation(point));
        }
    }

    /**
     * Adds a GeoJSON source and a probability-coloured fill layer, both under layerName, unless
     * either id is already in the style. geoJson is written inside quotes as the data field, so
     * the style receives it as a string value, not an inline object. Errors are logged inside the
     * style callback and are not passed to the caller.
     */
    public static void addGeoJsonLayer(MapboxMap map, String layerName, String geoJson) {
        if (map == null ||
                StringUtil.isNullOrEmpty(layerName) ||
                    StringUtil.isNullOrEmpty(geoJson)) {
            return;
        }

        map.getStyle(style -> {
            try {
                // Check if layer already exists
                if (style.styleSourceExists(layerName) || style.styleLayerExists(layerName)) {
                    return;
                }

                // Create source configuration
                Value srcConfig = (Value) (Value.fromJson("{" +
                        "\"type\":\"geojson\"," +
                        "\"data\":\"" + geoJson + "\"," +
                        "\"tolerance\":2.0" +
                        "}")).getValue();

                // The source is added before the layer because the fill layer names it; its
                // tolerance of 2.0 simplifies geometry more than the 0.375 used in addHCVMapLayer.
                if (srcConfig != null) {
                    // Add the source to the style
                    style.addStyleSource(layerName, srcConfig);

                    // Add fill layer
                    addHCVFillLayer(style, layerName, layerName);

                    Log.i("MapTileLayerUtil", "Successfully added GeoJSON layer: " + layerName);
                } else {
                    Log.e("MapTileLayerUtil", "Failed to create source value for: " + layerName);
                }
            } catch (Exception e) {
                Log.e("MapTileLayerUtil", "Error adding GeoJSON layer: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Adds one fill layer for a local GeoJSON file, asynchronously. On the calling thread it
     * checks the file and snapshots the camera bounds, and inside the style callback it skips ids
     * already present. A worker thread then parses the file name, drops files outside the view
     * plus a margin, and reads the text; the add is posted back to the UI thread, where the ids
     * are checked again. context must be a BaseActivity for that hand-off.
     */
    public static void addHCVMapLayer(Context context, MapboxMap mapboxMap,  File file) {
        if (mapboxMap == null || file == null || !file.exists()) {
            Log.w("MapTileLayerUtil", "addHCVMapLayer: map unavailable or file missing -> " + (file != null ? file.getAbsolutePath() : "null"));
            return;
        }

        final String fileName = file.getName();

        // Get current camera bounds
        CameraOptions cameraOptions = new CameraOptions.Builder()
                .center(mapboxMap.getCameraState().getCenter())
                    .zoom(mapboxMap.getCameraState().getZoom())
                        .bearing(mapboxMap.getCameraState().getBearing())
                            .pitch(mapboxMap.getCameraState().getPitch())
                                .build();

            // These bounds are captured by the worker, so a later pan does not change which files
            // pass the check.
            CoordinateBounds bounds = mapboxMap.coordinateBoundsForCamera(cameraOptions);
            Log.d("MapTileLayerUtil", "addHCVMapLayer: evaluating " + fileName + " with camera bounds " + bounds);

            mapboxMap.getStyle(style -> {
                if (style == null) {
                        Log.w("MapTileLayerUtil", "addHCVMapLayer: style unavailable for " + fileName);
                        return;
                }

                // Source and layer share the id hcv- plus the full file name, so the same file is
                // never added twice under different ids.
                final String layerName = "hcv-" + fileName;
                final String sourceName = "hcv-" + fileName;

                if (style.styleSourceExists(sourceName) || style.styleLayerExists(layerName)) {
                        Log.v("MapTileLayerUtil", "addHCVMapLayer: layer already exists " + layerName);
                        return;
                }

                // Process layer addition in background thread
                new Thread(() -> {
                        try {
                                // Strips a fixed-length tail: 12 characters when the name contains
                                // .shp, otherwise 8. For 10.5_76.25X.geojson, removing 8 gives
                                // 10.5_76.25X; a name shorter than the tail throws, and the catch
                                // below logs it.
                                String cleanName = fileName.contains(".shp") ? 
                                    fileName.substring(0, fileName.length() - 12) : 
                                    fileName.substring(0, fileName.length() - 8);

                                // The first underscore separates latitude from longitude; names
                                // without one are skipped.
                                int separatorIndex = cleanName.indexOf("_");
                                if (separatorIndex == -1) {
                                    Log.w("MapTileLayerUtil", "addHCVMapLayer: invalid filename format " + fileName);
                                    return;
                                }

                                // Parse coordinates
                                double lat = Double.parseDouble(cleanName.substring(0, separatorIndex));
                                // Longitude runs from after the underscore up to, but not
                                // including, the last character, so 10.5_76.25X gives latitude
                                // 10.5 and longitude 76.25. A non-numeric part throws
                                // NumberFormatException, caught below.
                                double lng = Double.parseDouble(cleanName.substring(separatorIndex + 1, cleanName.length() - 1));

                                // Check if layer is within camera bounds (with buffer)
                                final double buffer = 0.25; // degrees
                                // The file's position must fall inside the captured bounds widened
                                // by 0.25 degrees on each side. With south 10.0 and north 10.2,
                                // latitude 10.4 passes, since 10.4 minus 0.25 is 10.15, not above
                                // 10.2, while 10.5 gives 10.25 and is skipped.
                                if (lat + buffer < bounds.south() || lat - buffer > bounds.north() || 
                                    lng + buffer < bounds.west() || lng - buffer > bounds.east()) {
                                    Log.d("MapTileLayerUtil", "addHCVMapLayer: skipping " + fileName + " (outside camera bounds)");
                                    return;
                                }

                                // Load GeoJSON data (synchronously since we're already on background thread)
                                String geoJson = loadGeoJsonFromLocalSync(context, fileName);
                                // An empty result covers both an empty file and one that could not
                                // be opened.
                                if (geoJson.isEmpty()) {
                                    Log.w("MapTileLayerUtil", "addHCVMapLayer: geojson empty for " + fileName);
                                    return;
                                }

                                // Update UI on main thread
                                ((BaseActivity) context).runOnUiThread(() -> {
                                    // The style is looked up afresh on the UI thread rather than
                                    // reusing the one seen before the worker ran.
                                    mapboxMap.getStyle(currentStyle -> {
                                        if (currentStyle == null) {
                                            Log.w("MapTileLayerUtil", "addHCVMapLayer: style lost before adding " + layerName);
                                            return;
                                        }

                                        // Double-check layer doesn't exist (could have been added by another thread)
                                        if (currentStyle.styleSourceExists(sourceName) || currentStyle.styleLayerExists(layerName)) {
                                            Log.v("MapTileLayerUtil", "addHCVMapLayer: layer already exists " + layerName);
                                            return;
                                        }

                                        try {
                                            // Create source
                                            Value geoJsonSource = (Value) Value.fromJson(
                                                    "{\"type\":\"geojson\",\"data\":" + geoJson + ",\"tolerance\":0.375}"
                                            ).getValue();

                                            // The fill layer is added only when the source was
                                            // created, because the layer refers to sourceName.
                                            if (geoJsonSource != null) {
                                                currentStyle.addStyleSource(sourceName, geoJsonSource);
                                                addHCVFillLayer(currentStyle, layerName, sourceName);
                                                Log.i("MapTileLayerUtil", "addHCVMapLayer: added layer " + layerName);
                                            } else {
                                                Log.e("MapTileLayerUtil", "addHCVMapLayer: failed to parse GeoJSON for " + fileName);
                                            }
                                        } catch (Exception e) {
                                            Log.e("MapTileLayerUtil", "Error in UI thread for " + fileName + ": " + e.getMessage(), e);
                                        }
                                    });
                                });

                        } catch (Exception e) {
                                Log.e("MapTileLayerUtil", "Error adding HCV map layer " + fileName + ": " + e.getMessage(), e);
                        }
                }).start();
            });
    }

        /**
         * Adds a fill layer coloured by each feature's HCV_prob property: High red, Medium
         * #FFFF53, Low green, and any other or missing value black, all at half opacity, above the
         * style layer named building. Nothing is added when the id already exists or the JSON
         * yields no value, and exceptions are logged.
         */
        private static void addHCVFillLayer(Style style, String layerName, String sourceName) {
                String layerConfig = "{" +
                                "\"id\":\"" + layerName + "\"," +
                                "\"type\":\"fill\"," +
                                "\"source\":\"" + sourceName + "\"," +
                                "\"paint\":{" +
                                "\"fill-color\":[" +
                                "\"match\"," +
                                "[\"get\",\"HCV_prob\"]," +
                                "\"High\",\"#FF0000\"," +
                                "\"Medium\",\"#FFFF53\"," +
                                "\"Low\",\"#00FF00\"," +
                                "\"#000000\"" +
                                "]," +
                                "\"fill-opacity\":0.5" +
                                "}" +
                                "}";

                try {
                        Value layerValue = (Value) Value.fromJson(layerConfig).getValue();

                        if (layerValue != null && !style.styleLayerExists(layerName)) {
                                style.addStyleLayer(layerValue, new LayerPosition("building", null, null));
                        }
                } catch (Exception e) {
                        Log.e("MapTileLayerUtil", "Error adding fill layer: " + e.getMessage());
                }
        }

        /**
         * Redraws the download highlight from overrideFillPolygon: the old layer and source are
         * always removed first, then, if a stored ring has at least three points, a source and a
         * yellow fill layer above building are added. If the source cannot be added, the layer is
         * not attempted, so no layer is left pointing at a missing source.
         */
        public static void ensureDownloadHighlightLayer(MapboxMap mapboxMap) {
                if (mapboxMap == null) return;
                final List<Point> highlightPolygon = overrideFillPolygon;
                mapboxMap.getStyle(style -> {
                        if (style == null) return;
                        removeDownloadHighlightLayer(style);
                        if (highlightPolygon == null || highlightPolygon.size() < 3) {
                                return;
                        }
                        Value sourceValue = buildHighlightSourceValue(highlightPolygon);
                        if (sourceValue == null) return;
                        try {
                                style.addStyleSource(DOWNLOAD_HIGHLIGHT_SOURCE_ID, sourceValue);
                        } catch (Exception e) {
                                Log.e("MapTileLayerUtil", "Error adding highlight source: " + e.getMessage(), e);
                                return;
                        }
                        Value layerValue = buildHighlightLayerValue();
                        if (layerValue == null) return;
                        try {
                                style.addStyleLayer(layerValue, new LayerPosition("building", null, null));
                        } catch (Exception e) {
                                Log.e("MapTileLayerUtil", "Error adding highlight layer: " + e.getMessage(), e);
                        }
                });
        }

        /**
         * Form for callers holding only the map; it waits for the style, then removes the
         * highlight.
         */
        public static void removeDownloadHighlightLayer(MapboxMap mapboxMap) {
                if (mapboxMap == null) return;
                mapboxMap.getStyle(MapTileLayerUtil::removeDownloadHighlightLayer);
        }

        /**
         * The layer goes first because it references the source. Each removal has its own try, so
         * a failure on the layer still lets the source removal run; failures are logged as
         * warnings.
         */
        private static void removeDownloadHighlightLayer(Style style) {
                if (style == null) return;
                try {
                        if (style.styleLayerExists(DOWNLOAD_HIGHLIGHT_LAYER_ID)) {
                                style.removeStyleLayer(DOWNLOAD_HIGHLIGHT_LAYER_ID);
                        }
                } catch (Exception e) {
                        Log.w("MapTileLayerUtil", "Failed to remove highlight layer", e);
                }
                try {
                        if (style.styleSourceExists(DOWNLOAD_HIGHLIGHT_SOURCE_ID)) {
                                style.removeStyleSource(DOWNLOAD_HIGHLIGHT_SOURCE_ID);
                        }
                } catch (Exception e) {
                        Log.w("MapTileLayerUtil", "Failed to remove highlight source", e);
                }
        }

        /**
         * Wraps the ring's FeatureCollection JSON as inline data of a geojson source; returns null
         * when the ring is too short or the conversion throws.
         */
        private static Value buildHighlightSourceValue(List<Point> ring) {
                String geoJson = buildHighlightFeatureCollection(ring);
                if (geoJson == null) return null;
                try {
                        return (Value) Value.fromJson(
                                "{\"type\":\"geojson\",\"data\":" + geoJson + "}"
                        ).getValue();
                } catch (Exception e) {
                        Log.e("MapTileLayerUtil", "Error creating highlight source value: " + e.getMessage(), e);
                        return null;
                }
        }

        /**
         * Fixed layer JSON drawing the highlight source in the default polygon yellow at 0.75
         * opacity with outline #B08900.
         */
        private static Value buildHighlightLayerValue() {
                String layerConfig = "{" +
                                "\"id\":\"" + DOWNLOAD_HIGHLIGHT_LAYER_ID + "\"," +
                                "\"type\":\"fill\"," +
                                "\"source\":\"" + DOWNLOAD_HIGHLIGHT_SOURCE_ID + "\"," +
                                "\"paint\":{" +
                                "\"fill-color\":\"rgb(255, 255, 83)\"," +
                                "\"fill-opacity\":0.75," +
                                "\"fill-outline-color\":\"#B08900\"" +
                                "}" +
                                "}";
                try {
                        return (Value) Value.fromJson(layerConfig).getValue();
                } catch (Exception e) {
                        Log.e("MapTileLayerUtil", "Error creating highlight layer value: " + e.getMessage(), e);
                        return null;
                }
        }

        /**
         * Closes a copy once more, which is a no-op for rings stored by setOverrideFillPolygon,
         * and wraps it as a single-polygon FeatureCollection; fewer than three points gives null.
         */
        private static String buildHighlightFeatureCollection(List<Point> ring) {
                if (ring == null || ring.size() < 3) return null;
                List<Point> closedRing = new ArrayList<>(ring);
                closeRingIfNeeded(closedRing);
                List<List<Point>> polygon = new ArrayList<>();
                polygon.add(closedRing);
                return FeatureCollection.fromFeature(
                        Feature.fromGeometry(Polygon.fromLngLats(polygon))
                ).toJson();
        }

        /**
         * Appends the first point when the ring is open, changing the list in place; a null or
         * empty list is left alone, and a single point already counts as closed.
         */
        private static void closeRingIfNeeded(List<Point> ring) {
                if (ring == null || ring.isEmpty()) return;
                Point first = ring.get(0);
                Point last = ring.get(ring.size() - 1);
                if (!arePointsEqual(first, last)) {
                        ring.add(first);
                }
        }

        /**
         * Compares coordinates exactly with Double.compare, so 0.0 and -0.0 differ and NaN equals
         * NaN; a null point never counts as equal, so a ring with a null end gets the first point
         * appended.
         */
        private static boolean arePointsEqual(Point a, Point b) {
                if (a == null || b == null) return false;
                return Double.compare(a.latitude(), b.latitude()) == 0 &&
                                Double.compare(a.longitude(), b.longitude()) == 0;
        }

    /**
     * Reads a file from the geoJson folder into text when run. getGeoJsonRawText may only be
     * called after run has finished, since json is first assigned there. Each line gets a trailing
     * newline, and an IOException leaves whatever was read so far.
     */
    private static class GetGeoJsonRawTextRunnable implements Runnable {
        private final Context context;
        private final String hcvLayerName;
        private StringBuilder json;

        GetGeoJsonRawTextRunnable(Context context, String hcvLayerName) {
            this.context = context;
            this.hcvLayerName = hcvLayerName;
        }

        @Override
        public void run() {
            File file = new File(context.getExternalFilesDir("/") + "/geoJson/" + hcvLayerName);
            json = new StringBuilder();
            try (
                    BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line).append('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String getGeoJsonRawText() {
            return json.toString();
        }
    }

    /**
     * Synchronous reader used on addHCVMapLayer's worker thread; it builds the path from the name
     * alone under the geoJson folder, so the file passed there must sit in that folder. Each line
     * is followed by a newline, and a read error is logged and returns the text read so far, which
     * is empty when the file could not be opened.
     */
    private static String loadGeoJsonFromLocalSync(Context context, String fileName) {
        File file = new File(context.getExternalFilesDir("/") + "/geoJson/" + fileName);
        StringBuilder json = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e("MapTileLayerUtil", "Error reading GeoJSON file: " + e.getMessage());
        }

        return json.toString();
    }
}
