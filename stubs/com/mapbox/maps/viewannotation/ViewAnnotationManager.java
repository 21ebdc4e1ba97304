// Stand-in for the Mapbox Maps SDK v11 (not served): ViewAnnotationManager. A view annotation becomes a
// child of the MapView, placed once over the pixel of its point (centred on it, or with its top
// edge there for the TOP anchor), so the app's views in it can be found and clicked.
package com.mapbox.maps.viewannotation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.ViewAnnotationAnchor;
import com.mapbox.maps.ViewAnnotationAnchorConfig;
import com.mapbox.maps.ViewAnnotationOptions;

import java.util.ArrayList;
import java.util.List;

public final class ViewAnnotationManager {

    private final MapView mapView;
    private final List<View> views = new ArrayList<>();

    public ViewAnnotationManager(MapView mapView) {
        this.mapView = mapView;
    }

    public void addViewAnnotation(View view, ViewAnnotationOptions options) {
        int width = options.getWidth() != null && options.getWidth() >= 0
                ? options.getWidth().intValue() : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = options.getHeight() != null && options.getHeight() >= 0
                ? options.getHeight().intValue() : ViewGroup.LayoutParams.WRAP_CONTENT;
        mapView.addView(view, new FrameLayout.LayoutParams(width, height));
        views.add(view);
        if (options.getAnnotatedFeature() != null && options.getAnnotatedFeature().getGeometry() instanceof Point) {
            ScreenCoordinate pixel = mapView.getMapboxMap().pixelForCoordinate((Point) options.getAnnotatedFeature().getGeometry());
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            double x = pixel.getX() - view.getMeasuredWidth() / 2.0;
            double y = pixel.getY() - view.getMeasuredHeight() / 2.0;
            for (ViewAnnotationAnchorConfig anchor : options.getVariableAnchors()) {
                if (anchor.getAnchor() == ViewAnnotationAnchor.TOP) {
                    y = pixel.getY() + anchor.getOffsetY();
                    break;
                }
            }
            view.setTranslationX((float) x);
            view.setTranslationY((float) y);
        }
    }

    public void removeAllViewAnnotations() {
        for (View view : views) {
            mapView.removeView(view);
        }
        views.clear();
    }
}
