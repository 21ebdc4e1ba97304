/*
 * Shows one forest or peat area of a field survey: a map preview of its boundary and its photo
 * points, with a save button that writes both back into the current survey. onCreateView reads the
 * arguments, decodes the stored "lat-lng,lat-lng" answer into points, and regroups the answer's
 * images into groups of five in the application-wide forestPeatSurveyImagesList that the
 * photo-point adapter displays. Tapping the marking panel or the map opens
 * NewSelectLocationActivity, and the points plotted there come back through
 * RSPOApplication.plottedLocationList, which onResume draws once it holds more than two points.
 * The static checkIfCanProceed enables saving, saveForestPeatAreaDetails stores the area into the
 * matching expansion question, and onDetach clears the shared static state.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.FragmentUtil;
import com.braravia.rspohcv.helpers.util.MapTileLayerUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.viewmodels.model.SurveyLocation;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.NewSelectLocationActivity;
import com.braravia.rspohcv.views.activity.RSPOApplication;
import com.braravia.rspohcv.views.adapter.PhotoPointListViewAdapter;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager;
import com.mapbox.maps.plugin.gestures.GesturesUtils;
import com.mapbox.maps.plugin.gestures.OnMapClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Most state is static so the static checkIfCanProceed and saveForestPeatAreaDetails can reach it,
 * which means every instance of this fragment shares one set of values.
 */
public class ForestPeatDetailsFragment extends BaseFragment {

    private static final String TAG = "ForestPeatDetailsFragment";

    private String toolbarTitle;
    /**
     * position indexes this area inside answerList, and expansionPlotPosition indexes the survey
     * question whose expansion questions receive the saved answers.
     */
    private static int position, expansionPlotPosition;
    /**
     * Answers for all areas of this type, deserialized from the "details" argument; the entry at
     * position belongs to the area shown here.
     */
    private static List<SurveyAnswer> answerList;
    private boolean isNew, isDraft, isNewlyPlotted;
    /**
     * Static so the static save path knows whether to attach answers to the peat question or to
     * the forest question.
     */
    private static boolean isPeat;
    private View view;
    private RelativeLayout mapViewPanel;
    private LinearLayout locationMarkingPanel;

    private MapboxMap mapboxMap;
    private OnMapClickListener mapClickListener;

    private PolygonAnnotationManager polygonManager;

    // Which style are we currently using?
    private boolean isStreetMap = true;

    // Keep track of the map view, it is referenced by polygonAnnotationManager
    private MapView mapView;

    /**
     * True from onAttach until onDetach.
     */
    public static boolean isActive;

    /**
     * The hosting activity, set in onAttach and cleared in onDetach; static methods use it as a
     * BaseActivity for button and dialog helpers.
     */
    private static FragmentActivity context;

    private static MaterialRippleLayout materialRippleLayout;
    public static Button satelliteButton;
    private static Button saveButton;

    /**
     * Boundary points decoded from the stored answer, as opposed to freshly plotted points, which
     * live in RSPOApplication.plottedLocationList.
     */
    private static List<Point> locationList;

    /**
     * Shared by the back and save buttons, so a tap within 2000 ms of either one is ignored. For
     * example, a tap at 10,000 ms followed by a tap at 11,500 ms drops the second.
     */
    private static long lastClickTime = 0;

    /**
     * Opens the location selection screen. Status 0 with no locations starts a fresh plot and
     * sends no location extra. Any other status always sends the locations as JSON, with null
     * turned into an empty list.
     */
    private void launchLocationSelection(int status, List<SurveyLocation> surveyLocations) {

        Log.d(TAG, "onClick: Launching location marking activity");

        Intent intent = new Intent(context, NewSelectLocationActivity.class);

        intent.putExtra("EXTRA_STATUS", status);

        // A nonzero status always gets a location extra; status 0 gets one only when points were
        // passed in.
        if (status != 0 || (surveyLocations != null && !surveyLocations.isEmpty())) {

            if (surveyLocations == null) {
                surveyLocations = Collections.emptyList();
            }

            Gson gson = new Gson();
            String location = gson.toJson(surveyLocations);
            intent.putExtra("EXTRA_SURVEY_LOCATION", location);
        }

        // The selection screen is always asked to use its basic map.
        intent.putExtra("EXTRA_FORCE_BASIC_MAP", true);

        context.startActivity(intent);
        context.overridePendingTransition(R.anim.push_up, R.anim.normal);
    }

