// Stand-in for the Mapbox Maps SDK v11 (not served): MapboxMap, the map of a MapView. Nothing is drawn:
// the map keeps its camera (center, zoom, bearing, pitch, padding), its zoom range and its style,
// and works out screen and coordinate conversions on a Web-Mercator projection of 512-pixel tiles
// (scaled by the screen density) over the view's size (the screen's size before layout).
package com.mapbox.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Point;
import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData;
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener;
import com.mapbox.maps.plugin.delegates.listeners.OnMapLoadErrorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {

    private static final double TILE_SIZE = 512.0;
    private static final double MAX_LATITUDE = 85.0511287798;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCameraChangeListener> cameraChangeListeners = new CopyOnWriteArrayList<>();
    private final List<Style.OnStyleLoaded> styleWaiters = new ArrayList<>();

    private Point center = Point.fromLngLat(0.0, 0.0);
    private EdgeInsets padding = new EdgeInsets(0.0, 0.0, 0.0, 0.0);
    private double zoom = 0.0;
    private double bearing = 0.0;
    private double pitch = 0.0;
    private double minZoom = 0.0;
    private double maxZoom = 22.0;

    private Style style;
    private int stylesLoading;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    // ---- Style ----

    /**
     * Loads a new, empty style with the URI. The style is loaded on a later turn of the main
     * thread, which then calls back; until then getStyle() is null.
     */
    public void loadStyleUri(String styleUri, Style.OnStyleLoaded onStyleLoaded) {
        style = null;
        stylesLoading++;
        mainHandler.post(() -> {
            stylesLoading--;
            Style loaded = new Style(styleUri);
            style = loaded;
            if (onStyleLoaded != null) {
                onStyleLoaded.onStyleLoaded(loaded);
            }
            if (stylesLoading == 0 && style != null) {
                List<Style.OnStyleLoaded> waiters = new ArrayList<>(styleWaiters);
                styleWaiters.clear();
                for (Style.OnStyleLoaded waiter : waiters) {
                    waiter.onStyleLoaded(style);
                }
            }
        });
    }

    /** As above; the stand-in's styles always load, so the error listener is never called. */
    public void loadStyleUri(String styleUri, Style.OnStyleLoaded onStyleLoaded,
                             OnMapLoadErrorListener onMapLoadErrorListener) {
        loadStyleUri(styleUri, onStyleLoaded);
    }

    /** Calls back at once with the loaded style, or when the style being loaded is ready. */
    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (style != null && stylesLoading == 0) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            styleWaiters.add(onStyleLoaded);
        }
    }

    /** The loaded style, or null while none is loaded. */
    public Style getStyle() {
        return style;
    }

    // ---- Camera ----

    /** Takes each part the options set; the zoom is held to the zoom range. Listeners then run. */
    public void setCamera(CameraOptions options) {
        if (options == null) {
            return;
        }
        if (options.center != null) {
            center = Point.fromLngLat(options.center.longitude(),
                    Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, options.center.latitude())));
        }
        if (options.zoom != null && !options.zoom.isNaN()) {
            zoom = Math.max(minZoom, Math.min(maxZoom, options.zoom));
        }
        if (options.bearing != null && !options.bearing.isNaN()) {
            bearing = options.bearing;
        }
        if (options.pitch != null && !options.pitch.isNaN()) {
            pitch = options.pitch;
        }
        if (options.padding != null) {
            padding = options.padding;
        }
        for (OnCameraChangeListener listener : cameraChangeListeners) {
            listener.onCameraChanged(new CameraChangedEventData(System.currentTimeMillis()));
        }
    }

    public CameraState getCameraState() {
        return new CameraState(center, padding, zoom, bearing, pitch);
    }

    public void addOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListeners.add(listener);
    }

    public void removeOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListeners.remove(listener);
    }

    public CameraBounds getBounds() {
        return new CameraBounds(minZoom, maxZoom);
    }

    /** Sets the lowest zoom; a camera below it is raised to it. */
    public void setBounds(CameraBoundsOptions options) {
        if (options != null && options.minZoom != null) {
            minZoom = options.minZoom;
            zoom = Math.max(zoom, minZoom);
        }
    }

    // ---- Conversions ----

    /** The box seen through the camera (parts left unset are the map's own) over the whole view. */
    public CoordinateBounds coordinateBoundsForCamera(CameraOptions camera) {
        Point c = camera != null && camera.center != null ? camera.center : center;
        double z = camera != null && camera.zoom != null ? camera.zoom : zoom;
        double b = camera != null && camera.bearing != null ? camera.bearing : bearing;
        EdgeInsets p = camera != null && camera.padding != null ? camera.padding : padding;
        double w = width();
        double h = height();
        double west = Double.MAX_VALUE;
        double south = Double.MAX_VALUE;
        double east = -Double.MAX_VALUE;
        double north = -Double.MAX_VALUE;
        double[][] corners = {{0, 0}, {w, 0}, {0, h}, {w, h}};
        for (double[] corner : corners) {
            Point point = pixelToPoint(corner[0], corner[1], c, z, b, p);
            west = Math.min(west, point.longitude());
            east = Math.max(east, point.longitude());
            south = Math.min(south, point.latitude());
            north = Math.max(north, point.latitude());
        }
        return new CoordinateBounds(Point.fromLngLat(west, south), Point.fromLngLat(east, north));
    }

    /**
     * The camera that fits the coordinates inside the view less the padding, turned to the
     * camera's bearing (the map's when unset), no deeper than maxZoom. The offset is not used.
     */
    public CameraOptions cameraForCoordinates(List<Point> coordinates, CameraOptions camera,
                                              EdgeInsets coordinatesPadding, Double maxZoom,
                                              ScreenCoordinate offset) {
        Double b = camera != null ? camera.bearing : null;
        Double p = camera != null ? camera.pitch : null;
        return fit(coordinates, coordinatesPadding, b, p, maxZoom);
    }

    /** As above, with the bearing and pitch given (the map's when null). */
    public CameraOptions cameraForCoordinates(List<Point> coordinates, EdgeInsets padding,
                                              Double bearing, Double pitch) {
        return fit(coordinates, padding, bearing, pitch, null);
    }

    /** The coordinate under a pixel of the view. */
    public Point coordinateForPixel(ScreenCoordinate pixel) {
        return pixelToPoint(pixel.getX(), pixel.getY(), center, zoom, bearing, padding);
    }

    /** The pixel of the view over a coordinate. */
    public ScreenCoordinate pixelForCoordinate(Point point) {
        double worldSize = worldSize(zoom);
        double dx = (mercatorX(point.longitude()) - mercatorX(center.longitude())) * worldSize;
        double dy = (mercatorY(point.latitude()) - mercatorY(center.latitude())) * worldSize;
        double radians = Math.toRadians(bearing);
        double sx = dx * Math.cos(radians) + dy * Math.sin(radians);
        double sy = -dx * Math.sin(radians) + dy * Math.cos(radians);
        return new ScreenCoordinate(anchorX(padding) + sx, anchorY(padding) + sy);
    }

    private CameraOptions fit(List<Point> coordinates, EdgeInsets insets, Double bearingOrNull,
                              Double pitchOrNull, Double maxZoomOrNull) {
        double b = bearingOrNull != null ? bearingOrNull : bearing;
        double p = pitchOrNull != null ? pitchOrNull : pitch;
        if (coordinates == null || coordinates.isEmpty()) {
            return new CameraOptions.Builder().build();
        }
        double radians = Math.toRadians(b);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double worldSize = worldSize(0);
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Point point : coordinates) {
            double x = mercatorX(point.longitude()) * worldSize;
            double y = mercatorY(point.latitude()) * worldSize;
            // into the turned screen frame
            double sx = x * cos + y * sin;
            double sy = -x * sin + y * cos;
            minX = Math.min(minX, sx);
            maxX = Math.max(maxX, sx);
            minY = Math.min(minY, sy);
            maxY = Math.max(maxY, sy);
        }
        EdgeInsets e = insets != null ? insets : new EdgeInsets(0, 0, 0, 0);
        double w = width();
        double h = height();
        double availableWidth = Math.max(1.0, w - e.left - e.right);
        double availableHeight = Math.max(1.0, h - e.top - e.bottom);
        double scale = Math.min(availableWidth / (maxX - minX), availableHeight / (maxY - minY));
        double fitZoom = Double.isInfinite(scale) || Double.isNaN(scale) ? maxZoom : Math.log(scale) / Math.log(2);
        if (maxZoomOrNull != null) {
            fitZoom = Math.min(fitZoom, maxZoomOrNull);
        }
        fitZoom = Math.max(minZoom, Math.min(maxZoom, fitZoom));

        // The box's middle sits in the middle of the padded area; the camera's in the view's.
        double zoomScale = Math.pow(2, fitZoom);
        double cx = (minX + maxX) / 2.0 + (w / 2.0 - (e.left + availableWidth / 2.0)) / zoomScale;
        double cy = (minY + maxY) / 2.0 + (h / 2.0 - (e.top + availableHeight / 2.0)) / zoomScale;
        double x = (cx * cos - cy * sin) / worldSize;
        double y = (cx * sin + cy * cos) / worldSize;
        return new CameraOptions.Builder()
                .center(Point.fromLngLat(longitude(x), latitude(y)))
                .zoom(fitZoom)
                .bearing(b)
                .pitch(p)
                .build();
    }

    private Point pixelToPoint(double px, double py, Point c, double z, double b, EdgeInsets p) {
        double dx = px - anchorX(p);
        double dy = py - anchorY(p);
        double radians = Math.toRadians(b);
        double rx = dx * Math.cos(radians) - dy * Math.sin(radians);
        double ry = dx * Math.sin(radians) + dy * Math.cos(radians);
        double worldSize = worldSize(z);
        double x = mercatorX(c.longitude()) + rx / worldSize;
        double y = mercatorY(c.latitude()) + ry / worldSize;
        return Point.fromLngLat(longitude(Math.max(0.0, Math.min(1.0, x))), latitude(Math.max(0.0, Math.min(1.0, y))));
    }

    /** Where the camera's center is in the view: the middle of the area the padding leaves. */
    private double anchorX(EdgeInsets p) {
        return p.left + (width() - p.left - p.right) / 2.0;
    }

    private double anchorY(EdgeInsets p) {
        return p.top + (height() - p.top - p.bottom) / 2.0;
    }

    private double worldSize(double z) {
        return TILE_SIZE * mapView.getResources().getDisplayMetrics().density * Math.pow(2, z);
    }

    private double width() {
        int w = mapView.getWidth();
        return w > 0 ? w : mapView.getResources().getDisplayMetrics().widthPixels;
    }

    private double height() {
        int h = mapView.getHeight();
        return h > 0 ? h : mapView.getResources().getDisplayMetrics().heightPixels;
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
