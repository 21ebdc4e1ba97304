/*
 * Builds and runs the inline location-plotting widget for one survey question. createLayout
 * inflates the view, wires the marking panel to open the location picker, then calls setupData.
 * setupData parses the question's saved answer into polygon points; when there are any, it shows a
 * read-only map preview with the polygon drawn, a street/satellite toggle and a legend button.
 * updateQuestionAnswer replaces the answer and reruns setupData, so the preview follows the latest
 * plot. The instance handlers share one lastClickTime, so an accepted tap on any of them blocks
 * the others for two seconds.
 */
package com.braravia.rspohcv.helpers.displayutil;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.FragmentUtil;
import com.braravia.rspohcv.helpers.util.MapTileLayerUtil;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.viewmodels.model.SurveyLocation;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;
import com.braravia.rspohcv.views.activity.NewSelectLocationActivity;
import com.braravia.rspohcv.views.activity.SurveyDetailActivity;
import com.braravia.rspohcv.views.fragment.MapLegendFragment;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.plugin.annotation.AnnotationConfig;
import com.mapbox.maps.plugin.annotation.AnnotationManager;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.annotation.AnnotationType;
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager;
import com.mapbox.maps.plugin.compass.CompassPlugin;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.gestures.GesturesUtils;
import com.mapbox.maps.plugin.gestures.OnMapClickListener;
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Instance methods read mQuestion, mContext and the inflated views set by createLayout, so
 * createLayout must run before setupData or updateQuestionAnswer. The static helpers need no
 * instance.
 */
public class MapboxUtil {

    /**
     * Rebuilt on every setupData call from the parsed answer, in the same order as the polygon
     * points. It is passed to the picker in view and edit modes so the picker opens with the
     * existing points.
     */
    private List<SurveyLocation> surveyLocationList;
    private Context mContext;
    private TextView instructionTextView;
    private MapView mapView;
    private Button satelliteButton;
    private RelativeLayout mapViewPanel;
    private LinearLayout locationMarkingPanel;
    private ImageView legendButton;
    private Question mQuestion;
    /**
     * The question's position, passed unchanged into every picker launch.
     */
    private int mPositon;
    /**
     * On every style load this is passed into drawPolygon and replaced by the value drawPolygon
     * returns, so the most recent manager carries over to the next redraw.
     */
    private PolygonAnnotationManager polygonAnnotationManager;
    /**
     * Kept so that a later setupData call can remove the old listener before adding a new one.
     * Without this, each rerun would stack another click handler on the same map.
     */
    private OnMapClickListener mapClickListener;
    /**
     * elapsedRealtime in milliseconds of the last accepted tap. It starts at zero, so the first
     * tap passes once the device has been up for more than two seconds.
     */
    private long lastClickTime = 0;
    /**
     * Tracks which style is loaded. It only flips inside style-loaded callbacks, so a tap that
     * arrives before a load finishes still sees the old value.
     */
    private boolean isStreetMap = true;

    /**
     * Loads the street style when isStreetMap is true, otherwise satellite-streets. Inside the
     * load callback it colours the toggle (red for street, green for satellite), optionally adds
     * tile layers and places the compass. It runs onStyleLoaded last, so caller code sees the
     * finished style. onStyleLoaded may be null.
     */
    public static void loadStandardStyle(Context context, MapView mapView, MapboxMap mapboxMap,
                                         Button satelliteButton, boolean isStreetMap, boolean showMapLayers,
                                         Runnable onStyleLoaded) {
        String styleUri = isStreetMap
                ? "mapbox://styles/mapbox/streets-v12"
                : "mapbox://styles/mapbox/satellite-streets-v12";

        mapboxMap.loadStyleUri(styleUri, style -> {
            satelliteButton.setBackgroundResource(isStreetMap
                    ? R.drawable.red_rounded_corner_solid_button
                    : R.drawable.green_rounded_corner_solid_button);

            if (showMapLayers) {
                MapTileLayerUtil.addMapLayersToMapPreview(context, mapboxMap);
            }

            // Any error from compass setup is swallowed, so onStyleLoaded still runs.
            try {
                MapboxUtil.initCompass(mapView);
            } catch (Throwable ignored) {
            }

            if (onStyleLoaded != null) {
                onStyleLoaded.run();
            }
        });
    }