    /**
     * Turns map points into SurveyLocation objects for the JSON extra, skipping null points and
     * narrowing each coordinate from double to float. Null or empty input returns an empty list.
     */
    private List<SurveyLocation> convertPointsToSurveyLocations(List<Point> points) {
        if (points == null || points.isEmpty()) {
            return Collections.emptyList();
        }
        List<SurveyLocation> surveyLocations = new ArrayList<>(points.size());
        for (Point point : points) {
            if (point == null) {
                continue;
            }
            SurveyLocation s = new SurveyLocation();
            s.setLat((float) point.latitude());
            s.setLng((float) point.longitude());
            surveyLocations.add(s);
        }
        return surveyLocations;
    }

    /**
     * Rebuilds surveyImageList from every photo-point group and then sets the save button's state.
     * Save is enabled only when either plottedLocationList or locationList holds more than two
     * points and no group contains a null slot.
     */
    public static void checkIfCanProceed() {

        // The flat list is rebuilt before the context check, so it is refreshed even when no
        // activity is attached.
        RSPOApplication.getInstance().surveyImageList = new ArrayList<>();

        boolean imageValid = true;

        if (RSPOApplication.getInstance().forestPeatSurveyImagesList != null) {

            for (List<SurveyImage> imageList : RSPOApplication.getInstance().forestPeatSurveyImagesList) {

                if (imageList != null) {

                    for (SurveyImage i : imageList) {

                        // A null entry is an unfilled photo slot, such as the one added by the
                        // add-photo-point link. It marks the area invalid and stops reading that
                        // group only; later groups are still read.
                        if (i == null) {

                            imageValid = false;

                            break;
                        }

                        RSPOApplication.getInstance().surveyImageList.add(i);

                    }
                }
            }
        }

        // Without an activity there is no button to update, because onDetach clears context and
        // saveButton together.
        if (context == null) {
            return;
        }

        // A polygon needs at least three points, so freshly plotted points are checked first and
        // stored points are the fallback.
        if (RSPOApplication.getInstance().plottedLocationList == null ||
                RSPOApplication.getInstance().plottedLocationList.size() <= 2) {

            if (locationList == null || locationList.size() <= 2) {

                ((BaseActivity) context).disableButton(saveButton, materialRippleLayout);

                return;
            }
        }

        if (imageValid) {

            ((BaseActivity) context).enableButton(saveButton, v -> {

                // Debounces the save tap; see lastClickTime.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();


                // Saving runs before leaving so the survey holds the new answer by the time the
                // previous screen shows.
                saveForestPeatAreaDetails(isPeat);

                context.onBackPressed();
            }, materialRippleLayout);

        } else {

            ((BaseActivity) context).disableButton(saveButton, materialRippleLayout);
        }
    }

