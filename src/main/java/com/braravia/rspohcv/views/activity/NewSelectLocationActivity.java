/*
 * Lets a user mark survey locations on a Mapbox map and returns them to the calling screen. Pins
 * are placed at the device's latest fix, either by tapping or every 50 s while tracking, and can
 * be moved or deleted through a marker popup. Finishing needs three or more pins; the pins are
 * closed into a polygon, and the save returns its coordinates and area. A photo-point mode shows
 * one pin from image coordinates and returns its possibly moved position instead. Startup runs
 * onCreate, then the style load, then onBaseStyleReady, which wires the buttons, camera tracking
 * and status handling. Location comes from LocationListeningCallback and the map's location puck.
 * For one survey identifier, HCV layers are loaded as the camera settles, and the finished polygon
 * is checked against local GeoJSON on a background thread.
 */
package com.braravia.rspohcv.views.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.displayutil.MapboxUtil;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.FragmentUtil;
import com.braravia.rspohcv.helpers.util.LocationPuckHelper;
import com.braravia.rspohcv.helpers.util.MapTileLayerUtil;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.SphericalUtil;
import com.braravia.rspohcv.viewmodels.model.Map;
import com.braravia.rspohcv.viewmodels.model.SurveyLocation;
import com.braravia.rspohcv.viewmodels.service.LocationListeningCallback;
import com.braravia.rspohcv.viewmodels.service.NetworkReceiver;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.fragment.MapLegendFragment;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.mapbox.common.MapboxOptions;
import com.mapbox.common.TileRegion;
import com.mapbox.common.TileStore;
import com.mapbox.common.location.DeviceLocationProvider;
import com.mapbox.common.location.LocationObserver;
import com.mapbox.geojson.Point;
import com.mapbox.maps.AnnotatedFeature;
import com.mapbox.maps.CameraBoundsOptions;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.Style;
import com.mapbox.maps.ViewAnnotationAnchor;
import com.mapbox.maps.ViewAnnotationAnchorConfig;
import com.mapbox.maps.ViewAnnotationOptions;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions;
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager;
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.gestures.GesturesUtils;
import com.mapbox.maps.plugin.gestures.OnMapClickListener;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin;
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener;
import com.mapbox.maps.viewannotation.ViewAnnotationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NewSelectLocationActivity extends BaseActivity implements NetworkReceiver.InternetChange {

    private static final String TAG = "NewSelectLocationActivity";

    /**
     * Image id that addMarkerToStyle registers in the current style and that every pin annotation
     * refers to; both places must use the same id.
     */
    private static final String ID_ICON_MARKER = "custom_marker_pin";

    /**
     * Intent keys read in onCreate and handleStatusAfterMapReady. Both newActivity factories set
     * EXTRA_FORCE_BASIC_MAP to true, so intents built through them load the basic streets style
     * rather than MapboxUtil's standard style.
     */
    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    public static final String EXTRA_IMAGE_LAT = "EXTRA_IMAGE_LAT";
    public static final String EXTRA_IMAGE_LNG = "EXTRA_IMAGE_LNG";
    public static final String EXTRA_SURVEY_LOCATION = "EXTRA_SURVEY_LOCATION";
    public static final String EXTRA_QUESTION_POSITION = "EXTRA_QUESTION_POSITION";
    public static final String EXTRA_IS_PHOTO_POINT = "EXTRA_IS_PHOTO_POINT";
    public static final String EXTRA_FORCE_BASIC_MAP = "EXTRA_FORCE_BASIC_MAP";

    /**
     * STATUS_NEW starts location tracking once the map is ready. STATUS_EDIT shows the saved
     * points but blocks adding new pins. STATUS_VIEW hides every control and marks the selection
     * finished.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_VIEW = 1;
    public static final int STATUS_EDIT = 2;

    private String toolbarTitle;
    private int currentStatus;
    private int mQuestionOfPosition;

    /**
     * Fraction of the visible south-edge distance that updateScaleBar turns into the scale label.
     */
    private float labelWidth = 0.33f;
    private NewSelectLocationActivity.ScaleUnit scaleUnit = NewSelectLocationActivity.ScaleUnit.KM;

    /**
     * Ordered pins that make up the polygon; replacePin keeps indices, so an edited vertex keeps
     * its place in the outline. Saved as JSON in onSaveInstanceState and replaced wholesale on
     * restore.
     */
    private List<Point> plottedLocationList = new ArrayList<>();
    /**
     * Set when the polygon is closed, or at once in view mode. It makes onBaseStyleReady redraw
     * the polygon and lock the controls, and it is cleared again when a pin is deleted or an edit
     * starts.
     */
    private boolean isFinished;
    /**
     * Gates re-enabling the place-pin and tracking buttons. It is false in edit mode and after
     * finishing, and it is only reset to true when queuing the finish computation fails.
     */
    private boolean isAllowedAddPin = true;
    private boolean isPhotoPoint = false;

    /**
     * The single location in photo-point mode. It is built from the image extras when the map is
     * first ready, moved by the edit flow, and serialised by the photo save button.
     */
    private Point photoPointLatLng;

    /**
     * When true, setupMapView loads the basic streets style, and onMapStyleReady and
     * applyStyleAfterToggle skip the HCV layers and the offline-region jump.
     */
    private boolean forceBasicMapStyle = false;

    /**
     * Result of computeHcvProbability. It is reset to empty when finish is tapped and handed to
     * SingletonUtil when the polygon is saved.
     */
    private String hcv_prob;

    /**
     * Current base style. The satellite toggle loads the opposite style and flips this flag only
     * in the load callback, so the flag changes only once that callback runs.
     */
    private boolean isStreetMap = true;


    // counter for single click
    private long lastClickTime = 0;

    /**
     * Camera centres compared by the idle timer. currentCenter follows every camera change and
     * location update, and previousCenter catches up whenever the timer sees movement.
     */
    private Point currentCenter;
    private Point previousCenter;
    /**
     * Latest device position from the observer, a one-shot fetch or the puck. It stays null until
     * the first fix, and until then pin placement and auto-tracking do nothing.
     */
    private Point currentLocation;

    /**
     * 1.5 s idle timer, restarted on each camera change; see buildCameraIdleTimer.
     */
    private CountDownTimer countDownTimer;


    private MapboxMap mapboxMap;
    private MapView mapView;
    private ViewAnnotationManager viewAnnotationManager; // required to show marker info popUp
    private PointAnnotationManager pointAnnotationManager; // required for markers
    private PolygonAnnotationManager polygonAnnotationManager; // required for polygon
    /**
     * Kept in a field so that onStart can re-add the same instance and onStop and onDestroy can
     * remove it.
     */
    private OnCameraChangeListener cameraChangeListener;
    /**
     * Puck listener that only serves to catch the first fix. It is set to null on resume, stop and
     * destroy, and once handleInitialLocationFix has run.
     */
    private OnIndicatorPositionChangedListener initialPositionChangedListener;
    /**
     * Created once, lazily, in enableLocation. The same instance is removed and re-added on each
     * call, and removed again on stop and destroy.
     */
    private LocationObserver deviceLocationObserver;

    /**
     * updateScaleBar divides the measured distance in metres by ratio. FT is 1, MI is 5280 and KM
     * is 1000.
     */
    enum ScaleUnit {
        FT(1.0f),
        MI(5280.0f),
        KM(1000.0f);

        final float ratio;

        ScaleUnit(float ratio) {
            this.ratio = ratio;
        }
    }

    private MaterialRippleLayout materialRippleLayout;
    private TextView instructionTextView;
    private LinearLayout mapControlPanel;
    private LinearLayout mapButtonsPanel;

    private Button satelliteButton;
    private ImageView legendButton;
    private ImageView locateButton;
    private TextView placePinTextView;
    private TextView startStopTrackingTextView;
    private TextView finishTextView;
    private Button saveButton;
    /**
     * Single background thread that runs computeHcvProbability, so GeoJSON parsing happens off the
     * UI thread. onDestroy stops it with shutdownNow, which interrupts a running task.
     */
    private final ExecutorService finishComputationExecutor = Executors.newSingleThreadExecutor();


    /**
     * Wrapper around the device location provider. It is created at the end of onCreate, and again
     * by enableLocation or centerOnLastKnownLocation if they find it still null.
     */
    private LocationListeningCallback callback;

    /**
     * Non-null only while a 10 s connectivity check is pending; stopLocationHandler cancels the
     * check and sets this back to null.
     */
    private Handler locationConnectivityHandler = null;

    /**
     * Non-null only while an automatic pin is scheduled; stopAutoTrackingHandler cancels it and
     * sets this back to null.
     */
    private Handler autoTrackingHandler = null;

    /**
     * True between the start-tracking and stop-tracking taps. onStop cancels the schedule, so
     * onStart restarts it while this is set.
     */
    private boolean isAutoTracking = false;

    /**
     * Runs 10 s after enableLocation unless a fix cancels it first. It asks for permission again,
     * retrying enableLocation once granted, or prompts to turn on location services. It does not
     * reschedule itself.
     */
    private final Runnable locationConnectivityRunner = new Runnable() {
        @Override
        public void run() {
            if (!hasAnyLocationPermission()) {
                requestLocationPermission(() -> enableLocation());
                return;
            }
            if (!AppUtil.isLocationEnabled(NewSelectLocationActivity.this)) {
                promptEnableLocationServices();
            }
        }
    };

    /**
     * Drops a pin at the current fix every 50 s while tracking. If tracking is off, no fix exists
     * yet, or the handler was cleared, the chain ends until tracking restarts or onStart runs.
     * placePin ignores a point already in the list, so a device that has not moved adds no
     * duplicate.
     */
    private final Runnable autoTrackingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAutoTracking || currentLocation == null) {
                return;
            }
            placePin(currentLocation);
            if (autoTrackingHandler != null) {
                autoTrackingHandler.postDelayed(this, 50_000);
            }
        }
    };

    /**
     * Dialog whose positive action opens the system location settings. Coming back from the
     * settings screen passes through onResume, which calls enableLocation again.
     */
    private void promptEnableLocationServices() {
        promptDialog(
                getString(R.string.dialog_title_gps_required),
                getString(R.string.dialog_desc_gps_required),
                null,
                null,
                v -> {
                    dismissDialog();
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                },
                null
        );
    }

    /**
     * Intent for polygon selection. The saved locations travel as a JSON string, and only view and
     * edit modes parse them back, in handleStatusAfterMapReady.
     */
    public static Intent newActivity(Context context, int questionPosition, int status, List<SurveyLocation> surveyLocations) {
        Intent intent = new Intent(context, NewSelectLocationActivity.class);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_SURVEY_LOCATION, new Gson().toJson(surveyLocations));
        intent.putExtra(EXTRA_QUESTION_POSITION, questionPosition);
        intent.putExtra(EXTRA_IS_PHOTO_POINT, false);
        intent.putExtra(EXTRA_FORCE_BASIC_MAP, true);
        return intent;
    }

    /**
     * Intent for photo-point mode. The coordinates are stored as float extras and read back with
     * getFloatExtra, which gives 0.0 when an extra is missing.
     */
    public static Intent newActivity(Context context, int status, float imageLat, float imageLng) {
        Intent intent = new Intent(context, NewSelectLocationActivity.class);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_IMAGE_LAT, imageLat);
        intent.putExtra(EXTRA_IMAGE_LNG, imageLng);
        intent.putExtra(EXTRA_IS_PHOTO_POINT, true);
        intent.putExtra(EXTRA_FORCE_BASIC_MAP, true);
        return intent;
    }

    /**
     * Re-attaches what onStop removed. On the first start cameraChangeListener is still null,
     * because it is only created after the style loads, so nothing is registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        NetworkReceiver.setListener(this);
        if (mapboxMap != null && cameraChangeListener != null) {
            mapboxMap.addOnCameraChangeListener(cameraChangeListener);
        }
        if (isAutoTracking) {
            startAutoTrackingHandler();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume restarts the wait for a first fix; handleInitialLocationFix recentres the
        // camera only while this flag is true.
        awaitingInitialFix = true;
        initialPositionChangedListener = null;

        // Failures while restarting location are swallowed so resume cannot crash; the locate
        // button and the style-ready path start location again later.
        try {
            enableLocation();
            centerOnLastKnownLocation(mapboxMap);
        } catch (Throwable ignored) {
        }

    }

    /**
     * Tears down everything that could call back into the activity while it is hidden. Each step
     * has its own try, so one failure does not skip the rest; onStart and onResume rebuild what is
     * needed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // remove handlers and listeners
        stopLocationHandler();
        stopAutoTrackingHandler();

        try {
            if (callback != null) {
                callback.stopLocationUpdates();
            }
        } catch (Throwable ignored) {
        }

        try {
            if (callback != null && callback.getDeviceLocationProvider() != null && deviceLocationObserver != null) {
                callback.getDeviceLocationProvider().removeLocationObserver(deviceLocationObserver);
            }
        } catch (Throwable ignored) {
        }

        try {
            LocationComponentPlugin locationComponent = mapView != null
                    ? (LocationComponentPlugin) mapView.getPlugin("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID")
                    : null;
            if (locationComponent != null && initialPositionChangedListener != null) {
                locationComponent.removeOnIndicatorPositionChangedListener(initialPositionChangedListener);
            }
        } catch (Throwable ignored) {
        }
        // Cleared even when removal failed, so the next fix handling starts from a fresh listener.
        initialPositionChangedListener = null;

        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        } catch (Throwable ignored) {
        }

        try {
            if (mapboxMap != null && cameraChangeListener != null) {
                mapboxMap.removeOnCameraChangeListener(cameraChangeListener);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Repeats onStop's teardown. It also clears the pins, the polygon and any popup, resets the
     * application's isAreaDetails flag, and interrupts any running finish computation.
     */
    @Override
    protected void onDestroy() {
        NetworkReceiver.removeListener(this);
        super.onDestroy();

        RSPOApplication.getInstance().isAreaDetails = false;

        try {
            if (callback != null) {
                callback.stopLocationUpdates();
            }
        } catch (Throwable ignored) {
        }

        try {
            if (callback != null && callback.getDeviceLocationProvider() != null && deviceLocationObserver != null) {
                callback.getDeviceLocationProvider().removeLocationObserver(deviceLocationObserver);
            }
        } catch (Throwable ignored) {
        }

        try {
            LocationComponentPlugin locationComponent = mapView != null
                    ? (LocationComponentPlugin) mapView.getPlugin("MAPBOX_LOCATION_COMPONENT_PLUGIN_ID")
                    : null;
            if (locationComponent != null && initialPositionChangedListener != null) {
                locationComponent.removeOnIndicatorPositionChangedListener(initialPositionChangedListener);
            }
        } catch (Throwable ignored) {
        }
        initialPositionChangedListener = null;

        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        } catch (Throwable ignored) {
        }

        try {
            if (mapboxMap != null && cameraChangeListener != null) {
                mapboxMap.removeOnCameraChangeListener(cameraChangeListener);
            }
        } catch (Throwable ignored) {
        }

        try {
            if (pointAnnotationManager != null) pointAnnotationManager.deleteAll();
        } catch (Throwable ignored) {
        }
        try {
            if (polygonAnnotationManager != null) polygonAnnotationManager.deleteAll();
        } catch (Throwable ignored) {
        }
        try {
            if (viewAnnotationManager != null) viewAnnotationManager.removeAllViewAnnotations();
        } catch (Throwable ignored) {
        }

        try {
            finishComputationExecutor.shutdownNow();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only the pins, the finished flag and the question position survive recreation. Status,
     * photo-point mode and map style come back from the intent in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = new Gson();
        String json = gson.toJson(plottedLocationList);
        outState.putString("plottedLocationList", json);
        outState.putBoolean("isFinished", isFinished);
        outState.putInt("mQuestionOfPosition", mQuestionOfPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        Gson gson = new Gson();
        String json = inState.getString("plottedLocationList");
        Point[] list = gson.fromJson(json, Point[].class);
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and placePin,
        // removePin and replacePin all change the list's size or contents.
        plottedLocationList = new ArrayList<>(Arrays.asList(list));
        isFinished = inState.getBoolean("isFinished");
        mQuestionOfPosition = inState.getInt("mQuestionOfPosition");
    }

    /**
     * Back first closes the legend fragment if it is showing. Otherwise the activity finishes
     * without setting a result, so the caller gets the default cancelled result.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MAP_LEGEND");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.normal, R.anim.pull_down)
                    .remove(fragment)
                    .commit();
        } else {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.normal, R.anim.pull_down);
        }
    }

    /**
     * Only the satellite toggle reacts to connectivity; it is disabled and drawn at half opacity
     * while offline.
     */
    @Override
    public void networkChange(boolean connected) {
        updateSatelliteButtonState(connected);
    }


    /**
     * Permission and location-service prompts are raised before the layout is set. The map is
     * built inside initializeComponents, so the status switch below only adjusts the panels, and
     * the status effects on the map run later in handleStatusAfterMapReady.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!hasAnyLocationPermission()) {
            requestLocationPermission(this::enableLocation);
        } else if (!AppUtil.isLocationEnabled(this)) {
            promptEnableLocationServices();
        }
        setContentView(R.layout.activity_select_location);

        // Missing extras fall back to a new polygon selection (not a photo point) for question 0,
        // on the standard style.
        currentStatus = getIntent().getIntExtra(EXTRA_STATUS, STATUS_NEW);
        isPhotoPoint = getIntent().getBooleanExtra(EXTRA_IS_PHOTO_POINT, false);
        mQuestionOfPosition = getIntent().getIntExtra(EXTRA_QUESTION_POSITION, 0);
        forceBasicMapStyle = getIntent().getBooleanExtra(EXTRA_FORCE_BASIC_MAP, false);

        // Set before initializeComponents asks the map to load a style.
        MapboxOptions.setAccessToken(getString(R.string.access_token));

        initializeComponents();

        // Any other status value leaves toolbarTitle null and the panels as the layout declares
        // them.
        switch (currentStatus) {
            //Status New or Edit Page
            case STATUS_NEW:
            case STATUS_EDIT:
                toolbarTitle = getString(R.string.toolbar_title_select_location);
                instructionTextView.setVisibility(View.VISIBLE);
                mapButtonsPanel.setVisibility(View.VISIBLE);
                // Photo-point mode hides the pin, tracking and finish panel, because its single
                // pin comes from the image coordinates.
                mapControlPanel.setVisibility(isPhotoPoint? View.GONE : View.VISIBLE);
                instructionTextView.setText(getString(isPhotoPoint? R.string.step1_field_expansion_location_photo_point : R.string.step1_field_expansion_location_desc));

                if (currentStatus == STATUS_EDIT) {
                    // Edit mode can move or delete existing pins through the popup but cannot add
                    // new ones.
                    isAllowedAddPin = false;
                }
                break;
            //Status View Page
            case STATUS_VIEW:
                toolbarTitle = getString(R.string.toolbar_title_selected_location);
                instructionTextView.setVisibility(View.GONE);
                mapButtonsPanel.setVisibility(View.GONE);
                mapControlPanel.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                // Counting as finished makes onBaseStyleReady lock the controls and stops
                // enableLocationComponent from enabling the pin buttons.
                isFinished = true;
                break;
        }

        setupToolbar(toolbarTitle, R.mipmap.img_icon_downchev, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.normal, R.anim.pull_down);
            }
        }, null);

        // Created after the switch; if the permission callback above runs enableLocation first,
        // that method creates its own instance when this field is still null.
        callback = new LocationListeningCallback(this);

    }

    // region [INITIALIZATION]

    private void addMarkerToStyle(Style style) {
        // Registers the orange pin image under ID_ICON_MARKER in the given style. Callers invoke
        // it before each batch of annotations, so pins still have their image after the style
        // changes. Drawables that are not bitmaps are drawn into a new bitmap at their intrinsic
        // size, at least 1×1 px.
        Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.img_icon_mappin_orange);
        if (drawable == null) return;

        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        style.addImage(ID_ICON_MARKER, bitmap, false);
    }

    /**
     * Views must be found before the buttons are wired; setupMapView runs last because its style
     * callbacks use the views and listeners set up before it.
     */
    private void initializeComponents() {
        initViews();
        configureInitialButtonState();
        setupPlacePinButton();
        setupTrackingButton();
        setupFinishButton();
        setupMapView();
    }

    private void initViews() {
        materialRippleLayout = findViewById(R.id.materialRippleLayout);
        instructionTextView = findViewById(R.id.textView_instruction);

        mapControlPanel = findViewById(R.id.panel_map_control);
        mapButtonsPanel = findViewById(R.id.panel_map_buttons);

        mapView = findViewById(R.id.mapView);
        viewAnnotationManager = mapView.getViewAnnotationManager();

        satelliteButton = findViewById(R.id.button_satellite);
        legendButton = findViewById(R.id.button_legend);
        locateButton = findViewById(R.id.button_locate);
        placePinTextView = findViewById(R.id.textView_place_pin);
        startStopTrackingTextView = findViewById(R.id.textView_start_stop_tracking);
        finishTextView = findViewById(R.id.textView_finish);
        saveButton = findViewById(R.id.button_save);
    }

    private void configureInitialButtonState() {
        // Place-pin and tracking start disabled; enableLocationComponent turns them on once a
        // style is ready, permission exists and adding pins is allowed.
        updateSatelliteButtonState(AppUtil.isNetworkConnected(this));
        setEnabledAlpha(placePinTextView, false);
        setEnabledAlpha(startStopTrackingTextView, false);
    }

    private void updateSatelliteButtonState(boolean enabled) {
        if (satelliteButton == null) return;
        satelliteButton.setEnabled(enabled);
        satelliteButton.setAlpha(enabled ? 1f : 0.5f);
    }

    private void setupPlacePinButton() {
        // Uses the latest device fix, not the map centre; a tap before the first fix only shows a
        // toast.
        placePinTextView.setOnClickListener(v -> {
            if (currentLocation != null) {
                placePin(currentLocation);
            } else {
                android.widget.Toast.makeText(this, "Waiting for location services to initialize. Please try again shortly.", android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupTrackingButton() {
        startStopTrackingTextView.setOnClickListener(v -> toggleTrackingButton());
    }

    private void setupFinishButton() {
        finishTextView.setOnClickListener(v -> handleFinishTapped());
    }

    /**
     * Both branches end in onBaseStyleReady once a style has loaded. The literal true sits where
     * the satellite toggle passes targetStreet, so the map opens on the street style.
     */
    private void setupMapView() {
        if (mapView == null) {
            Log.w(TAG, "setupMapView: mapView is null, cannot initialise Mapbox.");
            return;
        }

        mapboxMap = mapView.getMapboxMap();

        if (forceBasicMapStyle) {
            loadBasicMapboxStyleForDiagnostics();
            return;
        }

        MapboxUtil.loadStandardStyle(
                this,
                mapView,
                mapboxMap,
                satelliteButton,
                true,
                shouldIncludeHcvLayers(),
                this::onBaseStyleReady
        );
    }

    /**
     * Loads the basic streets style and gives the satellite button the same background as in
     * street mode. It sets a fixed start camera at zoom 16, then continues through
     * onBaseStyleReady like the standard path.
     */
    private void loadBasicMapboxStyleForDiagnostics() {
        if (mapView == null) return;

        if (mapboxMap == null) {
            mapboxMap = mapView.getMapboxMap();
        }

        Log.d(TAG, "Loading basic Mapbox Streets style (diagnostic mode)");
        mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", style -> {
            isStreetMap = true;
            if (satelliteButton != null) {
                satelliteButton.setBackgroundResource(R.drawable.red_rounded_corner_solid_button);
            }

            try {
                MapboxUtil.initCompass(mapView);
            } catch (Throwable ignored) {
            }

            try {
                mapboxMap.setCamera(new CameraOptions.Builder()
                        .center(Point.fromLngLat(101.6869, 3.1390))
                        .zoom(16.0)
                        .build());
            } catch (Throwable ignored) {
            }

            onBaseStyleReady();
        });
    }

    /**
     * Runs when the first style is ready; satellite toggles go through applyStyleAfterToggle
     * instead, so the listeners, camera tracking and status handling below are wired here only.
     */
    private void onBaseStyleReady() {
        Log.d(TAG, "Style loaded!");
        if (mapboxMap == null) {
            mapboxMap = mapView.getMapboxMap();
        }

        isStreetMap = true;

        // Covers a selection restored by onRestoreInstanceState after it was finished: the pins
        // and polygon are redrawn and the controls stay locked.
        if (isFinished) {
            updateMarkers(plottedLocationList);
            drawPolygon(plottedLocationList);
            disableAllButton();
        }

        try {
            MapboxUtil.initCompass(mapView);
        } catch (Throwable ignored) {
        }

        // Captured now, so the HCV layers are added around where the camera was when the base
        // style loaded.
        Point initialCamera = determineInitialCameraCenter();

        // getStyle defers onMapStyleReady until the style is available, while the setup calls
        // after it run straight away.
        mapboxMap.getStyle(style -> onMapStyleReady(style, initialCamera));

        setupSatelliteToggle();
        setupLegendButton();
        setupLocateButton();
        setupCameraTracking();
        handleStatusAfterMapReady();
        // From here on the camera cannot zoom out past level 10.
        enforceMinZoomBounds();
        setupPhotoPointSave();
    }

    /**
     * Rebuilds the current camera as options, asks for its visible bounds, and returns their
     * centre; if the bounds are null it falls back to the camera centre.
     */
    private Point determineInitialCameraCenter() {
        CameraState cameraState = mapboxMap.getCameraState();
        CameraOptions cameraOptions = new CameraOptions.Builder()
                .center(cameraState.getCenter())
                .zoom(cameraState.getZoom())
                .bearing(cameraState.getBearing())
                .pitch(cameraState.getPitch())
                .padding(cameraState.getPadding())
                .build();
        CoordinateBounds bounds = mapboxMap.coordinateBoundsForCamera(cameraOptions);
        Point initialCamera = bounds != null ? bounds.center() : cameraState.getCenter();
        return initialCamera;
    }

    /**
     * HCV features apply only when the singleton's survey identifier equals
     * SURVEY_IDENTIFIER_ID_73; several steps below check this same condition.
     */
    private boolean shouldIncludeHcvLayers() {
        return SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73;
    }

    /**
     * Enables the location puck and redraws any existing pins and polygon without moving the
     * camera. When offline and not on the basic style, it also tries to jump to the nearest
     * downloaded region.
     */
    private void onMapStyleReady(@NonNull Style style, @NonNull Point initialCamera) {
        Log.d(TAG, "Map style ready callback, plotted points=" + plottedLocationList.size());
        enableLocationComponent(style);
        if (!plottedLocationList.isEmpty()) {
            setupMapPreviewEdit(plottedLocationList);
        }

        if (!forceBasicMapStyle && shouldIncludeHcvLayers()) {
            // Guarded separately, so a failure in the preview layers does not stop the HCV layers
            // from being added for the initial centre.
            try {
                MapTileLayerUtil.addMapLayersToMapPreview(this, mapboxMap);
            } catch (Throwable ignored) {
            }
            MapTileLayerUtil.addHCVMapLayers(this, mapboxMap, MapTileLayerUtil.convertPointToLocation(initialCamera));
        }
        if (!forceBasicMapStyle && !AppUtil.isNetworkConnected(this)) {
            tryNavigateToNearestOfflineRegion();
        }
    }

    private void setupSatelliteToggle() {
        // Loads the opposite base style. isStreetMap flips only in the ready callback, so a load
        // whose callback never runs leaves the flag as it was. Pins, preview layers and the puck
        // are then re-applied through applyStyleAfterToggle.
        satelliteButton.setOnClickListener(v -> {
            if (mapboxMap == null) return;
            trackAnalyticsEvent(getString(R.string.analytic_category_select_location), getString(R.string.analytic_action_toggle_satelite));
            boolean targetStreet = !isStreetMap;
            MapboxUtil.loadStandardStyle(
                    NewSelectLocationActivity.this,
                    mapView,
                    mapboxMap,
                    satelliteButton,
                    targetStreet,
                    shouldIncludeHcvLayers(),
                    () -> {
                        isStreetMap = targetStreet;
                        applyStyleAfterToggle();
                    }
            );
        });
    }

    /**
     * Also used by navigateToDownloadedArea. Unlike onMapStyleReady it adds no HCV layers around a
     * centre point and does not look for offline regions.
     */
    private void applyStyleAfterToggle() {
        if (!plottedLocationList.isEmpty()) {
            setupMapPreviewEdit(plottedLocationList);
        }

        if (!forceBasicMapStyle && shouldIncludeHcvLayers()) {
            MapTileLayerUtil.addMapLayersToMapPreview(this, mapboxMap);
        }

        if (mapboxMap != null) {
            mapboxMap.getStyle(style -> enableLocationComponent(style));
        }
    }

    private void setupLegendButton() {
        legendButton.setOnClickListener(v -> {
            trackAnalyticsEvent(getString(R.string.analytic_category_select_location), getString(R.string.analytic_action_tap_legend));
            FragmentUtil.openNewFragment(NewSelectLocationActivity.this,
                    new MapLegendFragment(),
                    R.anim.push_up, R.anim.normal,
                    R.id.panel_stacked_fragment_select_location, "MAP_LEGEND");
        });
    }

    private void setupLocateButton() {
        locateButton.setOnClickListener(v -> {
            // Taps within 2 s of the last recorded click are ignored. lastClickTime is shared with
            // both save buttons, so a save tap also blocks the locate button briefly.
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            trackAnalyticsEvent(getString(R.string.analytic_category_select_location), getString(R.string.analytic_action_tap_return_gps));
            if (!hasAnyLocationPermission()) {
                requestLocationPermission(() -> centerOnLastKnownLocation(mapboxMap));
                return;
            }
            if (!AppUtil.isLocationEnabled(this)) {
                promptEnableLocationServices();
                return;
            }
            centerOnLastKnownLocation(mapboxMap);
        });
    }

    /**
     * Each camera change calls OkHttpListener.cancelAllRequest, records the new centre, restarts
     * the idle timer and refreshes the scale bar. HCV requests wait until the timer finds the
     * camera still.
     */
    private void setupCameraTracking() {
        if (mapboxMap == null) return;

        CameraState cameraState = mapboxMap.getCameraState();
        previousCenter = cameraState.getCenter();
        currentCenter = cameraState.getCenter();

        TextView tvScaleBar = findViewById(R.id.textView_scale_bar);
        // Placeholder label, shown until the first camera change calls updateScaleBar.
        tvScaleBar.setText("200 m");

        countDownTimer = buildCameraIdleTimer(tvScaleBar);

        cameraChangeListener = cameraChangedEventData -> {
            OkHttpListener.cancelAllRequest();
            currentCenter = mapboxMap.getCameraState().getCenter();
            restartCameraIdleTimer();
            updateScaleBar(tvScaleBar);
        };
        mapboxMap.addOnCameraChangeListener(cameraChangeListener);
    }

    /**
     * One-shot 1.5 s timer whose ticks do nothing. When it finishes and the centre has moved since
     * the last check, it stores the new centre and runs again. Only when two checks agree does it
     * request HCV data and redraw the markers. Example: a pan from A ending at B first sees A≠B,
     * stores B and restarts; the next finish sees B=B and settles. A null previousCenter counts as
     * settled.
     */
    private CountDownTimer buildCameraIdleTimer(TextView tvScaleBar) {
        return new CountDownTimer(1500, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if (previousCenter != null && !previousCenter.equals(currentCenter)) {
                    previousCenter = currentCenter;
                    countDownTimer.start();
                    return;
                }

                Point cameraCenter = mapboxMap.getCameraState().getCenter();
                handleCameraSettled(cameraCenter);

                if (!plottedLocationList.isEmpty()) {
                    updateMarkers(plottedLocationList);
                }
            }
        };
    }

    private void handleCameraSettled(Point cameraCenter) {
        double zoomLevel = mapboxMap.getCameraState().getZoom();
        // Below zoom 6 the settled camera triggers no HCV request.
        if (zoomLevel >= 6.0d) {
            requestHcvForCenter(cameraCenter);
        }
    }

    /**
     * Cancelling before starting again means a burst of camera events keeps pushing the finish
     * back, instead of running countdowns side by side.
     */
    private void restartCameraIdleTimer() {
        if (countDownTimer == null) return;
        try {
            countDownTimer.cancel();
        } catch (Throwable ignored) {
        }
        countDownTimer.start();
    }

    /**
     * Measures the ground distance in metres along the south edge of the visible bounds and
     * divides it by the unit ratio. It then takes labelWidth of that and snaps it to 1, 2, 5 or 10
     * times a power of ten. Worked example with KM (ratio 1000): a 3000 m edge gives 3000 /
     * 1000 * 0.33 ≈ 0.99. The power is 0.1, base rounds to 10, and the label reads "1000 m". Any
     * failure leaves the previous label in place.
     */
    private void updateScaleBar(TextView tvScaleBar) {
        try {
            MapboxMap mapboxMap = this.mapboxMap;
            CoordinateBounds bounds = mapboxMap.coordinateBoundsForCamera(MapboxUtil.getCameraOptions(mapboxMap));
            if (bounds != null) {
                float[] results = new float[1];
                Location.distanceBetween(bounds.south(), bounds.east(), bounds.south(), bounds.west(), results);
                float length = results[0] / scaleUnit.ratio * labelWidth;

                // Snap to a 1, 2, 5 or 10 step
                float log = (float) Math.floor(Math.log10(length));
                float power = (float) Math.pow(10, log);
                // Adding 0.5 before the int cast rounds to the nearest whole number. Results of 3
                // to 5 become 5 and 6 to 9 become 10. Example: length 0.27 gives power 0.1; 2.7 +
                // 0.5 = 3.2 casts to 3, which becomes 5, so the label reads "500 m".
                float base = (int) (length / power + 0.5);
                if (base > 5.0f) {
                    base = 10.0f;
                } else if (base > 2.0f) {
                    base = 5.0f;
                } else if (base > 1.0f) {
                    base = 2.0f;
                }

                tvScaleBar.setText(String.format(Locale.US, "%.0f %s", base * power * 1000.0f, "m"));
                // Each label refresh also records the current camera options on the application
                // instance.
                RSPOApplication.getInstance().cameraPosition = MapboxUtil.getCameraOptions(NewSelectLocationActivity.this.mapboxMap);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Online it calls the inherited mapGeoJsonGetRequest for the point; offline it calls
     * MapTileLayerUtil.addHCVMapLayers instead. Both are skipped outside the HCV survey.
     */
    private void requestHcvForCenter(Point cameraCenter) {
        if (!shouldIncludeHcvLayers() || mapboxMap == null) return;
        if (AppUtil.isNetworkConnected(this)) {
            mapGeoJsonGetRequest(cameraCenter, mapboxMap);
        } else {
            MapTileLayerUtil.addHCVMapLayers(this, mapboxMap, MapTileLayerUtil.convertPointToLocation(cameraCenter));
        }
    }

    /**
     * New mode only starts location tracking. View and edit modes load their points once, then
     * show them and frame them in the camera. Photo points come from the image extras and polygons
     * from the JSON extra.
     */
    private void handleStatusAfterMapReady() {
        if (mapboxMap == null) return;

        switch (currentStatus) {
            case STATUS_NEW:
                Log.d(TAG, "New survey mode, starting location tracking");
                locationTracking();
                break;
            case STATUS_VIEW:
            case STATUS_EDIT:
                if (isPhotoPoint) {
                    if (photoPointLatLng == null) {
                        // The extras store latitude and longitude separately, and fromLngLat takes
                        // longitude first; a missing extra gives 0.0.
                        photoPointLatLng = Point.fromLngLat(getIntent().getFloatExtra(EXTRA_IMAGE_LNG, 0.0f), getIntent().getFloatExtra(EXTRA_IMAGE_LAT, 0.0f));
                    }
                    setupMapPreview(photoPointLatLng);
                } else {
                    // Skipped when onRestoreInstanceState has already filled the list, so saved
                    // points are not appended a second time.
                    if (plottedLocationList.isEmpty()) {
                        String json = getIntent().getStringExtra(EXTRA_SURVEY_LOCATION);
                        if (json != null && !json.isEmpty()) {
                            Gson gson = new Gson();
                            SurveyLocation[] surveyLocationsArray = gson.fromJson(json, SurveyLocation[].class);
                            if (surveyLocationsArray != null) {
                                List<SurveyLocation> surveyLocationList = new ArrayList<>(Arrays.asList(surveyLocationsArray));
                                Log.d(TAG, "Loaded " + surveyLocationList.size() + " saved survey locations");
                                for (SurveyLocation location : surveyLocationList) {
                                    plottedLocationList.add(Point.fromLngLat(location.getLng(), location.getLat()));
                                }
                            }
                        }
                    }
                    if (!plottedLocationList.isEmpty()) {
                        setupMapPreview(plottedLocationList);
                    }
                }
                break;
        }
    }

    private void enforceMinZoomBounds() {
        try {
            mapboxMap.setBounds(new CameraBoundsOptions.Builder()
                    .minZoom(10.0d)
                    .build());
        } catch (Throwable ignored) {
        }
    }

    private void setupPhotoPointSave() {
        // In photo-point mode the save returns photoPointLatLng as JSON under surveyImageLatLng.
        // In view mode the save button stays hidden and unwired.
        if (!isPhotoPoint || currentStatus == STATUS_VIEW) return;
        enableButton(saveButton, v -> {
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent();
            intent.putExtra("surveyImageLatLng", new com.google.gson.Gson().toJson(photoPointLatLng));
            setResult(Activity.RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.normal, R.anim.pull_down);
        }, materialRippleLayout);
    }

    private void handleFinishTapped() {
        // Needs at least three pins; with fewer the tap does nothing. The polygon is drawn at
        // once, and a snapshot copy goes to the executor, so later list edits cannot change the
        // computation. The result comes back on the UI thread in finalizeFinishPreparation. If
        // queuing throws, the flags are reset and the finish button is enabled again.
        if (plottedLocationList.size() > 2) {
            trackAnalyticsEvent(getString(R.string.analytic_category_select_location), getString(R.string.analytic_action_tap_finish));
            isFinished = true;
            isAllowedAddPin = false;
            drawPolygon(plottedLocationList);
            hcv_prob = "";

            showNonCancelableProgressDialog();
            final List<Point> polygonSnapshot = new ArrayList<>(plottedLocationList);
            try {
                finishComputationExecutor.execute(() -> {
                    String computedProb = computeHcvProbability(polygonSnapshot);
                    runOnUiThread(() -> finalizeFinishPreparation(computedProb));
                });
            } catch (Exception e) {
                Log.e(TAG, "Unable to queue finish computation", e);
                runOnUiThread(() -> {
                    dismissProgressDialog();
                    isFinished = false;
                    isAllowedAddPin = true;
                    enableFinishControls();
                });
            }
        }
    }

    /**
     * Save is enabled only after the computation has finished, and its listener passes hcv_prob.
     * Fitting the camera to the polygon may also trigger an HCV request for the survey.
     */
    private void finalizeFinishPreparation(String computedProb) {
        dismissProgressDialog();

        hcv_prob = computedProb != null ? computedProb : "";

        disableAllButton();
        if (!plottedLocationList.isEmpty()) {
            fixZoom(plottedLocationList);
        }
        enableButton(saveButton, v -> handleSaveTap(hcv_prob), materialRippleLayout);
    }

    /**
     * Builds the answer as latitude-longitude pairs joined by commas, so two pins give
     * "1.5-2.5,1.6-2.6". It refills the application's locationList with float copies of the pins,
     * then returns the answer and the area. Null points are skipped.
     */
    private void handleSaveTap(String finalHcvProb) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
            return;
        }
        trackAnalyticsEvent(getString(R.string.analytic_category_select_location), getString(R.string.analytic_action_tap_save));
        lastClickTime = SystemClock.elapsedRealtime();

        RSPOApplication.getInstance().locationList = new ArrayList<>();

        StringBuilder location = new StringBuilder();
        for (Point point : plottedLocationList) {
            if (point == null) continue;
            SurveyLocation gpsLocation = new SurveyLocation();
            gpsLocation.setLat((float) point.latitude());
            gpsLocation.setLng((float) point.longitude());
            RSPOApplication.getInstance().locationList.add(gpsLocation);
            if (location.length() > 0) {
                location.append(",");
            }
            location.append(point.latitude()).append("-").append(point.longitude());
        }

        // The computed area is scaled by 0.0001 and rounded to three decimals through a Locale.US
        // string, so parseFloat always sees a dot. For example, 12345.6 becomes 1.23456, formatted
        // as "1.235" and parsed as 1.235.
        float sizeInHectares = Float.parseFloat(String.format(Locale.US, "%.3f", SphericalUtil.computeArea(plottedLocationList) * 0.0001));
        Log.d(TAG, "Finalizing selection - polygon points=" + location + " | sizeInHectares=" + sizeInHectares);
        Intent intent = new Intent();
        intent.putExtra("surveyAnswer", location.toString());
        intent.putExtra("sizeInHectares", sizeInHectares);
        SingletonUtil.getInstance().setFinalHcvProb(finalHcvProb);
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.normal, R.anim.pull_down);
    }

    /**
     * Runs on the finish executor. For each pin it asks MapTileLayerUtil which HCV layer covers
     * it, records that layer's GeoJSON path once (the LinkedHashSet keeps first-seen order), and
     * adds the layer filename's probability. It then parses each file and adds a feature's
     * probability for every vertex of that feature inside the drawn polygon. Returns "" outside
     * the HCV survey or for an empty snapshot.
     */
    private String computeHcvProbability(List<Point> polygonSnapshot) {
        if (SingletonUtil.getInstance().getSurveyIdentifierId() != BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73 || polygonSnapshot == null || polygonSnapshot.isEmpty()) {
            return "";
        }
        Set<String> filesPathList = new LinkedHashSet<>();
        StringBuilder hcvProBuilder = new StringBuilder();
        String existingProb = "";
        // getExternalFilesDir can return null; then no file is read, but the layer filename
        // probabilities are still added.
        File appDir = getExternalFilesDir("/");
        for (Point element : polygonSnapshot) {
            Map hcvLayer = MapTileLayerUtil.getHCVLayerId(
                    NewSelectLocationActivity.this,
                    MapTileLayerUtil.convertPointToLocation(element));
            if (hcvLayer == null) continue;
            if (appDir != null) {
                filesPathList.add(new File(appDir, "geoJson/" + hcvLayer.getFilename()).getAbsolutePath());
            }
            existingProb = appendProbability(hcvProBuilder, existingProb, hcvLayer.getFilename());
        }

        List<Point> polygonPoints = new ArrayList<>(polygonSnapshot);
        for (String geoJsonPath : filesPathList) {
            try {
                // Each feature needs geometry.type, geometry.coordinates and a properties.HCV_prob
                // string. A missing one throws, and the catch below skips the whole file.
                org.json.JSONObject geoJSONObject = new org.json.JSONObject(getStringFromFile(geoJsonPath));
                org.json.JSONArray jsonArray = geoJSONObject.getJSONArray("features");

                java.util.Map<String, List<Point>> polygonMultiPolygonMap = new HashMap<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    org.json.JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("geometry");
                    org.json.JSONObject propertiesObject = jsonArray.getJSONObject(i).getJSONObject("properties");
                    String type = jsonObject.getString("type");
                    String HCV_prob = propertiesObject.getString("HCV_prob");
                    org.json.JSONArray coordinatesArray = jsonObject.getJSONArray("coordinates");

                    if (type.equalsIgnoreCase("Polygon")) {
                        for (int x = 0; x < coordinatesArray.length(); x++) {
                            List<Point> pointList = new ArrayList<>();
                            org.json.JSONArray ring = coordinatesArray.getJSONArray(x);
                            for (int y = 0; y < ring.length(); y++) {
                                org.json.JSONArray ptList = ring.getJSONArray(y);
                                double longitude = ptList.getDouble(0);
                                double latitude = ptList.getDouble(1);
                                Point point = Point.fromLngLat(longitude, latitude);
                                pointList.add(point);
                            }
                            // Each Polygon ring gets its own key, made of the ring index, feature
                            // index and HCV_prob, so its vertices are tested apart from the other
                            // rings. The key is what appendProbability receives.
                            polygonMultiPolygonMap.put(x + "_" + i + "_" + HCV_prob, pointList);
                        }
                    } else if (type.equalsIgnoreCase("MultiPolygon")) {
                        for (int m = 0; m < coordinatesArray.length(); m++) {
                            org.json.JSONArray coordinatesOfMultiPolygon = coordinatesArray.getJSONArray(m);
                            for (int n = 0; n < coordinatesOfMultiPolygon.length(); n++) {
                                org.json.JSONArray ring = coordinatesOfMultiPolygon.getJSONArray(n);
                                List<Point> pointList = new ArrayList<>();
                                for (int o = 0; o < ring.length(); o++) {
                                    org.json.JSONArray ptList = ring.getJSONArray(o);
                                    double longitude = ptList.getDouble(0);
                                    double latitude = ptList.getDouble(1);
                                    Point point = Point.fromLngLat(longitude, latitude);
                                    pointList.add(point);
                                }
                                // MultiPolygon features are keyed by polygon index m only. Every
                                // ring of the same polygon writes the same key, so the points of
                                // all its rings are gathered in one entry.
                                polygonMultiPolygonMap.computeIfAbsent(m + "_" + i + "_" + HCV_prob, key -> new ArrayList<>()).addAll(pointList);
                            }
                        }
                    }
                }

                for (java.util.Map.Entry<String, List<Point>> eachPt : polygonMultiPolygonMap.entrySet()) {
                    List<Point> featurePoints = eachPt.getValue();
                    if (featurePoints == null) continue;
                    for (Point eachFeaturePt : featurePoints) {
                        // Tests each feature's vertices against the user's polygon, not the pins
                        // against the feature. A feature counts once per vertex found inside, and
                        // getProbability decides whether a repeat adds anything.
                        if (isPointInsidePolygon(eachFeaturePt, polygonPoints)) {
                            existingProb = appendProbability(hcvProBuilder, existingProb, eachPt.getKey());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed parsing geoJson file: " + geoJsonPath, e);
            }
        }

        return hcvProBuilder.toString();
    }

    /**
     * Returns the new accumulated string. The builder and the returned value grow together, and
     * only when getProbability gives a non-empty result, so callers must carry the returned value
     * forward.
     */
    private String appendProbability(StringBuilder builder, String existingProb, String probKey) {
        String newProb = MapTileLayerUtil.getProbability(existingProb, probKey);
        if (!newProb.isEmpty()) {
            builder.append(newProb);
            return existingProb + newProb;
        }
        return existingProb;
    }

    /**
     * Even-odd ray casting with longitude as x and latitude as y: it counts polygon edges that
     * cross a ray running from the point toward +x. Example: for the square
     * (0,0),(2,0),(2,2),(0,2) and the point (1,1), only the vertical edges span y=1. Only the edge
     * at x=2 lies to the right, so the count is 1 and the point is inside. A null point, a null
     * polygon or fewer than three vertices give false.
     */
    private boolean isPointInsidePolygon(Point pt, List<Point> polygon) {
        if (polygon == null || polygon.size() < 3 || pt == null) {
            return false;
        }

        double x = pt.longitude();
        double y = pt.latitude();

        int intersectCount = 0;

        // j trails i by one and starts at the last vertex, so the closing edge from the last point
        // back to the first is included.
        int j = polygon.size() - 1;
        for (int i = 0; i < polygon.size(); i++) {
            double poly1X = polygon.get(i).longitude(); // polygon[i].Longitude
            double poly1Y = polygon.get(i).latitude(); // polygon[i].Latitude
            double poly2X = polygon.get(j).longitude(); // polygon[j].Longitude
            double poly2Y = polygon.get(j).latitude(); // polygon[j].Latitude

            // The first test requires the edge's endpoints to lie on opposite sides of y, so
            // horizontal edges are never divided by a zero height.
            if (((poly1Y > y) != (poly2Y > y)) && (x < (poly2X - poly1X) * (y - poly1Y) / (poly2Y - poly1Y + 0.0) + poly1X)) {
                intersectCount++;
            }

            j = i;
        }

        return ((intersectCount % 2) == 1); // odd = inside, even = outside;
    }

    /**
     * Disabled views also drop to half opacity.
     */
    private void setEnabledAlpha(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * True until a fix has recentred the camera. Each resume sets it again;
     * handleInitialLocationFix clears it.
     */
    private boolean awaitingInitialFix = true;

    /**
     * Runs after every style load. It starts location updates, enables the pin buttons while
     * adding is allowed and the selection is not finished, and configures the puck. Without
     * permission the same steps run from the permission request's callback.
     */
    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
        Runnable enableComponents = () -> {
            Log.d(TAG, "Enabling location UI components");
            enableLocation();
            // Until the first fix currentLocation is null, which keeps the flag set.
            awaitingInitialFix = awaitingInitialFix || currentLocation == null;
            if (isAllowedAddPin && !isFinished) {
                setEnabledAlpha(placePinTextView, true);
                setEnabledAlpha(startStopTrackingTextView, true);
            }
            configureLocationComponentPlugin();
        };

        if (hasAnyLocationPermission()) {
            enableComponents.run();
        } else {
            requestLocationPermission(enableComponents);
        }
    }

    private void configureLocationComponentPlugin() {
        if (mapView == null) return;
        // Hands over the previous listener and stores whatever the helper returns, so teardown and
        // handleInitialLocationFix remove the current one. Fixes are moved onto the UI thread
        // before they are handled.
        initialPositionChangedListener = LocationPuckHelper.configureLocationComponent(
                mapView,
                awaitingInitialFix,
                awaitingInitialFix,
                initialPositionChangedListener,
                (point, plugin) -> runOnUiThread(() -> handleInitialLocationFix(point, plugin))
        );
    }

    /**
     * Acts on the first fix after a resume. It stores the fix as the current location and as both
     * centres, moves the camera there at zoom 15 or closer, requests HCV data, and cancels the 10
     * s check. Then it detaches its listener and turns off pulsing. Any later call only detaches
     * the listener.
     */
    private void handleInitialLocationFix(Point pt, LocationComponentPlugin plugin) {
        if (!awaitingInitialFix) {
            if (plugin != null && initialPositionChangedListener != null) {
                try {
                    plugin.removeOnIndicatorPositionChangedListener(initialPositionChangedListener);
                } catch (Throwable ignored) {
                }
            }
            initialPositionChangedListener = null;
            return;
        }

        awaitingInitialFix = false;
        currentLocation = pt;
        currentCenter = pt;
        // Setting both centres to the fix means the camera move below settles on the idle timer's
        // first check.
        previousCenter = pt;

        if (mapboxMap != null) {
            CameraOptions camera = new CameraOptions.Builder()
                    .center(pt)
                    .zoom(Math.max(15.0, mapboxMap.getCameraState().getZoom()))
                    .build();
            try {
                mapboxMap.setCamera(camera);
            } catch (Throwable ignored) {
            }
        }

        if (shouldIncludeHcvLayers()) {
            requestHcvForCenter(pt);
        }

        stopLocationHandler();

        if (plugin != null && initialPositionChangedListener != null) {
            try {
                plugin.removeOnIndicatorPositionChangedListener(initialPositionChangedListener);
            } catch (Throwable ignored) {
            }
            plugin.updateSettings(settings -> {
                settings.setPulsingEnabled(false);
                // updateSettings takes a Kotlin function, so the Java lambda must return
                // Unit.INSTANCE.
                return kotlin.Unit.INSTANCE;
            });
        }
        initialPositionChangedListener = null;
    }

    /**
     * Ignores null points and points equal to one already plotted. It appends to the list first,
     * then adds a single annotation once the style is available; it does not redraw the polygon.
     */
    private void placePin(Point point) {
        if (point != null) {
            if (!plottedLocationList.contains(point)) {
                plottedLocationList.add(point);
                mapboxMap.getStyle(style -> {
                    addMarkerToStyle(style); // Add the bitmap to the style's sprite

                    // Create the point annotation with the bitmap icon
                    PointAnnotationOptions pointPinOptions = new PointAnnotationOptions()
                            .withPoint(point)
                            .withIconImage(ID_ICON_MARKER)
                            .withIconSize(1.2f);

                    ensurePointAnnotationManager();
                    pointAnnotationManager.create(pointPinOptions);
                });
            }
        }
    }

    /**
     * Reads the whole file through convertStreamToString, then closes the input stream.
     */
    private String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Reads line by line with the default charset and adds "\n" after every line, so the text
     * always ends with a newline; the JSON parser ignores that trailing whitespace.
     */
    private String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Created on first use, together with a click listener that opens the marker popup for the
     * tapped pin; returning true marks the click as handled.
     */
    private void ensurePointAnnotationManager() {
        if (pointAnnotationManager == null) {
            pointAnnotationManager = MapboxUtil.getPointAnnotationManager(mapView);
            if (pointAnnotationManager != null) {
                pointAnnotationManager.addClickListener(pointAnnotation -> {
                    if (pointAnnotation == null) return false;
                    showMarkerInfoFor(pointAnnotation.getPoint());
                    return true;
                });
            }
        }
    }

    /**
     * Only one popup exists at a time, because existing view annotations are removed first. View
     * mode hides edit and delete, and photo points can be edited but not deleted. Coordinates show
     * five decimals in the default locale.
     */
    private void showMarkerInfoFor(Point point) {
        if (viewAnnotationManager == null) return;
        try { viewAnnotationManager.removeAllViewAnnotations(); } catch (Throwable ignored) {}
        View markerView = getLayoutInflater().inflate(R.layout.content_info_window, mapView, false);
        TextView latLngTextView = markerView.findViewById(R.id.textView_latLng);
        String latLng = "(" + String.format(Locale.getDefault(), "%.5f", point.latitude())
                + ", " + String.format(Locale.getDefault(), "%.5f", point.longitude()) + ")";
        latLngTextView.setText(latLng);

        Button editMarkerButton = markerView.findViewById(R.id.button_edit_pin);
        Button deleteMarkerButton = markerView.findViewById(R.id.button_remove_pin);

        if (currentStatus == STATUS_VIEW) {
            if (editMarkerButton != null) editMarkerButton.setVisibility(View.GONE);
            if (deleteMarkerButton != null) deleteMarkerButton.setVisibility(View.GONE);
        } else {
            if (editMarkerButton != null) {
                editMarkerButton.setVisibility(View.VISIBLE);
                editMarkerButton.setOnClickListener(editMarkerButtonView -> startEditFlowForPoint(point));
            }

            if (deleteMarkerButton != null) {
                if (isPhotoPoint) {
                    deleteMarkerButton.setVisibility(View.GONE);
                } else {
                    deleteMarkerButton.setVisibility(View.VISIBLE);
                    deleteMarkerButton.setOnClickListener(deleteMarkerButtonView -> {
                        trackAnalyticsEvent(getString(R.string.analytic_category_select_location), getString(R.string.analytic_action_tap_delete_pin));
                        // Deleting reopens the selection. Finish becomes available again and the
                        // pins are rebuilt from the shortened list. If a polygon had been drawn,
                        // it is redrawn and save is disabled until finish runs again.
                        isFinished = false;
                        enableFinishControls();
                        plottedLocationList = removePin(plottedLocationList, point);
                        updateMarkers(plottedLocationList);
                        if (polygonAnnotationManager != null) {
                            drawPolygon(plottedLocationList);
                            setEnabledAlpha(saveButton, false);
                        }
                        try { viewAnnotationManager.removeAllViewAnnotations(); } catch (Throwable ignored) {}
                    });
                }
            }
        }

        // The popup is tied to the marker's point with a TOP anchor and an 8-unit vertical offset.
        List<ViewAnnotationAnchorConfig> anchors = Arrays.asList(
                new ViewAnnotationAnchorConfig.Builder()
                        .anchor(ViewAnnotationAnchor.TOP)
                        .offsetY(8.0)
                        .build()
        );

        ViewAnnotationOptions options = new ViewAnnotationOptions.Builder()
                .annotatedFeature(AnnotatedFeature.valueOf(point))
                .variableAnchors(anchors)
                .build();

        viewAnnotationManager.addViewAnnotation(markerView, options);
    }

    private void enableFinishControls() {
        setEnabledAlpha(finishTextView, true);
    }

    /**
     * Locks all pin controls while an edit is pending. Clearing isFinished means finish must be
     * tapped again after the edit.
     */
    private void disableEditingControlsForEditFlow() {
        isFinished = false;
        setEnabledAlpha(placePinTextView, false);
        setEnabledAlpha(startStopTrackingTextView, false);
        setEnabledAlpha(finishTextView, false);
        instructionTextView.setText(getString(R.string.step1_field_expansion_location_desc_edit_pin));
    }
    /**
     * Shows a green pin fixed at the map centre. The next map tap, wherever it lands, ends the
     * edit: it replaces the chosen point with the coordinate under the centred pin, then restores
     * the controls and removes the overlay. The tapped position itself is not used.
     */
    private void startEditFlowForPoint(Point targetPoint) {
        trackAnalyticsEvent(getString(R.string.analytic_category_select_location), getString(R.string.analytic_action_tap_edit_pin));
        if (viewAnnotationManager != null) {
            try { viewAnnotationManager.removeAllViewAnnotations(); } catch (Throwable ignored) {}
        }

        disableEditingControlsForEditFlow();

        // Centered pin marks the position that replaces the selected one on the next map tap
        ImageView dropPinView = new ImageView(NewSelectLocationActivity.this);
        dropPinView.setImageResource(R.mipmap.img_icon_mappin_green);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        dropPinView.setLayoutParams(layoutParams);

        mapView.addView(dropPinView);

        GesturesPlugin gesturesPlugin = GesturesUtils.getGestures(mapView);
        gesturesPlugin.addOnMapClickListener(new OnMapClickListener() {
            @Override
            public boolean onMapClick(@NonNull Point point) {
                // The listener removes itself first, so only one tap is consumed per edit.
                gesturesPlugin.removeOnMapClickListener(this);

                if (isAllowedAddPin) {
                    setEnabledAlpha(placePinTextView, true);
                    setEnabledAlpha(startStopTrackingTextView, true);
                }
                setEnabledAlpha(finishTextView, true);
                instructionTextView.setText(getString(R.string.step1_field_expansion_location_desc));

                // Samples the horizontal centre and the bottom edge of the centred pin image.
                // Example: a 1000 px tall map with an 80 px pin gives y = (1000 + 80) / 2 = 540.
                double dropPinViewX = (double) (mapView.getMeasuredWidth()) / 2;
                double dropPinViewY = (double) (mapView.getMeasuredHeight() + dropPinView.getHeight()) / 2;
                ScreenCoordinate screenCoordinate = new ScreenCoordinate(dropPinViewX, dropPinViewY);
                Point centerPoint = mapboxMap.coordinateForPixel(screenCoordinate);

                // replacePin keeps the point's index, so the polygon's vertex order is unchanged.
                plottedLocationList = replacePin(plottedLocationList, targetPoint, centerPoint);
                // A photo point's save returns photoPointLatLng, so it follows the moved pin.
                if (isPhotoPoint) photoPointLatLng = centerPoint;
                updateMarkers(plottedLocationList);
                if (polygonAnnotationManager != null && !isPhotoPoint) {
                    drawPolygon(plottedLocationList);
                    setEnabledAlpha(saveButton, false);
                }

                mapView.removeView(dropPinView);

                return true;
            }
        });

    }

    /**
     * Rebuilds every pin from the list: it deletes all annotations, then creates the new set in
     * one batch. An empty list just clears the pins.
     */
    private void updateMarkers(List<Point> pointList) {
        if (mapboxMap == null || pointList == null) {
            return;
        }

        mapboxMap.getStyle(style -> {
            addMarkerToStyle(style);

            ensurePointAnnotationManager();
            if (pointAnnotationManager == null) return;
            pointAnnotationManager.deleteAll();

            if (!pointList.isEmpty()) {
                List<PointAnnotationOptions> optionsList = new ArrayList<>();
                for (Point curPoint : pointList) {
                    PointAnnotationOptions pointPinOptions = new PointAnnotationOptions()
                            .withPoint(curPoint)
                            .withIconImage(ID_ICON_MARKER)
                            .withIconSize(1.2f);
                    optionsList.add(pointPinOptions);
                }
                pointAnnotationManager.create(optionsList);
            }
        });
    }


    /**
     * Fits the camera to all points with 50-unit padding. For the HCV survey it then requests
     * layers around the fitted centre, or around the first point when the computed camera has no
     * centre.
     */
    private void fixZoom(List<Point> pointList) {
        if (mapboxMap == null || pointList == null || pointList.isEmpty()) {
            return;
        }

        Point cameraCenter;
        EdgeInsets edgeInsets = new EdgeInsets(50, 50, 50, 50);
        CameraOptions camera = mapboxMap.cameraForCoordinates(pointList, edgeInsets, null, null);
        mapboxMap.setCamera(camera);

        if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73) {
            if (camera.getCenter() != null) {
                cameraCenter = camera.getCenter();
            } else {
                cameraCenter = pointList.get(0);
            }
            if (AppUtil.isNetworkConnected(this)) {
                mapGeoJsonGetRequest(cameraCenter, mapboxMap);
            } else {
                MapTileLayerUtil.addHCVMapLayers(this, mapboxMap, MapTileLayerUtil.convertPointToLocation(cameraCenter));
            }
        }
    }

    // endregion


    private void toggleTrackingButton() {
        // The button's current label decides the direction. Starting disables place-pin and
        // finish, pins the current fix at once and schedules a pin every 50 s; stopping re-enables
        // both and cancels the schedule. Either way locationTracking is called, so location
        // updates keep running.
        if (startStopTrackingTextView.getText().equals(getString(R.string.step1_field_expansion_location_start_tracking))) {
            trackAnalyticsEvent(getString(R.string.analytic_category_select_location), getString(R.string.analytic_action_tap_start_tracking));
            setEnabledAlpha(placePinTextView, false);
            setEnabledAlpha(finishTextView, false);
            startStopTrackingTextView.setText(getString(R.string.step1_field_expansion_location_stop_tracking));
            startStopTrackingTextView.setTextColor(ContextCompat.getColor(this, R.color.color_white));
            startStopTrackingTextView.setBackgroundResource(R.drawable.bg_2x_less_rounded_corner_red_thick_bordered_solid);
            isAutoTracking = true;
            if (currentLocation != null) {
                placePin(currentLocation);
            } else {
                android.widget.Toast.makeText(this, "Waiting for current location...", android.widget.Toast.LENGTH_SHORT).show();
            }
            startAutoTrackingHandler();
        } else {
            trackAnalyticsEvent(getString(R.string.analytic_category_select_location), getString(R.string.analytic_action_tap_stop_tracking));
            setEnabledAlpha(placePinTextView, true);
            setEnabledAlpha(finishTextView, true);
            startStopTrackingTextView.setText(getString(R.string.step1_field_expansion_location_start_tracking));
            startStopTrackingTextView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            startStopTrackingTextView.setBackgroundResource(R.drawable.bg_2x_less_rounded_corner_orange_thick_bordered);
            isAutoTracking = false;
            stopAutoTrackingHandler();
        }
        locationTracking();
    }

    private void drawPolygon(List<Point> pointList) {
        // The helper returns the manager to keep, so the field is replaced on every draw. Other
        // code checks this field for null to tell whether a polygon has been drawn yet.
        if (mapView != null && mapboxMap != null) {
            polygonAnnotationManager = MapTileLayerUtil.drawPolygon(pointList, mapboxMap, mapView, polygonAnnotationManager);
        }
    }

    /**
     * Stores the last known device location as the current location and moves the camera there at
     * zoom 16. The parameter shadows the field, so the camera moved is the map passed in. A
     * SecurityException re-requests permission and retries with the same map.
     */
    private void centerOnLastKnownLocation(MapboxMap mapboxMap) {
        try {
            if (callback == null) {
                callback = new LocationListeningCallback(this);
            }

            callback.fetchLastKnownLocationOnce(new LocationListeningCallback.LocationResultCallback() {
                @Override
                public void onSuccess(Location location) {
                    if (mapboxMap != null) {
                        currentCenter = mapboxMap.getCameraState().getCenter();
                    }
                    Point newPos = Point.fromLngLat(location.getLongitude(), location.getLatitude());

                    currentLocation = newPos;
                    currentCenter = newPos;

                    CameraOptions cameraPosition = new CameraOptions.Builder()
                            .center(newPos)
                            .zoom(16.0)
                            .build();
                    try {
                        mapboxMap.setCamera(cameraPosition);
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    Log.w(TAG, "Last known location unavailable", e);
                    android.widget.Toast.makeText(NewSelectLocationActivity.this, "Location unavailable", android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        } catch (SecurityException ex) {
            Log.w(TAG, "SecurityException while fetching last known location, re-requesting permission", ex);
            requestLocationPermission(() -> centerOnLastKnownLocation(mapboxMap));
        }
    }

    // region [MAP PREVIEW]

    private void setupMapPreview(Point point) {
        // Single-point preview used for photo points: one pin, with a fixed zoom-17 camera centred
        // on it.
        placePin(point);
        CameraOptions cameraPosition = new CameraOptions.Builder()
                .center(point)
                .zoom(17.0)
                .build();
        mapboxMap.setCamera(cameraPosition);
    }

    private void setupMapPreview(List<Point> pointList) {
        // Polygon preview: pins and outline, plus a camera fitted around them.
        updateMarkers(pointList);
        drawPolygon(pointList);
        fixZoom(pointList);
    }

    private void setupMapPreviewEdit(List<Point> pointList) {
        // Like the polygon preview, but leaves the camera where it is.
        updateMarkers(pointList);
        drawPolygon(pointList);
    }

    // endregion

    /**
     * Gets the current location of the user's device.
     */
    @Override
    public void locationTracking() {
        // Starts updates now when permission exists; otherwise it passes enableLocation as the
        // permission request's callback.
        if (hasAnyLocationPermission()) {
            Log.d(TAG, "locationTracking: permissions already granted");
            enableLocation();
        } else {
            Log.d(TAG, "locationTracking: requesting location permission");
            requestLocationPermission(this::enableLocation);
        }
    }

    /**
     * Gets the current location of the user's device.
     */
    @SuppressLint("MissingPermission")
    private void enableLocation() {

        // Can be called many times, from resume, style loads and tracking toggles. It checks
        // permission and the device setting, re-arms the 10 s check, and swaps the single observer
        // out and back in so registrations do not pile up. It then starts continuous updates and
        // also asks once for the last known location.
        if (!hasAnyLocationPermission()) {
            Log.d(TAG, "enableLocation aborted: no permission");
            return;
        }

        if (!AppUtil.isLocationEnabled(this)) {
            Log.d(TAG, "enableLocation aborted: device location disabled");
            promptEnableLocationServices();
            return;
        }

        if (callback == null) {
            Log.d(TAG, "Creating new LocationListeningCallback");
            callback = new LocationListeningCallback(this);
        }

        // Restart 10-second connectivity check
        stopLocationHandler();
        // stopLocationHandler above cancelled any earlier check, so at most one check is pending
        // at a time.
        locationConnectivityHandler = new Handler(Looper.getMainLooper());
        locationConnectivityHandler.postDelayed(locationConnectivityRunner, 10_000);

        // Prepare observer
        try {
            if (deviceLocationObserver == null) {
                Log.d(TAG, "Creating deviceLocationObserver");
                deviceLocationObserver = new LocationObserver() {
                    @Override
                    public void onLocationUpdateReceived(@Nullable List<com.mapbox.common.location.Location> list) {
                        if (list == null || list.isEmpty()) {
                            return;
                        }
                        // Only the last location of each batch is kept.
                        com.mapbox.common.location.Location loc = list.get(list.size() - 1);
                        Point pt = Point.fromLngLat(loc.getLongitude(), loc.getLatitude());
                        // Posted to the UI thread because the UI code reads these fields too.
                        runOnUiThread(() -> {
                            currentLocation = pt;
                            currentCenter = pt;
                        });
                    }
                };
            }
        } catch (Throwable ignored) {
        }

        try {
            DeviceLocationProvider deviceProvider = callback.getDeviceLocationProvider();
            if (deviceProvider != null) {
                try {
                    deviceProvider.removeLocationObserver(deviceLocationObserver);
                } catch (Throwable ignored) {
                }
            }

            // Start updates
            try {
                callback.startLocationUpdates(true);
            } catch (Throwable ignored) {
            }

            DeviceLocationProvider provider = callback.getDeviceLocationProvider();
            if (provider != null) {
                provider.addLocationObserver(deviceLocationObserver, getMainLooper());
            }
        } catch (Throwable ignored) {
            // Non-fatal; we'll still do a one-time locate below
        }

        // One-time locate
        callback.fetchLastKnownLocationOnce(new LocationListeningCallback.LocationResultCallback() {
            @Override
            public void onSuccess(Location loc) {
                // A successful one-time fetch also refreshes HCV data around the fix and redraws
                // existing pins and polygon without moving the camera.
                currentLocation = Point.fromLngLat(loc.getLongitude(), loc.getLatitude());
                currentCenter = currentLocation;

                if (SingletonUtil.getInstance().getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73 && mapboxMap != null) {
                    if (AppUtil.isNetworkConnected(NewSelectLocationActivity.this)) {
                        mapGeoJsonGetRequest(Point.fromLngLat(loc.getLongitude(), loc.getLatitude()), mapboxMap);
                    } else {
                        MapTileLayerUtil.addHCVMapLayers(NewSelectLocationActivity.this, mapboxMap, loc);
                    }
                }
                if (plottedLocationList != null) {
                    setupMapPreviewEdit(plottedLocationList);
                }

                // We have a fix; no need to wait for the 10s timer
                stopLocationHandler();
            }

            @Override
            public void onFailure(Exception e) {
                // Keep the handler running; we'll keep waiting for a fix and prompting if needed
            }
        });
    }

    /**
     * Turns off the three editing controls; the save button is handled separately.
     */
    private void disableAllButton() {
        setEnabledAlpha(placePinTextView, false);
        setEnabledAlpha(startStopTrackingTextView, false);
        setEnabledAlpha(finishTextView, false);
    }

    /**
     * Removes only the first point equal to the given one and returns the same list instance,
     * unchanged when nothing matches.
     */
    private List<Point> removePin(List<Point> pointList, Point point) {
        if (pointList != null && pointList.size() > 0) {
            for (int i = 0; i < pointList.size(); i++) {
                if (pointList.get(i).equals(point)) {
                    pointList.remove(i);
                    return pointList;
                }
            }
        }
        return pointList;
    }

    /**
     * Puts the new point at the index of the first match, so the vertex order is kept; returns the
     * same list instance.
     */
    private List<Point> replacePin(List<Point> pointList, Point oldPoint, Point newPoint) {
        if (pointList != null && pointList.size() > 0) {
            for (int i = 0; i < pointList.size(); i++) {
                if (pointList.get(i).equals(oldPoint)) {
                    pointList.remove(i);
                    pointList.add(i, newPoint);
                    return pointList;
                }
            }
        }
        return pointList;
    }

    private void stopLocationHandler() {
        if (locationConnectivityHandler != null) {
            locationConnectivityHandler.removeCallbacks(locationConnectivityRunner);
            locationConnectivityHandler = null;
        }
    }

    /**
     * Cancels any earlier schedule first, so only one chain runs. The first automatic pin comes 50
     * s after the start; the start tap itself places one at once.
     */
    private void startAutoTrackingHandler() {
        stopAutoTrackingHandler();
        autoTrackingHandler = new Handler(Looper.getMainLooper());
        autoTrackingHandler.postDelayed(autoTrackingRunnable, 50_000);
    }

    private void stopAutoTrackingHandler() {
        if (autoTrackingHandler != null) {
            autoTrackingHandler.removeCallbacks(autoTrackingRunnable);
            autoTrackingHandler = null;
        }
    }

    // ---------------- Offline Areas: Nearest region detection ----------------

    private void tryNavigateToNearestOfflineRegion() {
        // The callback may run off the UI thread, so toasts and the map work go through
        // runOnUiThread. Distance is measured from the current location if known, otherwise from
        // the camera center, otherwise from (0,0). Regions without a readable center in their
        // metadata are skipped.
        try {
            // Lists every stored tile region asynchronously and picks the one whose metadata
            // centre is nearest.
            TileStore tileStore = TileStore.create();
            tileStore.getAllTileRegions(new com.mapbox.common.TileRegionsCallback() {
                @Override
                public void run(com.mapbox.bindgen.Expected<com.mapbox.common.TileRegionError, java.util.List<com.mapbox.common.TileRegion>> expected) {
                    if (expected == null || expected.isError() || expected.getValue() == null || expected.getValue().isEmpty()) {
                        runOnUiThread(() -> android.widget.Toast.makeText(NewSelectLocationActivity.this, "You have not downloaded any regions yet.", android.widget.Toast.LENGTH_SHORT).show());
                        return;
                    }
                    java.util.List<TileRegion> regions = expected.getValue();
                    runOnUiThread(() -> {
                        // The reference point is read when the list arrives, not when the request
                        // was made.
                        Point reference = (mapboxMap != null) ? mapboxMap.getCameraState().getCenter() : Point.fromLngLat(0, 0);
                        if (currentLocation != null) reference = currentLocation;
                        TileRegion nearest = null;
                        float nearestDistance = Float.MAX_VALUE;
                        for (TileRegion r : regions) {
                            byte[] meta = getRegionMetadata(r);
                            Point center = getRegionCenterFromMetadata(meta);
                            if (center == null) continue;
                            Location a = MapTileLayerUtil.convertPointToLocation(reference);
                            Location b = MapTileLayerUtil.convertPointToLocation(center);
                            // Linear scan for the smallest straight-line distance; on a tie the
                            // earlier region wins. Example: regions 5 km and 12 km away lead to
                            // the 5 km one.
                            float d = a.distanceTo(b);
                            if (d < nearestDistance) {
                                nearestDistance = d;
                                nearest = r;
                            }
                        }
                        if (nearest != null) {
                            navigateToDownloadedArea(nearest);
                        } else {
                            android.widget.Toast.makeText(NewSelectLocationActivity.this, "No suitable offline region found.", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reloads the style URI stored with the region, falling back to the current style and then to
     * the basic streets style. It re-applies pins and the puck, then moves to the region's centre
     * at its stored minimum zoom, or zoom 10 when that is zero or missing. Without a centre only
     * the style changes.
     */
    private void navigateToDownloadedArea(TileRegion tileRegion) {
        // Navigate using the metadata stored with the region
        byte[] metadata = getRegionMetadata(tileRegion);
        String currentStyle = (mapboxMap != null && mapboxMap.getStyle() != null)
                ? mapboxMap.getStyle().getStyleURI()
                : "mapbox://styles/mapbox/streets-v12";
        String styleUrl = getRegionStyleUriFromMetadata(metadata) != null ? getRegionStyleUriFromMetadata(metadata) : currentStyle;
        Point center = getRegionCenterFromMetadata(metadata);
        double minZoom = getRegionMinZoomFromMetadata(metadata);

        if (mapboxMap == null) return;
        mapboxMap.getStyle(style -> {
            mapboxMap.loadStyleUri(styleUrl != null ? styleUrl : "mapbox://styles/mapbox/streets-v12", s -> {
                applyStyleAfterToggle();
                if (center != null) {
                    CameraOptions camera = new CameraOptions.Builder()
                            .center(center)
                            .zoom(minZoom > 0 ? minZoom : 10.0)
                            .build();
                    mapboxMap.setCamera(camera);
                    // Re-add HCV layers
                    MapTileLayerUtil.addHCVMapLayers(NewSelectLocationActivity.this, mapboxMap, MapTileLayerUtil.convertPointToLocation(center));
                }
            });
        });
    }

    /**
     * Looks up getMetadata by reflection, so a region class without it yields null instead of
     * failing; a result that is not a byte array also yields null.
     */
    private byte[] getRegionMetadata(TileRegion tileRegion) {
        try {
            java.lang.reflect.Method m = tileRegion.getClass().getMethod("getMetadata");
            Object result = m.invoke(tileRegion);
            if (result instanceof byte[]) {
                return (byte[]) result;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Metadata is read as UTF-8 JSON. A centre needs both FIELD_REGION_LAT and FIELD_REGION_LNG;
     * otherwise, or on a parse error, the result is null.
     */
    private Point getRegionCenterFromMetadata(byte[] metadata) {
        if (metadata == null) return null;
        try {
            String json = new String(metadata, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(json);
            if (obj.has("FIELD_REGION_LAT") && obj.has("FIELD_REGION_LNG")) {
                double lat = obj.getDouble("FIELD_REGION_LAT");
                double lng = obj.getDouble("FIELD_REGION_LNG");
                return Point.fromLngLat(lng, lat);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns FIELD_STYLE_URL from the metadata, or null when it is absent or unreadable.
     */
    private String getRegionStyleUriFromMetadata(byte[] metadata) {
        if (metadata == null) return null;
        try {
            String json = new String(metadata, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(json);
            if (obj.has("FIELD_STYLE_URL")) {
                return obj.getString("FIELD_STYLE_URL");
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Returns 0 when the zoom is absent or unreadable, which navigateToDownloadedArea treats as a
     * request for zoom 10.
     */
    private double getRegionMinZoomFromMetadata(byte[] metadata) {
        if (metadata == null) return 0d;
        try {
            String json = new String(metadata, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(json);
            if (obj.has("FIELD_MIN_ZOOM")) {
                return obj.getDouble("FIELD_MIN_ZOOM");
            }
        } catch (Exception ignored) {
        }
        return 0d;
    }
}