    public MapView getMapView() {
        return mapView;
    }

    public Question getmQuestion() {
        return mQuestion;
    }

    public void setmQuestion(Question mQuestion) {
        this.mQuestion = mQuestion;
    }

    /**
     * The context must be a BaseActivity because the handlers cast it, and question must be
     * non-null because its text is read right away. Returns the inflated view with the picker
     * wiring and the preview already set up.
     */
    public View createLayout(Context context, int position, Question question) {
        mContext = context;
        mQuestion = question;
        mPositon = position;
        Log.d("Devon_Debug", "MapboxUtil createLayout - position=" + position +
                " questionId=" + (mQuestion != null ? mQuestion.getId() : -1));

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the caller must attach the returned view itself.
        View view = inflater.inflate(R.layout.content_field_location_plotting, null);

        locationMarkingPanel = (LinearLayout) view.findViewById(R.id.panel_location_marking);

        instructionTextView = (TextView) view.findViewById(R.id.textView_location_plotting_instruction);

        mapViewPanel = (RelativeLayout) view.findViewById(R.id.panel_map_view);
        satelliteButton = (Button) view.findViewById(R.id.button_satellite);
        legendButton = (ImageView) view.findViewById(R.id.button_legend);

        mapView = view.findViewById(R.id.mapView);

        instructionTextView.setText(mQuestion.getQuestion());
        locationMarkingPanel.setVisibility(View.VISIBLE);
        // The widget starts with the marking panel shown and the map hidden. setupData swaps the
        // two when the saved answer yields points.
        mapViewPanel.setVisibility(View.GONE);

        // Open the location picker: view-only for statuses 3 and 4, otherwise start a new plot
        locationMarkingPanel.setOnClickListener(v -> {
            if (SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED ||
                    SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED) {
                ((BaseActivity) mContext).startActivity(NewSelectLocationActivity.newActivity(mContext, mPositon, NewSelectLocationActivity.STATUS_VIEW, surveyLocationList));
                ((BaseActivity) mContext).overridePendingTransition(R.anim.push_up, R.anim.normal);
            } else {
                ((BaseActivity) mContext).requestLocationPermission(() -> {
                    // Debounce example: last accepted tap at 10000 ms, this tap at 11500 ms. The
                    // gap of 1500 is under 2000, so the tap is dropped.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 2000L)
                        return;

                    // The analytics category depends on the survey identifier. Any identifier
                    // other than the 52 constant is logged under the 73 category.
                    if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52) {
                        ((BaseActivity) mContext).trackAnalyticsEvent(mContext.getString(R.string.analytic_category_start_52_survey),
                                mContext.getString(R.string.analytic_action_start_marking_plot));
                    } else {
                        ((BaseActivity) mContext).trackAnalyticsEvent(mContext.getString(R.string.analytic_category_start_73_survey),
                                mContext.getString(R.string.analytic_action_start_marking_plot));
                    }

                    // The timestamp is updated only after the debounce check passes, so rejected
                    // taps do not extend the blocking window.
                    lastClickTime = SystemClock.elapsedRealtime();
                    Log.d("Devon_Debug", "MapboxUtil launching map - status=STATUS_NEW position=" +
                            mPositon + " locations=null");
                    ((BaseActivity) mContext).startActivityForResult(NewSelectLocationActivity.newActivity(mContext, mPositon, NewSelectLocationActivity.STATUS_NEW, null), SurveyDetailActivity.REQUEST_UPDATE_MAP);

                    ((BaseActivity) mContext).overridePendingTransition(R.anim.push_up, R.anim.normal);
                });
            }

        });

        setupData();