    /**
     * Encodes the boundary as comma-separated "lat-lng" pairs, preferring freshly plotted points
     * over stored ones. For example, points at latitude 1.5, longitude 103.2 and latitude -2.0,
     * longitude 110.0 give "1.5-103.2,-2.0-110.0". It writes that string and the flattened images
     * into the answer at position, then attaches answerList to the matching expansion question.
     */
    private static void saveForestPeatAreaDetails(boolean peat) {

        String mapLocation = "";

        if (RSPOApplication.getInstance().plottedLocationList != null) {

            for (int i = 0; i < RSPOApplication.getInstance().plottedLocationList.size(); i++) {

                Point point = RSPOApplication.getInstance().plottedLocationList.get(i);

                // Every pair except the last is followed by a comma, so the string neither starts
                // nor ends with a separator.
                String delimiter = (i != RSPOApplication.getInstance().plottedLocationList.size() - 1) ?
                        point.latitude() + "-" + point.longitude() + "," : point.latitude() + "-" + point.longitude();

                mapLocation += delimiter;
            }
        } else if (locationList != null) {

            for (int i = 0; i < locationList.size(); i++) {

                Point point = locationList.get(i);

                String delimiter = (i != locationList.size() - 1) ?
                        point.latitude() + "-" + point.longitude() + "," : point.latitude() + "-" + point.longitude();

                mapLocation += delimiter;
            }
        }

        // With no stored answers, a fresh list is created so there is an entry to write into.
        if (answerList == null) {

            answerList = new ArrayList<>();
            answerList.add(new SurveyAnswer());
        }

        // Pads with empty answers until index position exists. For example, position 2 with one
        // answer adds two more.
        while (answerList.size() <= position) {

            answerList.add(new SurveyAnswer());
        }

        if (answerList.get(position) != null) {
            answerList.get(position).setAnswer(mapLocation);
            answerList.get(position).setAnswerImage(RSPOApplication.getInstance().surveyImageList);
        }

        // A new list holding the same Question objects, so answers set on them here also reach the
        // survey; it replaces the original list at the end.
        List<Question> expansionQuestionList = new ArrayList<>();

        if (RSPOApplication.getInstance().currentFieldSurvey != null &&
                RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo() != null &&
                RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList() != null &&
                !RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().isEmpty() &&
                RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition) != null &&
                RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).getExpansionQuestionAnswerList() != null) {

            expansionQuestionList.addAll(RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).getExpansionQuestionAnswerList());

            for (Question question : expansionQuestionList) {

                // The first dropdown answer tells which question belongs to peat areas and which
                // to forest areas. Only the question that matches the current area type receives
                // answerList.
                if (question.getDropdownAnswerList() != null &&
                        !question.getDropdownAnswerList().isEmpty() &&
                        (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA") ||
                                question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD FOREST AREA"))) {

                    if (question.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("ADD PEAT AREA")) {

                        if (peat) {
                            question.setAnswerList(answerList);
                        }

                    } else {

                        if (!peat) {
                            question.setAnswerList(answerList);
                        }
                    }
                }
            }
        }

        // Writes the question list back under the same expansion plot position that was read
        // above.
        RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getQuestionAndAnswerList().get(expansionPlotPosition).setExpansionQuestionAnswerList(expansionQuestionList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_forest_peat_item_details, container, false);

        // Set default Map style
        isStreetMap = true;

        mapView = view.findViewById(R.id.mapView);
        // Style loading is asynchronous, so mapboxMap is assigned and the map is wired in
        // setupMapReady only after the streets style has loaded. Until then mapboxMap may still be
        // null below.
        mapView.getMapboxMap().loadStyleUri("mapbox://styles/mapbox/streets-v12",
                style -> {
                    mapboxMap = mapView.getMapboxMap();
                    setupMapReady();
                });

        // Every argument is optional. A missing key keeps the previous value, which for the static
        // fields may come from an earlier instance.
        Bundle args = getArguments();
        if (args != null) {

            if (args.containsKey("expansion_plot_position")) {
                expansionPlotPosition = args.getInt("expansion_plot_position");
            }

            if (args.containsKey("position")) {
                position = args.getInt("position");
            }

            if (args.containsKey("title")) {
                toolbarTitle = args.getString("title");
            }

            if (args.containsKey("isNew")) {
                isNew = args.getBoolean("isNew");
            }

            if (args.containsKey("isDraft")) {
                isDraft = args.getBoolean("isDraft");
            }

            if (args.containsKey("isPeat")) {
                isPeat = args.getBoolean("isPeat");
            }

            if (args.containsKey("details")) {

                // "details" is a JSON array of SurveyAnswer. It is copied into an ArrayList
                // because saveForestPeatAreaDetails may append padding entries.
                SurveyAnswer[] surveyAnswerArray = new Gson().fromJson(args.getString("details"), SurveyAnswer[].class);

                answerList = new ArrayList<>(Arrays.asList(surveyAnswerArray));
            }
        }

        // Without a title, one is built from the area type and a one-based index, so position 0 is
        // shown as area 1.
        if (StringUtil.isNullOrEmpty(toolbarTitle)) {
            toolbarTitle = String.format(Locale.US, getString((isPeat) ? R.string.area_peat : R.string.area_forest), position + 1);
        }

        setupToolbar(context, view, toolbarTitle, R.mipmap.img_icon_leftchev, 0, v -> {

            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            context.onBackPressed();
        }, null);

        // Runs before the restore below because that code uses the panels, buttons and image list
        // created there.
        initializeComponents();

        if (answerList != null && !answerList.isEmpty()) {

            locationList = new ArrayList<>();

            if (answerList.size() > position && answerList.get(position) != null) {

                // "Yes" and "No" answers carry no coordinates and are not parsed as points.
                if (!StringUtil.isNullOrEmpty(answerList.get(position).getAnswer()) &&
                        !answerList.get(position).getAnswer().equalsIgnoreCase("Yes") &&
                        !answerList.get(position).getAnswer().equalsIgnoreCase("No")) {

                    String[] mapLocations = answerList.get(position).getAnswer().split(",");

                    for (String location : mapLocations) {

                        // Each point is stored as "lat-lng"; a leading '-' is the sign of a negative latitude
                        int dashPosition = (location.indexOf("-") == 0) ? location.indexOf("-", 1) : location.indexOf("-");
                        String latitude = location.substring(0, dashPosition);
                        String longitude = location.substring(dashPosition + 1);

                        // Point.fromLngLat takes longitude first, the reverse of the stored order.
                        locationList.add(Point.fromLngLat(Double.parseDouble(longitude), Double.parseDouble(latitude)));
                    }
                }

                if (answerList.get(position).getAnswerImage() != null) {

                    List<SurveyImage> surveyImages = new ArrayList<>();

                    List<SurveyImage> imageList = answerList.get(position).getAnswerImage();

                    // Removes the empty placeholder group that initializeComponents added, so only
                    // the stored groups remain.
                    RSPOApplication.getInstance().forestPeatSurveyImagesList.clear();

                    // Images are regrouped into photo points of five. With 10 images there are two
                    // groups of five. A count that is not a multiple of five gives groups of five
                    // and one last group holding the rest. With no images the loop does not run, so no
                    // groups remain after the clear above.
                    for (int i = 0; i < imageList.size(); i++) {

                        if ((imageList.size() % 5) == 0) {

                            surveyImages.add(imageList.get(i));

                            if (surveyImages.size() == 5) {

                                RSPOApplication.getInstance().forestPeatSurveyImagesList.add(surveyImages);

                                surveyImages = new ArrayList<>();
                            }

                        } else {

                            surveyImages.add(imageList.get(i));

                            if (surveyImages.size() == 5 || i == imageList.size() - 1) {

                                RSPOApplication.getInstance().forestPeatSurveyImagesList.add(surveyImages);

                                surveyImages = new ArrayList<>();
                            }
                        }
                    }

                    // The adapter holds this same list object, so notifying it is enough to show
                    // the regrouped photo points.
                    RSPOApplication.getInstance().photoPointListViewAdapter.notifyDataSetChanged();
                }
            }

        /* Map Section */
            if (locationList != null && !locationList.isEmpty()) {

                locationMarkingPanel.setVisibility(View.GONE);
                mapViewPanel.setVisibility(View.VISIBLE);

            } else {

                locationMarkingPanel.setVisibility(View.VISIBLE);
                mapViewPanel.setVisibility(View.GONE);
            }

        } else {

            locationMarkingPanel.setVisibility(View.VISIBLE);
            mapViewPanel.setVisibility(View.GONE);
        }

        // Saving is offered only for new or draft surveys, so the area is read-only otherwise.
        saveButton.setVisibility((isNew || isDraft) ? View.VISIBLE : View.GONE);

        // Draws the points here only if the style has already loaded. Otherwise setupMapReady
        // draws the same markers, zoom, polygon and layers when the style arrives.
        if (locationList != null && !locationList.isEmpty()) {
            if (mapboxMap != null) {
                mapboxMap.getStyle(style -> {
                    MapTileLayerUtil.addMarkers(context, locationList, mapboxMap, mapView);
                    MapTileLayerUtil.fixZoom(context, locationList, mapboxMap, mapView);
                    polygonManager = MapTileLayerUtil.drawPolygon(locationList, mapboxMap, mapView, polygonManager);
                    MapTileLayerUtil.addLayers(context, mapboxMap, locationList);
                    MapTileLayerUtil.disableGestureControl(mapView);
                    locationMarkingPanel.setVisibility(View.GONE);
                    mapViewPanel.setVisibility(View.VISIBLE);
                });
            }
        }

        // Sets the save button's initial state once the buttons exist and the stored points and
        // images are restored.
        checkIfCanProceed();

        return view;
    }

    /**
     * Looks up the views and wires their listeners. It also resets the shared photo-point list to
     * a single empty group and binds a new adapter to it.
     */
    private void initializeComponents() {

        materialRippleLayout = view.findViewById(R.id.materialRippleLayout);
        saveButton = view.findViewById(R.id.button_save);

        /* Map Section */
        mapViewPanel = view.findViewById(R.id.panel_map_view);

        ImageView imageView_mapLegend = view.findViewById(R.id.button_legend);
        imageView_mapLegend.setOnClickListener(v ->
                FragmentUtil.openNewFragment(context, new MapLegendFragment(), R.anim.push_up, R.anim.normal, R.id.panel_expansion_details, "MAP_LEGEND"));

        satelliteButton = view.findViewById(R.id.button_satellite);
        // Satellite tiles need the network, so offline the button is greyed out and disabled,
        // although setupMapReady still attaches its listener.
        if (!AppUtil.isNetworkConnected(context)) {
            satelliteButton.setEnabled(false);
            satelliteButton.setAlpha(0.5f);
        }

        TextView textView_locationMarkingInstruction = view.findViewById(R.id.textView_location_plotting_instruction);
        textView_locationMarkingInstruction.setText(String.format(Locale.US, getString(R.string.instruction_mark_location), getString((isPeat) ? R.string.instruction_mark_location_peat : R.string.instruction_mark_location_forest)));

        locationMarkingPanel = view.findViewById(R.id.panel_location_marking);

        // Starts a fresh plot. isNewlyPlotted makes onResume pick up the plotted points when this
        // screen returns.
        locationMarkingPanel.setOnClickListener(v -> {

            Log.d(TAG, "You have clicked the map for ForestPeatDetails");

            isNewlyPlotted = true;
            RSPOApplication.getInstance().isAreaDetails = true;

            launchLocationSelection(0, null);
        });

        TextView photoInstruction = view.findViewById(R.id.textView_instruction_take_photo);
        photoInstruction.setText(getString(R.string.instruction_take_photo));

        ImageView tooltip = view.findViewById(R.id.imageView_tooltip);
        tooltip.setOnClickListener(v -> {

            // Picks the guidance PDF for the cached language; for any other code filename stays
            // null and is passed as is.
            String languageCode = CacheManagerUtil.getInstance().getLanguageCode(context);
            String filename = null;

            if (languageCode.equalsIgnoreCase("en")) {
                filename = "Q10a_guidance.pdf";
            } else if (languageCode.equalsIgnoreCase("es")) {
                filename = "Q10a_guidance ES.pdf";
            } else if (languageCode.equalsIgnoreCase("in")) {
                filename = "Q10a_guidance_IDN_10062017.pdf";
            } else if (languageCode.equalsIgnoreCase("th")) {
                filename = "Q10a_guidance_TH.pdf";
            } else if (languageCode.equalsIgnoreCase("fr")) {
                filename = "Q10a_guidance_FR.pdf";
            }

            ((BaseActivity) context).startPdfDocumentViewerActivity(filename, true);
        });

        // The application object owns this list so the adapter and the static checkIfCanProceed
        // see the same groups; one empty group gives a new area one photo point to fill.
        RSPOApplication.getInstance().forestPeatSurveyImagesList = new ArrayList<>();
        RSPOApplication.getInstance().forestPeatSurveyImagesList.add(new ArrayList<>());

        ExpandableHeightListView listView_photoPoint = view.findViewById(R.id.listView_photo_point);
        listView_photoPoint.setExpanded(true);

        // The adapter gets the shared list itself, so any later change followed by
        // notifyDataSetChanged is shown.
        RSPOApplication.getInstance().photoPointListViewAdapter = new PhotoPointListViewAdapter(context, RSPOApplication.getInstance().forestPeatSurveyImagesList, isNew, isDraft, isPeat);
        listView_photoPoint.setAdapter(RSPOApplication.getInstance().photoPointListViewAdapter);
        RSPOApplication.getInstance().photoPointListViewAdapter.notifyDataSetChanged();

        TextView textView_addPhotoPoint = view.findViewById(R.id.textView_add_photo_point);
        if (isNew || isDraft) {

            textView_addPhotoPoint.setVisibility(View.VISIBLE);

            // Each new photo point starts with a single null slot, which checkIfCanProceed treats
            // as unfilled.
            textView_addPhotoPoint.setOnClickListener(v -> {

                RSPOApplication.getInstance().forestPeatSurveyImagesList.add(new ArrayList<>());

                RSPOApplication.getInstance().forestPeatSurveyImagesList.get(RSPOApplication.getInstance().forestPeatSurveyImagesList.size() - 1).add(null);

                RSPOApplication.getInstance().photoPointListViewAdapter.notifyDataSetChanged();
            });

        } else {

            textView_addPhotoPoint.setVisibility(View.GONE);
        }
    }

    /**
     * Runs once the first style has loaded. It attaches the style toggle, draws any stored
     * boundary and installs the map click listener.
     */
    private void setupMapReady() {

        // Toggles between street and satellite styles. isStreetMap changes only in the load
        // callback, so the flag follows the style that actually loaded. The preview layers are
        // re-added after each load because a newly loaded style does not keep them.
        satelliteButton.setOnClickListener(v -> {
            if (isStreetMap) {
                mapboxMap.loadStyleUri("mapbox://styles/mapbox/satellite-streets-v12", style -> {
                    isStreetMap = false;
                    satelliteButton.setBackgroundResource(R.drawable.green_rounded_corner_solid_button);
                    MapTileLayerUtil.addMapLayersToMapPreview(context, mapboxMap);
                });
            } else {
                mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", style -> {
                    isStreetMap = true;
                    satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);
                    MapTileLayerUtil.addMapLayersToMapPreview(context, mapboxMap);
                });
            }
        });

        if (locationList != null && !locationList.isEmpty()) {
            mapboxMap.getStyle(style -> {
                MapTileLayerUtil.addMarkers(context, locationList, mapboxMap, mapView);
                MapTileLayerUtil.fixZoom(context, locationList, mapboxMap, mapView);
                polygonManager = MapTileLayerUtil.drawPolygon(locationList, mapboxMap, mapView, polygonManager);
                MapTileLayerUtil.addLayers(context, mapboxMap, locationList);
                MapTileLayerUtil.disableGestureControl(mapView);
            });
        }

        // In a new or draft survey a map tap asks whether to replot from scratch (status 0) or
        // only view the current boundary (status 1); in read-only mode it goes straight to
        // viewing.
        mapClickListener = point -> {
            if (isNew || isDraft) {
                ((BaseActivity) context).promptButtonsDialog(context.getString(R.string.dialog_title_replot_location),
                        context.getString(R.string.dialog_desc_replot_location),
                        context.getString(R.string.yes),
                        context.getString(R.string.view_only), v -> {
                    isNewlyPlotted = true;
                    RSPOApplication.getInstance().isAreaDetails = true;
                    launchLocationSelection(0, null);
                    ((BaseActivity) context).dismissDialog();
                }, v -> {
                    // Viewing does not count as a new plot, so onResume will not redraw.
                    // plottedLocationList is seeded with the stored points only when it is empty,
                    // so freshly plotted points are not overwritten.
                    isNewlyPlotted = false;
                    if (RSPOApplication.getInstance().plottedLocationList == null
                            || RSPOApplication.getInstance().plottedLocationList.isEmpty()) {
                        RSPOApplication.getInstance().plottedLocationList = locationList;
                    }
                    launchLocationSelection(1, convertPointsToSurveyLocations(locationList));
                    ((BaseActivity) context).dismissDialog();
                });
            } else {
                isNewlyPlotted = false;
                if (RSPOApplication.getInstance().plottedLocationList == null
                        || RSPOApplication.getInstance().plottedLocationList.isEmpty()) {
                    RSPOApplication.getInstance().plottedLocationList = locationList;
                }
                launchLocationSelection(1, convertPointsToSurveyLocations(locationList));
                ((BaseActivity) context).dismissDialog();
            }
            // Returning true consumes the tap so other map click listeners do not handle it.
            return true;
        };

        // Registered on the same MapboxMap that onResume and onDetach remove listeners from.
        GesturesUtils.addOnMapClickListener(mapView.getMapboxMap(), mapClickListener);
    }

    /**
     * Redraws only after a plot was started here and the map is ready; isNewlyPlotted is cleared
     * at once so later resumes do not redraw again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isNewlyPlotted && mapboxMap != null) {

            isNewlyPlotted = false;

            // Re-attaches the same street and satellite toggle as setupMapReady.
            satelliteButton.setOnClickListener(v -> {
                if (isStreetMap) {
                    mapboxMap.loadStyleUri("mapbox://styles/mapbox/satellite-streets-v12", style -> {
                        isStreetMap = false;
                        satelliteButton.setBackgroundResource(R.drawable.green_rounded_corner_solid_button);
                        MapTileLayerUtil.addMapLayersToMapPreview(context, mapboxMap);
                    });
                } else {
                    mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", style -> {
                        isStreetMap = true;
                        satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);
                        MapTileLayerUtil.addMapLayersToMapPreview(context, mapboxMap);
                    });
                }
            });

            // Fewer than three plotted points cannot form a polygon, so the marking panel is shown
            // again instead.
            if (RSPOApplication.getInstance().plottedLocationList != null &&
                    RSPOApplication.getInstance().plottedLocationList.size() > 2) {

                mapViewPanel.setVisibility(View.VISIBLE);
                locationMarkingPanel.setVisibility(View.GONE);

                mapboxMap.getStyle(style -> {
                    MapTileLayerUtil.addLayers(context, mapboxMap, RSPOApplication.getInstance().plottedLocationList);
                    MapTileLayerUtil.addMarkers(context, RSPOApplication.getInstance().plottedLocationList, mapboxMap, mapView);
                    polygonManager = MapTileLayerUtil.drawPolygon(RSPOApplication.getInstance().plottedLocationList, mapboxMap, mapView, polygonManager);
                    MapTileLayerUtil.fixZoom(context, RSPOApplication.getInstance().plottedLocationList, mapboxMap, mapView);
                    MapTileLayerUtil.disableGestureControl(mapView);

                });

                // Plotted points can make saving possible, so the button state is recomputed.
                checkIfCanProceed();

                // The old listener is removed first, so one tap does not trigger both the old and
                // the new listener.
                if (mapClickListener != null) {
                    GesturesUtils.removeOnMapClickListener(mapView.getMapboxMap(), mapClickListener);
                }

                mapClickListener = point -> {
                    if (isNew || isDraft) {
                        ((BaseActivity) context).promptButtonsDialog(context.getString(R.string.dialog_title_replot_location),
                                context.getString(R.string.dialog_desc_replot_location),
                                context.getString(R.string.yes),
                                context.getString(R.string.view_only), v -> {
                            isNewlyPlotted = true;
                            RSPOApplication.getInstance().isAreaDetails = true;
                            // Replotting discards the current plotted points, so checkIfCanProceed
                            // and the save path fall back to the stored ones until new points
                            // arrive.
                            RSPOApplication.getInstance().plottedLocationList = null;
                            launchLocationSelection(0, null);
                            ((BaseActivity) context).dismissDialog();
                        }, v -> {
                            launchLocationSelection(1, convertPointsToSurveyLocations(RSPOApplication.getInstance().plottedLocationList));
                            ((BaseActivity) context).dismissDialog();
                        });
                    } else {
                        launchLocationSelection(1, convertPointsToSurveyLocations(RSPOApplication.getInstance().plottedLocationList));
                        ((BaseActivity) context).dismissDialog();
                    }
                    return true;
                };

                GesturesUtils.addOnMapClickListener(mapView.getMapboxMap(), mapClickListener);

            } else {

                mapViewPanel.setVisibility(View.GONE);
                locationMarkingPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the shared context before anything can call checkIfCanProceed, which returns early
     * while it is null.
     */
    @Override
    public void onAttach(Activity activity) {
        isActive = true;
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    /**
     * Removes the map listener and clears the shared static and application-wide state, so the
     * next area opened starts without this area's points, answers or views.
     */
    @Override
    public void onDetach() {

        isActive = false;

        super.onDetach();

        if (mapView != null && mapClickListener != null) {
            GesturesUtils.removeOnMapClickListener(mapView.getMapboxMap(), mapClickListener);
        }

        RSPOApplication.getInstance().plottedLocationList = null;
        RSPOApplication.getInstance().surveyImageList = null;
        locationList = null;
        answerList = null;
        context = null;
        materialRippleLayout = null;
        satelliteButton = null;
        saveButton = null;
    }

}