        return view;
    }

    /**
     * Requires a non-null mQuestion because getAnswerList is called on it without a check. Each
     * call resets surveyLocationList. Pairs from every non-empty answer are joined into one point
     * list, in answer order.
     */
    public void setupData() {
        Log.d("Devon_Debug", "MapboxUtil setupData - questionId=" +
                (mQuestion != null ? mQuestion.getId() : -1) +
                " hasAnswers=" + (mQuestion != null && mQuestion.getAnswerList() != null &&
                        !mQuestion.getAnswerList().isEmpty()));

        // Reconstruct polygon points from saved answers (format: "lat-lon,lat-lon,...")
        List<Point> polygonPoints = new ArrayList<>();
        surveyLocationList = new ArrayList<>();
        if (mQuestion.getAnswerList() != null && !mQuestion.getAnswerList().isEmpty()) {
            for (SurveyAnswer surveyAnswer : mQuestion.getAnswerList()) {
                if (surveyAnswer != null && !StringUtil.isNullOrEmpty(surveyAnswer.getAnswer())) {
                    String[] latLan = surveyAnswer.getAnswer().split(","); //split by ,

                    for (String latLong : latLan) {
                        // Parse "-15.338645-28.649597" (negative values make format ambiguous)
                        // Find the separator "-" between lat and lon
                        int separatorIndex = latLong.indexOf("-") == 0 ? latLong.indexOf("-", 1) : latLong.indexOf("-");
                        String[] parts = new String[]{
                                StringUtil.sanitizeCoordinateComponent(latLong.substring(0, separatorIndex)),
                                StringUtil.sanitizeCoordinateComponent(latLong.substring(separatorIndex + 1))
                        };

                        // A pair with either part empty after sanitizing is skipped, and parsing
                        // goes on with the next pair.
                        if (StringUtil.isNullOrEmpty(parts[0]) || StringUtil.isNullOrEmpty(parts[1])) {
                            continue;
                        }

                        float latitude = Float.parseFloat(parts[0]);
                        float longitude = Float.parseFloat(parts[1]);
                        // fromLngLat takes longitude first, which is the reverse of the stored
                        // lat-lon order.
                        Point point = Point.fromLngLat(longitude, latitude);
                        polygonPoints.add(point);

                        //Create SurveyLocation for edit
                        SurveyLocation surveyLocation = new SurveyLocation();
                        surveyLocation.setLat(Float.parseFloat(parts[0]));
                        surveyLocation.setLng(Float.parseFloat(parts[1]));
                        surveyLocationList.add(surveyLocation);
                    }

                    mapViewPanel.setVisibility(View.VISIBLE);
                }
            }
        }

        if (!polygonPoints.isEmpty()) {
            Log.d("Devon_Debug", "MapboxUtil.setupData reconstructed polygon points=" + polygonPoints);
        } else {
            Log.d("Devon_Debug", "MapboxUtil.setupData no coordinates available for questionId=" +
                    (mQuestion != null ? mQuestion.getId() : -1));
        }

        if (!polygonPoints.isEmpty()) {
            locationMarkingPanel.setVisibility(View.GONE);
            mapViewPanel.setVisibility(View.VISIBLE);

            // Registers the points as the override fill polygon. The else branch clears it, so
            // this shared setting follows whether this question currently has a plot.
            MapTileLayerUtil.setOverrideFillPolygon(polygonPoints);

            // Opens the legend fragment into the stacked download-area panel. The legend shares
            // the same two-second debounce as the other controls.
            legendButton.setOnClickListener(v -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000L)
                    return;

                lastClickTime = SystemClock.elapsedRealtime();
                FragmentUtil.openNewFragment(mContext, new MapLegendFragment(),
                        R.anim.push_up,
                        R.anim.normal,
                        R.id.panel_stacked_fragment_download_area, "MAP_LEGEND");
            });

            MapboxMap mapboxMap = mapView.getMapboxMap();
            initCompass(mapView);
            // The preview always starts on the street style, whatever the toggle showed before.
            // The callback resets isStreetMap and the button colour to match. It then draws
            // markers, the polygon and, for survey 73, tile layers, and only after that fits the
            // zoom and ensures the highlight layer.
            mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", style -> {

                MapTileLayerUtil.addMarkersMap(mContext, polygonPoints, mapboxMap, mapView, style);

                // Street style shows the red satellite toggle
                isStreetMap = true;
                satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);

                // The returned manager is stored for the next redraw after a style switch.
                polygonAnnotationManager = MapTileLayerUtil.drawPolygon(polygonPoints, mapboxMap, mapView, polygonAnnotationManager);

                if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73) {
                    MapTileLayerUtil.addMapLayersToMapPreview(mContext, mapboxMap);
                }

                MapTileLayerUtil.fixZoom(mContext, polygonPoints, mapboxMap, mapView);
                MapTileLayerUtil.ensureDownloadHighlightLayer(mapboxMap);
            });

            // Picks the style opposite to isStreetMap. Its callback repeats the full redraw
            // sequence used at first load, so markers, the polygon and layers appear on the new
            // style.
            satelliteButton.setOnClickListener(v -> {

                if (SystemClock.elapsedRealtime() - lastClickTime < 2000L)
                    return;

                lastClickTime = SystemClock.elapsedRealtime();

                if (isStreetMap) {

                    // Switching to satellite sets the flag to false and turns the button green,
                    // once the style has loaded.
                    mapboxMap.loadStyleUri("mapbox://styles/mapbox/satellite-streets-v12", style -> {
                        MapTileLayerUtil.addMarkersMap(mContext, polygonPoints, mapboxMap, mapView, style);
                        isStreetMap = false;
                        satelliteButton.setBackgroundResource(R.drawable.green_rounded_corner_solid_button);

                        polygonAnnotationManager = MapTileLayerUtil.drawPolygon(polygonPoints, mapboxMap, mapView, polygonAnnotationManager);

                        if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73) {
                            MapTileLayerUtil.addMapLayersToMapPreview(mContext, mapboxMap);
                        }

                        MapTileLayerUtil.fixZoom(mContext, polygonPoints, mapboxMap, mapView);
                        MapTileLayerUtil.ensureDownloadHighlightLayer(mapboxMap);
                    });

                } else {

                    // Switching back to street sets the flag to true and turns the button red.
                    mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", style -> {
                        MapTileLayerUtil.addMarkersMap(mContext, polygonPoints, mapboxMap, mapView, style);
                        isStreetMap = true;
                        satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);

                        polygonAnnotationManager = MapTileLayerUtil.drawPolygon(polygonPoints, mapboxMap, mapView, polygonAnnotationManager);

                        if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73) {
                            MapTileLayerUtil.addMapLayersToMapPreview(mContext, mapboxMap);
                        }

                        MapTileLayerUtil.fixZoom(mContext, polygonPoints, mapboxMap, mapView);
                        MapTileLayerUtil.ensureDownloadHighlightLayer(mapboxMap);
                    });
                }
            });

            // For survey 73 these layers are added right away, outside any style callback, in
            // addition to the preview layers added in each callback.
            if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73) {
                MapTileLayerUtil.addLayers(mContext, mapView.getMapboxMap(), polygonPoints);
            }

            // Map gestures are turned off for the preview. The click listener registered below is
            // what opens the picker.
            MapTileLayerUtil.disableGestureControl(mapView);

            // Removes the previous listener so that repeated setupData calls, such as those from
            // updateQuestionAnswer, leave a single handler.
            if (mapClickListener != null) {
                GesturesUtils.getGestures(mapView).removeOnMapClickListener(mapClickListener);
            }
            GesturesUtils.getGestures(mapView).addOnMapClickListener(mapClickListener = point -> {
                //Check isLastClicked
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000L) {
                    Log.i("Ok", "last click time less than 2 ms");
                    return true;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                Log.d("Devon_Debug", "MapboxUtil map clicked - status=" + SingletonUtil.getInstance().getStatus());

                // A submitted or uploaded survey opens the picker in view mode with the current
                // locations. It is started without a result, so nothing comes back to update.
                if (SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED ||
                        SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED) {
                    Log.d("Devon_Debug", "MapboxUtil launching map - status=STATUS_VIEW position=" +
                            mPositon + " locations=" + (surveyLocationList != null ? surveyLocationList.size() : 0));
                    mContext.startActivity(NewSelectLocationActivity.newActivity(mContext, mPositon, NewSelectLocationActivity.STATUS_VIEW, surveyLocationList));
                    ((BaseActivity) mContext).overridePendingTransition(R.anim.push_up, R.anim.normal);
                    ((BaseActivity) mContext).dismissDialog();
                } else {
                    ((BaseActivity) mContext).promptButtonsDialog(mContext.getString(R.string.dialog_title_edit_location), mContext.getString(R.string.dialog_desc_edit_location),
                            mContext.getString(R.string.edit), mContext.getString(R.string.replot_area), v -> {

                                Log.d("Devon_Debug", "MapboxUtil launching map - status=STATUS_EDIT position=" +
                                        mPositon + " locations=" + (surveyLocationList != null ? surveyLocationList.size() : 0));
                                ((BaseActivity) mContext).startActivityForResult(NewSelectLocationActivity.newActivity(mContext, mPositon, NewSelectLocationActivity.STATUS_EDIT, surveyLocationList), SurveyDetailActivity.REQUEST_UPDATE_MAP);
                                ((BaseActivity) mContext).overridePendingTransition(R.anim.push_up, R.anim.normal);
                                ((BaseActivity) mContext).dismissDialog();
                            }, v -> {

                                Log.d("Devon_Debug", "MapboxUtil launching map - status=STATUS_NEW position=" +
                                        mPositon + " locations=null");
                                ((BaseActivity) mContext).startActivityForResult(NewSelectLocationActivity.newActivity(mContext, mPositon, NewSelectLocationActivity.STATUS_NEW, null), SurveyDetailActivity.REQUEST_UPDATE_MAP);
                                ((BaseActivity) mContext).overridePendingTransition(R.anim.push_up, R.anim.normal);
                                ((BaseActivity) mContext).dismissDialog();
                            });
                }
                return true;
            });
        } else {
            // With no points, the shared fill override is cleared and the highlight layer is
            // removed, if a map view exists.
            MapTileLayerUtil.clearOverrideFillPolygon();
            if (mapView != null) {
                MapTileLayerUtil.removeDownloadHighlightLayer(mapView.getMapboxMap());
            }
        }
    }

    /**
     * Copies the current camera's center, zoom, pitch, bearing and padding into new options, so
     * the map's current view can be reapplied or measured.
     */
    public static CameraOptions getCameraOptions(MapboxMap map) {
        CameraState cs = map.getCameraState();
        return new CameraOptions.Builder()
                .center(cs.getCenter())
                .zoom(cs.getZoom())
                .pitch(cs.getPitch())
                .bearing(cs.getBearing())
                .padding(cs.getPadding())
                .build();
    }

    /**
     * Returns the coordinate bounds visible under the current camera, computed from the snapshot
     * above.
     */
    public static CoordinateBounds getCoordinateBounds(MapboxMap map) {
        return map.coordinateBoundsForCamera(getCameraOptions(map));
    }

    /**
     * Plugins are looked up by their id strings. The scale bar is hidden and the compass is moved
     * to top-start; a missing plugin is skipped.
     */
    public static void initCompass(MapView mapView) {
        final CompassPlugin compassPlugin = (CompassPlugin) mapView.getPlugin("MAPBOX_COMPASS_PLUGIN_ID");

        ScaleBarPlugin scaleBarPlugin = (ScaleBarPlugin) mapView.getPlugin("MAPBOX_SCALEBAR_PLUGIN_ID");

        if (scaleBarPlugin != null) {
            scaleBarPlugin.setEnabled(false);
        }

        if (compassPlugin != null) {
            compassPlugin.setPosition(Gravity.START | Gravity.TOP);
        }
    }

    /**
     * Turns off scroll, pitch, rotate, pinch-to-zoom and quick zoom and leaves other gesture
     * settings as they are. A null map view or a missing plugin makes this a no-op.
     */
    public static void disableGestures(MapView mapView) {
        if (mapView != null) {
            GesturesPlugin gesturesPlugin = (GesturesPlugin) mapView.getPlugin("MAPBOX_GESTURES_PLUGIN_ID");
            if (gesturesPlugin != null) {
                gesturesPlugin.setScrollEnabled(false);
                gesturesPlugin.setPitchEnabled(false);
                gesturesPlugin.setRotateEnabled(false);
                gesturesPlugin.setPinchToZoomEnabled(false);
                gesturesPlugin.setQuickZoomEnabled(false);
            }
        }
    }

    /**
     * The exact reverse of disableGestures: it turns the same five gestures back on.
     */
    public static void enableGestures(MapView mapView) {
        if (mapView != null) {
            GesturesPlugin gesturesPlugin = (GesturesPlugin) mapView.getPlugin("MAPBOX_GESTURES_PLUGIN_ID");
            if (gesturesPlugin != null) {
                gesturesPlugin.setScrollEnabled(true);
                gesturesPlugin.setPitchEnabled(true);
                gesturesPlugin.setRotateEnabled(true);
                gesturesPlugin.setPinchToZoomEnabled(true);
                gesturesPlugin.setQuickZoomEnabled(true);
            }
        }
    }

    /**
     * Replaces the whole answer list with this single answer, so earlier answers are dropped, then
     * rebuilds the preview. The answer must use the comma-separated lat-lon format that setupData
     * parses. For example, "10.5-20.25,-1.5-30" yields two points, (10.5, 20.25) and (-1.5, 30).
     */
    public void updateQuestionAnswer(String answer) {
        //Update Question answer
        List<SurveyAnswer> surveyAnswerList = new ArrayList<>();
        SurveyAnswer surveyAnswer = new SurveyAnswer(answer);
        surveyAnswerList.add(surveyAnswer);
        mQuestion.setAnswerList(surveyAnswerList);

        Log.d("Devon_Debug", "MapboxUtil updateQuestionAnswer - questionId=" +
                (mQuestion != null ? mQuestion.getId() : -1) + " answer=" + answer);
        setupData();
    }

    // ---------------------
    // Annotations
    // ---------------------
    private static AnnotationPlugin getAnnotationPlugin(MapView mapView) {
        // Returns null when no annotation plugin is registered under this id.
        return (AnnotationPlugin) mapView.getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID");
    }

    /**
     * Each call creates a new point manager with a default config rather than returning an
     * existing one. It returns null if the plugin is absent or the created manager is of another
     * type.
     */
    public static PointAnnotationManager getPointAnnotationManager(MapView mapView) {
        AnnotationPlugin annotationPlugin = getAnnotationPlugin(mapView);
        if (annotationPlugin != null) {
            AnnotationConfig annotationConfig = new AnnotationConfig();
            AnnotationManager<?, ?, ?, ?, ?, ?, ?> manager = annotationPlugin.createAnnotationManager(AnnotationType.PointAnnotation, annotationConfig);
            if (manager instanceof PointAnnotationManager) {
                return (PointAnnotationManager) manager;
            }
        }
        return null;
    }

    /**
     * Same pattern for polygons: a new manager on every call, or null.
     */
    public static PolygonAnnotationManager getPolygonAnnotationManager(MapView mapView) {
        AnnotationPlugin annotationPlugin = getAnnotationPlugin(mapView);
        if (annotationPlugin != null) {
            AnnotationConfig annotationConfig = new AnnotationConfig();
            AnnotationManager<?, ?, ?, ?, ?, ?, ?> manager = annotationPlugin.createAnnotationManager(AnnotationType.PolygonAnnotation, annotationConfig);
            if (manager instanceof PolygonAnnotationManager) {
                return (PolygonAnnotationManager) manager;
            }
        }
        return null;
    }

    /**
     * Same pattern for polylines: a new manager on every call, or null.
     */
    public static PolylineAnnotationManager getLineAnnotationManager(MapView mapView) {
        AnnotationPlugin annotationPlugin = getAnnotationPlugin(mapView);
        if (annotationPlugin != null) {
            AnnotationConfig annotationConfig = new AnnotationConfig();
            AnnotationManager<?, ?, ?, ?, ?, ?, ?> manager = annotationPlugin.createAnnotationManager(AnnotationType.PolylineAnnotation, annotationConfig);
            if (manager instanceof PolylineAnnotationManager) {
                return (PolylineAnnotationManager) manager;
            }
        }
        return null;
    }

    /**
     * Same pattern for circles: a new manager on every call, or null.
     */
    public static CircleAnnotationManager getCircleAnnotationManager(MapView mapView) {
        AnnotationPlugin annotationPlugin = getAnnotationPlugin(mapView);
        if (annotationPlugin != null) {
            AnnotationConfig annotationConfig = new AnnotationConfig();
            AnnotationManager<?, ?, ?, ?, ?, ?, ?> manager = annotationPlugin.createAnnotationManager(AnnotationType.CircleAnnotation, annotationConfig);
            if (manager instanceof CircleAnnotationManager) {
                return (CircleAnnotationManager) manager;
            }
        }
        return null;
    }
}
