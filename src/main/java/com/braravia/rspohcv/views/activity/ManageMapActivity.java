/*
 * Shows a Mapbox map that loads HCV layers and GeoJSON for wherever the camera settles, and lets
 * the visible area be downloaded and reopened as an offline tile region. Setup runs from onCreate
 * through initializeComponents to a style load whose callback is onMapReady; that method wires the
 * buttons, the camera listener and a debounce timer that triggers data loads. The download-area
 * button stores the visible ring in application state and opens DownloadAreaActivity. When the
 * activity starts with the isDownload extra, onMapReady calls downloadRegion, which goes through
 * startTileRegionDownload and launchDownloadV10 to a size prompt and then
 * beginConfirmedTileDownload. The isEndNotified flag, the application-wide cameraPosition and
 * areaName, and a persisted OfflineDownload record link the progress UI, back handling and the
 * restore prompt in onResume.
 */
package com.braravia.rspohcv.views.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.displayutil.MapboxUtil;
import com.braravia.rspohcv.helpers.util.AmazonUtil;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.FragmentUtil;
import com.braravia.rspohcv.helpers.util.LocationPuckHelper;
import com.braravia.rspohcv.helpers.util.MapTileLayerUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.util.TileRegionMetadataUtil;
import com.braravia.rspohcv.viewmodels.model.Map;
import com.braravia.rspohcv.viewmodels.model.OfflineDownload;
import com.braravia.rspohcv.viewmodels.service.FinalizingOperationsService;
import com.braravia.rspohcv.viewmodels.service.LocationListeningCallback;
import com.braravia.rspohcv.viewmodels.service.NetworkReceiver;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.fragment.DownloadedAreaFragment;
import com.braravia.rspohcv.views.fragment.MapLegendFragment;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.Gson;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.Value;
import com.mapbox.common.Cancelable;
import com.mapbox.common.MapboxOptions;
import com.mapbox.common.TileRegion;
import com.mapbox.common.TileRegionError;
import com.mapbox.common.TileRegionLoadOptions;
import com.mapbox.common.TileRegionLoadProgress;
import com.mapbox.common.TileRegionLoadProgressCallback;
import com.mapbox.common.TileRegionsCallback;
import com.mapbox.common.TileStore;
import com.mapbox.common.TilesetDescriptor;
import com.mapbox.common.location.DeviceLocationProvider;
import com.mapbox.common.location.LocationObserver;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.OfflineManager;
import com.mapbox.maps.OfflineRegion;
import com.mapbox.maps.StylePackError;
import com.mapbox.maps.StylePackLoadOptions;
import com.mapbox.maps.plugin.Plugin;
import com.mapbox.maps.plugin.compass.CompassPlugin;
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin;
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener;
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * ManageMapActivity
 *
 * Class that manages a map view that will be cached offline.
 *
 */


@SuppressLint({"MissingPermission", "UseCompatLoadingForDrawables"})
public class ManageMapActivity extends BaseActivity implements PermissionsListener, NetworkReceiver.InternetChange, FinalizingOperationsService.AppKilled {

    // Keys of the JSON metadata that downloadRegion and restoreMapDownload attach to a tile
    // region; the getRegion* helpers read the same keys back from OfflineRegion metadata.
    private static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    private static final String JSON_FIELD_REGION_LAT = "FIELD_REGION_LAT";
    private static final String JSON_FIELD_REGION_LNG = "FIELD_REGION_LNG";
    private static final String JSON_FIELD_STYLE_URL = "FIELD_STYLE_URL";
    private static final String JSON_FIELD_MIN_ZOOM = "FIELD_MIN_ZOOM";
    private static final String JSON_FIELD_INITIAL_ZOOM = "FIELD_INITIAL_ZOOM";
    // Charset used to decode OfflineRegion metadata bytes before they are parsed as JSON.
    private static final String JSON_CHARSET = "UTF-8";
    // launchDownloadV10 multiplies the required resource count by this value. For example, 500
    // resources give 30,000,000 bytes, which formatByteSize shows as "28.6 MB".
    private static final long AVERAGE_TILE_BYTES = 60_000L; // approximate bytes per tile for size estimates
    // Created in onCreate. It loads and removes style packs and is the target of the reflective
    // tileset-descriptor lookups.
    private OfflineManager offlineManager;
    // Made visible by startProgress and hidden again by endProgress. It holds the tile progress
    // bar and text.
    private LinearLayout mapDownloadingPanel;
    private LinearLayout downloadAreaButtonPanel;
    private LinearLayout downloadedAreaButtonPanel;
    private ProgressBar progressBar; // generic spinner used for background actions
    private ProgressBar bounceProgressBar; // initial fade-in/out spinner while GeoJSON loads
    private ProgressBar tilesProgressBar;
    private ProgressBar geojsonsProgressBar;
    private TextView tilesProgressTextView;
    private TextView geojsonsProgressTextView;
    private MapView mapView;
    private MapboxMap mapboxMap;
    // Center used for the last GeoJSON request started by the timer. Null forces the next settled
    // camera position to fetch.
    private Point lastGeoJsonRequestCenter;
    private CompassPlugin compassPlugin;
    private Button satelliteButton;
    private ImageView legendButton;
    private ImageView locateButton;
    private PermissionsManager permissionsManager;
    // Read from the intent extra. When true, onMapReady starts downloadRegion with the stored
    // camera. It is cleared when the size prompt is answered or when the timer settles.
    boolean isDownload;
    // The timer compares previousCenter and currentCenter with != (object identity), not by
    // coordinates. The camera listener replaces currentCenter on every change, and onFinish copies
    // it into previousCenter.
    private Point previousCenter;
    private Point currentCenter;
    private Point center;
    // Debounce timer created in onMapReady. It stays null until then, which is why
    // handleInitialLocationFix and onDestroy check it.
    private CountDownTimer countDownTimer;
    // Handle of the confirmed tile download, kept so that the cancel choice in onBackPressed can
    // stop it.
    private Cancelable tileRegionCancelable;
    private LocationListeningCallback callback;
    // Created once in enableLocation and reused, so removing it before adding it again prevents a
    // second registration.
    private LocationObserver deviceLocationObserver;
    private boolean locationUpdatesStarted;
    // scale bar label settings
    private final float labelWidth = 0.33f;
    // Its ratio divides the measured south-edge width in the camera listener before the value is
    // rounded to a 1-2-5-10 step.
    private final ScaleUnit scaleUnit = ScaleUnit.KM;
    // One timestamp is shared by the download-area, downloaded-area, legend and locate buttons, so
    // a tap on any of them blocks the others for 2000 ms.
    private long lastClickTime = 0;
    // True whenever no download is running. startProgress sets it to false and endProgress sets it
    // back, so only the first endProgress call after a start does anything. Back press, onStop and
    // appIsKilled check it.
    private boolean isEndNotified = true;
    // Toggled by the satellite button and passed to MapboxUtil.loadStandardStyle to choose the
    // style.
    private boolean isStreetMap = true;
    // Stays true until the first location fix centers the camera. While it is true, the timer
    // keeps restarting instead of loading data.
    private boolean awaitingInitialFix = true;
    // Indicator listener returned by LocationPuckHelper. It is detached after the first fix and
    // again in onDestroy.
    private OnIndicatorPositionChangedListener initialPositionChangedListener;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are forwarded to the PermissionsManager so that onPermissionResult is called. If
        // none exists yet, one is created first so the result is not dropped.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionsManager != null) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            permissionsManager = new PermissionsManager(this);
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) { }

    @Override
    public void onPermissionResult(boolean granted) {
        // Granted starts device location updates. Denied shows a dialog whose action opens this
        // app's system settings page and finishes the activity.
        if (granted) {
            enableLocation();
        } else {
            promptDialog(getString(R.string.permission_description), getString(R.string.permission_title), null, null, view -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI built from this app's package name makes the settings intent
                // open this app's own details page.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                finish();
            }, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This dialog appears only when device location services are off. Its button requests
        // location permissions, and the rest of onCreate runs either way.
        if (!AppUtil.isLocationEnabled(this)) {
            promptDialog(getString(R.string.dialog_title_gps_required), getString(R.string.dialog_desc_gps_required), null, null, view -> {
                dismissDialog();
                permissionsManager = new PermissionsManager(this);
                permissionsManager.requestLocationPermissions(this);
            }, null);
        }
        Intent data = getIntent();
        // A true value means this launch should start downloading the area saved in
        // RSPOApplication.cameraPosition once the map is ready.
        isDownload = data.getBooleanExtra("isDownload", false);
        // Set the Mapbox access token
        MapboxOptions.setAccessToken(getString(R.string.access_token));

        // Initialize the layout
        setContentView(R.layout.activity_manage_map);

        // The toolbar back action goes through onBackPressed, so open fragments and a running
        // download are handled the same way as the system back key.
        setupToolbar(getString(R.string.toolbar_title_manage_maps), R.mipmap.img_icon_leftchev, 0, onclickListener -> onBackPressed(), null);


        // Initialize Views
        initializeComponents();

        // Initialize Callback
        callback = new LocationListeningCallback(this);

        // Initialize OfflineManager
        offlineManager = new OfflineManager();

        // Show initial loading spinner, hide download button
        bounceProgressBar.setVisibility(View.VISIBLE);
        // The download button stays hidden and dimmed until the timer's onFinish decides the map
        // has settled.
        downloadAreaButtonPanel.setVisibility(View.GONE);
        downloadAreaButtonPanel.setEnabled(false);
        downloadAreaButtonPanel.setAlpha(0.5f);
    }

    // ===========================
    // Initialization
    // ===========================
    @SuppressLint("ClickableViewAccessibility")
    private void initializeComponents() {
        // Looks up the views, wires the two panel buttons and starts the style load. Everything
        // that needs the map happens later in onMapReady, called from the style-load callback.
        mapDownloadingPanel = findViewById(R.id.panel_map_downloading);
        mapDownloadingPanel.setVisibility(View.GONE);
        mapView = findViewById(R.id.mapView);
        progressBar = findViewById(R.id.progressBar);
        bounceProgressBar = findViewById(R.id.progressBar_bounce);
        tilesProgressBar = findViewById(R.id.progressBar_tiles);
        tilesProgressTextView = findViewById(R.id.textView_progress_tiles);
        geojsonsProgressBar = findViewById(R.id.progressBar_geojsons);
        geojsonsProgressTextView = findViewById(R.id.textView_progress_geojsons);
        satelliteButton = findViewById(R.id.button_satellite);
        // Satellite imagery needs the network, so the button starts disabled when offline.
        // networkChange toggles it later.
        if (!AppUtil.isNetworkConnected(this)) {
            satelliteButton.setEnabled(false);
            satelliteButton.setAlpha(0.5f);
        }
        legendButton = findViewById(R.id.button_legend);
        locateButton = findViewById(R.id.button_locate);

        downloadAreaButtonPanel = findViewById(R.id.buttonPanel_download_area);
        downloadAreaButtonPanel.setOnClickListener(onClickListener -> {
            // For rapid soccessive clicks
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }
            // The debounce uses elapsedRealtime. A second tap 1500 ms after the first returns
            // early, and lastClickTime is updated only after the check passes, so ignored taps do
            // not extend the window.
            trackAnalyticsEvent(getString(R.string.analytic_category_manage_map), getString(R.string.analytic_action_start_download_area));
            lastClickTime = SystemClock.elapsedRealtime();
            // mapboxMap is assigned in onMapReady. A tap before then stores no new ring, and
            // DownloadAreaActivity opens with whatever ring the application already holds.
            if (mapboxMap != null) {
                List<Point> points = new ArrayList<>();
                MapboxMap mMap = mapView.getMapboxMap();
                CameraState cameraState = mMap.getCameraState();
                CameraOptions cameraOptions = new CameraOptions.Builder()
                        .center(cameraState.getCenter())
                        .zoom(cameraState.getZoom())
                        .bearing(cameraState.getBearing())
                        .pitch(cameraState.getPitch())
                        .padding(cameraState.getPadding())
                        .build();
                // The bounds come from a camera copied from the current state, including bearing,
                // pitch and padding, so they match what is on screen.
                CoordinateBounds bounds = mMap.coordinateBoundsForCamera(cameraOptions);
                Point sw = bounds.getSouthwest();
                Point ne = bounds.getNortheast();
                // The missing corners are built from the two known ones. With sw at (lng 100, lat
                // 1) and ne at (lng 101, lat 2), se is (101, 1) and nw is (100, 2).
                Point se = Point.fromLngLat(ne.longitude(), sw.latitude());
                Point nw = Point.fromLngLat(sw.longitude(), ne.latitude());
                // Build a closed ring from SW -> SE -> NE -> NW -> SW
                points.add(sw);
                points.add(se);
                points.add(ne);
                points.add(nw);
                points.add(sw);
                // The closed five-point ring is handed to DownloadAreaActivity through the
                // application singleton instead of intent extras.
                RSPOApplication.getInstance().downloadRegionLatLngList = points;
            }
            // Pending HTTP requests are cancelled before the activity finishes, so their callbacks
            // do not touch this map after it is gone.
            OkHttpListener.cancelAllRequest();
            startActivity(new Intent(this, DownloadAreaActivity.class));
            overridePendingTransition(R.anim.enter, R.anim.exit);
            finish();
        });

        downloadedAreaButtonPanel = findViewById(R.id.buttonPanel_downloaded_area);
        downloadedAreaButtonPanel.setOnClickListener(onClickListener -> {
            // For rapid soccessive clicks
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }
            trackAnalyticsEvent(getString(R.string.analytic_category_manage_map), getString(R.string.analytic_action_view_download_area));
            lastClickTime = SystemClock.elapsedRealtime();
            // Starts an asynchronous query of stored tile regions. The fragment opens only when
            // the query returns.
            this.getDownloadedRegionList();
        });

        // Load the map style, then continue in onMapReady
        MapboxMap mMap = mapView.getMapboxMap();
        // The first boolean is passed in the same position as isStreetMap in the satellite toggle.
        // The callback continues setup in onMapReady with this MapboxMap.
        MapboxUtil.loadStandardStyle(this, mapView, mMap, satelliteButton, true, true, () -> this.onMapReady(mMap));
    }

    /**
     * Configures compass/scale bar defaults once the map view is ready.
     */
    private void configureMapChrome() {
        // The compass starts hidden and disabled. The camera listener shows it once the bearing is
        // more than 1 degree off north, and a tap resets the bearing to 0 and hides it again.
        compassPlugin = mapView.getPlugin(Plugin.MAPBOX_COMPASS_PLUGIN_ID);
        if (compassPlugin != null) {
            compassPlugin.setEnabled(false);
            compassPlugin.setPosition(Gravity.START | Gravity.TOP);
            compassPlugin.setFadeWhenFacingNorth(false);
            compassPlugin.setVisibility(false);
            compassPlugin.addCompassClickListener(() -> {
                if (mapboxMap != null) {
                    CameraOptions cameraOptions = new CameraOptions.Builder().bearing(0.0).build();
                    mapboxMap.setCamera(cameraOptions);
                }
                compassPlugin.setVisibility(false);
                compassPlugin.setEnabled(false);
            });
        }
        // The built-in scale bar is turned off because the camera listener keeps
        // textView_scale_bar up to date instead.
        ScaleBarPlugin scaleBarPlugin = mapView.getPlugin(Plugin.MAPBOX_SCALEBAR_PLUGIN_ID);
        if (scaleBarPlugin != null) {
            scaleBarPlugin.setEnabled(false);
        }
    }
    // Called on the UI thread from the location puck's indicator listener. If the first fix was
    // already handled, for example by onNewLocationReceived, it only detaches the listener.
    // Otherwise it centers the camera on the fix, clears lastGeoJsonRequestCenter so the next
    // settle fetches data, and restarts the debounce timer.
    private void handleInitialLocationFix(Point newPoint, LocationComponentPlugin locationPlugin) {
        if (!awaitingInitialFix) {
            if (locationPlugin != null && initialPositionChangedListener != null) {
                locationPlugin.removeOnIndicatorPositionChangedListener(initialPositionChangedListener);
                initialPositionChangedListener = null;
            }
            return;
        }

        // Setting previousCenter and currentCenter to the same object lets the timer's identity
        // check treat the position as settled, unless a later camera change replaces
        // currentCenter.
        awaitingInitialFix = false;
        center = newPoint;
        previousCenter = newPoint;
        currentCenter = newPoint;

        if (mapboxMap != null) {
            double currentZoom = mapboxMap.getCameraState().getZoom();
            // The zoom is raised to at least 12 but never lowered: a camera at 8 moves to 12,
            // while one at 14 stays at 14.
            if (currentZoom < 12.0) {
                currentZoom = 12.0;
            }
            CameraOptions centerUserLocation = new CameraOptions.Builder()
                    .center(newPoint)
                    .zoom(currentZoom)  // zoom of at least 12
                    .build();
            mapboxMap.setCamera(centerUserLocation);
        }

        lastGeoJsonRequestCenter = null; // force a GeoJSON fetch for the initial position

        if (locationPlugin != null && initialPositionChangedListener != null) {
            locationPlugin.removeOnIndicatorPositionChangedListener(initialPositionChangedListener);
            initialPositionChangedListener = null;
        }

        // cancel followed by start restarts the full 1.5 s wait from now. The timer is null only
        // before onMapReady has run.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }
    // Returns false for a null center and true when no fetch has been recorded. Otherwise it
    // returns true when either coordinate moved more than 0.0005 degrees. For example, from (lat
    // 1.0000, lng 100.0000) to (1.0003, 100.0006), only the longitude change of 0.0006 exceeds the
    // limit, so it returns true.
    private boolean shouldFetchGeoJson(Point newCenter) {
        if (newCenter == null) {
            return false;
        }
        if (lastGeoJsonRequestCenter == null) {
            return true;
        }
        double latDiff = Math.abs(newCenter.latitude() - lastGeoJsonRequestCenter.latitude());
        double lngDiff = Math.abs(newCenter.longitude() - lastGeoJsonRequestCenter.longitude());
        return latDiff > 0.0005 || lngDiff > 0.0005;  // ~55m threshold
    }

    private void startTileRegionDownload(@NonNull String regionId,
                                         @NonNull Polygon geometry,
                                         @NonNull Value metadata,
                                         @Nullable String styleUri,
                                         double minZoom,
                                         double maxZoom,
                                         @NonNull OfflineDownload offlineDownload,
                                         boolean confirmSizeBeforeDownload) {
        // At most one descriptor comes back. When the list is empty, the options are built without
        // descriptors and only a warning is logged.
        List<TilesetDescriptor> descriptors = buildTilesetDescriptors(styleUri, minZoom, maxZoom);
        TileRegionLoadOptions.Builder optionsBuilder = new TileRegionLoadOptions.Builder()
                .geometry(geometry)
                .metadata(metadata)
                .acceptExpired(true);
        if (!descriptors.isEmpty()) {
            optionsBuilder.descriptors(descriptors);
        } else {
            Log.w("ManageMapActivity", "Tileset descriptor list empty; offline tiles may be incomplete.");
        }

        // confirmSizeBeforeDownload is true from downloadRegion, which causes a size prompt, and
        // false from restoreMapDownload, which starts loading at once.
        launchDownloadV10(regionId, optionsBuilder.build(), offlineDownload, styleUri, confirmSizeBeforeDownload);
    }

    @NonNull
    private List<TilesetDescriptor> buildTilesetDescriptors(@Nullable String styleUri, double minZoom, double maxZoom) {
        List<TilesetDescriptor> descriptorList = new ArrayList<>();
        if (offlineManager == null) {
            return descriptorList;
        }

        // A null or empty style URI falls back to the streets style so that a descriptor can still
        // be built.
        String safeStyleUri = StringUtil.isNullOrEmpty(styleUri) ? "mapbox://styles/mapbox/streets-v12" : styleUri;

        try {
            try {
                Method builderMethod = offlineManager.getClass().getMethod(
                        "createDefaultTilesetDescriptor",
                        String.class,
                        double.class,
                        double.class);
                // The boxed Double arguments are unboxed by Method.invoke to match the double
                // parameters found above.
                Object descriptor = builderMethod.invoke(offlineManager, safeStyleUri, minZoom, maxZoom);
                // A result that is not a TilesetDescriptor, such as null, is not returned here.
                // Execution falls through to the builder path. It does the same after a logged
                // invocation failure.
                if (descriptor instanceof TilesetDescriptor) {
                    descriptorList.add((TilesetDescriptor) descriptor);
                    return descriptorList;
                }
            } catch (NoSuchMethodException ignored) {
                // Fall back to builder pattern below.
            } catch (Throwable innerError) {
                Log.w("ManageMapActivity", "createDefaultTilesetDescriptor reflection failed", innerError);
            }

            Class<?> optionsClass = Class.forName("com.mapbox.maps.TilesetDescriptorOptions");
            Class<?> builderClass = Class.forName("com.mapbox.maps.TilesetDescriptorOptions$Builder");
            Object builder = builderClass.getDeclaredConstructor().newInstance();

            // Both spellings of the style setter are tried. Whichever exists takes effect, and a
            // missing one is skipped silently by invokeTilesetBuilderSetter.
            invokeTilesetBuilderSetter(builder, builderClass, "styleURI", safeStyleUri, String.class);
            invokeTilesetBuilderSetter(builder, builderClass, "styleUri", safeStyleUri, String.class);
            invokeTilesetBuilderSetter(builder, builderClass, "minZoom", minZoom, double.class, Double.class);
            invokeTilesetBuilderSetter(builder, builderClass, "maxZoom", maxZoom, double.class, Double.class);

            Method buildMethod = builderClass.getMethod("build");
            Object descriptorOptions = buildMethod.invoke(builder);

            Method descriptorMethod = offlineManager.getClass().getMethod("createTilesetDescriptor", optionsClass);
            Object descriptor = descriptorMethod.invoke(offlineManager, descriptorOptions);
            if (descriptor instanceof TilesetDescriptor) {
                descriptorList.add((TilesetDescriptor) descriptor);
            }
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Library does not expose the Tileset Descriptor APIs; continue without descriptors.
        } catch (Throwable error) {
            Log.w("ManageMapActivity", "Fallback tileset descriptor reflection failed", error);
        }

        return descriptorList;
    }

    // Tries each parameter type in order and calls the first public method that matches, then
    // stops. For minZoom with (double, Double), a builder that declares only minZoom(Double) fails
    // the first lookup and succeeds on the second. Any failure other than a missing method is
    // logged and ends the search.
    private void invokeTilesetBuilderSetter(@Nullable Object builder,
                                            @NonNull Class<?> builderClass,
                                            @NonNull String methodName,
                                            @Nullable Object value,
                                            Class<?>... parameterTypes) {
        if (builder == null || builderClass == null || parameterTypes == null) {
            return;
        }
        for (Class<?> parameterType : parameterTypes) {
            if (parameterType == null) {
                continue;
            }
            try {
                Method method = builderClass.getMethod(methodName, parameterType);
                method.invoke(builder, value);
                return;
            } catch (NoSuchMethodException ignored) {
                // Try next signature
            } catch (Throwable error) {
                Log.w("ManageMapActivity", "Tileset descriptor builder invocation failed for method: " + methodName, error);
                return;
            }
        }
    }

    /**
     * Downloads the area shown by the given camera as an offline tile region,
     * asking the user to confirm the estimated size first.
     * @param regionId ID of the tile region
     * @param regionDisplayName name stored in the region metadata
     * @param camera camera that defines the area to download
     */
    private void downloadRegion(@Nullable String regionId,
                                @Nullable String regionDisplayName,
                                @NonNull CameraOptions camera) {
        // Does nothing until onMapReady has set the map. The rest runs inside the style callback,
        // so the current style URI is available.
        if (mapboxMap == null) {
            return;
        }

        mapboxMap.getStyle(style -> {
            String styleURI = style.getStyleURI();
            // The bounds are taken from the requested camera before the map moves, so they
            // describe the saved view rather than the current one.
            CoordinateBounds bounds = mapboxMap.coordinateBoundsForCamera(camera);

            // Move the camera to the requested bounds before capturing zoom limits.
            mapboxMap.setCamera(camera);

            // The target zoom comes from the camera, then from the live camera state. A NaN or
            // non-positive value falls back to 10.
            Double targetZoomValue = camera != null ? camera.getZoom() : null;
            double targetZoom = targetZoomValue != null ? targetZoomValue : mapboxMap.getCameraState().getZoom();
            if (Double.isNaN(targetZoom) || targetZoom <= 0) {
                targetZoom = 10.0;
            }

            // Zoom limits come from the map's bounds options. minZoom is clamped to at least 0,
            // and maxZoom is raised to at least the target and minZoom. With limits 0 and 22 and a
            // target of 14, the range is 0 to 22. With a NaN maximum, it becomes 14.
            double minZoom = mapboxMap.getBounds().getMinZoom();
            if (Double.isNaN(minZoom)) {
                minZoom = 0;
            }

            double maxZoom = mapboxMap.getBounds().getMaxZoom();
            if (Double.isNaN(maxZoom)) {
                maxZoom = targetZoom;
            }

            minZoom = Math.max(0, minZoom);
            maxZoom = Math.max(Math.max(targetZoom, minZoom), maxZoom);

            // This record is persisted only when the size prompt is confirmed. onResume and
            // restoreMapDownload rebuild the download from these fields.
            OfflineDownload offlineDownload = new OfflineDownload(
                    getResources().getDisplayMetrics().density,
                    minZoom,
                    maxZoom,
                    targetZoom,
                    regionDisplayName,
                    styleURI,
                    bounds.north(),
                    bounds.east(),
                    bounds.south(),
                    bounds.west()
            );

            // --- Build geometry Polygon from bounds (lng,lat order) ---
            Point sw = bounds.getSouthwest();       // (lng: west, lat: south)
            Point ne = bounds.getNortheast();       // (lng: east, lat: north)
            Point nw = Point.fromLngLat(sw.longitude(), ne.latitude()); // north-west
            Point se = Point.fromLngLat(ne.longitude(), sw.latitude()); // south-east
            List<Point> ring = new ArrayList<>();
            ring.add(sw);
            ring.add(se);
            ring.add(ne);
            ring.add(nw);
            ring.add(sw); // close the ring
            Polygon polygon = Polygon.fromLngLats(Collections.singletonList(ring));

            // Region metadata serialized as a small JSON object (string value)
            Point regionCenter = bounds.center();
            double cLat = regionCenter.latitude();
            double cLng = regionCenter.longitude();
            // Backslashes are escaped before quotes. With the opposite order, the backslash added
            // for a quote would be doubled again. For example, a"b becomes a\"b.
            String nameForJson = regionDisplayName == null ? "" : regionDisplayName.replace("\\", "\\\\").replace("\"", "\\\"");
            String styleForJson = styleURI == null ? "" : styleURI.replace("\\", "\\\\").replace("\"", "\\\"");
            // Numbers are printed with Java's double formatting, so a minimum zoom of 0 appears as
            // 0.0. The string must stay valid JSON for Value.fromJson and for the JSONObject
            // readers below.
            String metadataJson = "{"
                    + "\"" + JSON_FIELD_REGION_NAME + "\":\"" + nameForJson + "\","
                    + "\"" + JSON_FIELD_REGION_LAT + "\":" + cLat + ","
                    + "\"" + JSON_FIELD_REGION_LNG + "\":" + cLng + ","
                    + "\"" + JSON_FIELD_STYLE_URL + "\":\"" + styleForJson + "\","
                    + "\"" + JSON_FIELD_MIN_ZOOM + "\":" + minZoom + ","
                    + "\"" + JSON_FIELD_INITIAL_ZOOM + "\":" + targetZoom
                    + "}";

            // Value.fromJson returns an Expected, and only its value side is used as the region
            // metadata.
            Value metadata = Value.fromJson(metadataJson).getValue();

            // Passing true makes launchDownloadV10 ask the user to confirm the estimated size
            // before the real download.
            startTileRegionDownload(
                    regionId,
                    polygon,
                    metadata,
                    styleURI,
                    minZoom,
                    maxZoom,
                    offlineDownload,
                    true
            );
        });
    }

    /**
     * Downloads the GeoJSON files of the given maps from S3 and caches the map list
     * once all downloads have completed.
     */
    private void downloadGeoJsonFile_(Context context, List<Map> mapList) {
        // One-element arrays hold the counters so the anonymous listeners can change them. One S3
        // transfer is started per map with a non-empty URL. Each COMPLETED state appends that map
        // to the cached list, and when the completed count equals mapList.size() the combined list
        // is saved.
        long[] downloadSize = {0L};
        long[] downloadedSize = {0L};
        boolean[] isSizeComputed = {false};
        int[] downloadProcess = {0};
        CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
        List<Map> cachedMapList = cacheManagerUtil.getMapData(context);
        HashMap<Integer, Long> downloadSizeList = new HashMap<>();
        List<Map> finalCachedMapList = (cachedMapList == null) ? new ArrayList<>() : cachedMapList;
        if(mapList != null && mapList.size() > 0) {
            for (Map map : mapList) {
                if(!StringUtil.isNullOrEmpty(map.getMapUrl())) {
                    // The target file is the app's external files directory, then a geoJson
                    // folder, then the file name guessed from the map URL.
                    File geoJsonFile = new File(context.getExternalFilesDir("/") + "/geoJson/" + URLUtil.guessFileName(map.getMapUrl(), null, null));
                    // The S3 key is the text after the last ".com/" in the URL. If that marker is
                    // absent, lastIndexOf returns -1 and substring(4) drops only the first four
                    // characters.
                    String filename = map.getMapUrl().substring(map.getMapUrl().lastIndexOf(".com/") + 5);
                    // Initialize Amazon Connection
                    AmazonS3Client s3Client = new AmazonS3Client(AmazonUtil.getCredentialsProvider());
                    TransferUtility transferUtility = new TransferUtility(s3Client, context);
                    TransferObserver transferObserver = transferUtility.download(
                            AmazonUtil.BUCKET_NAME,  // The bucket to download from
                            filename,    // The key for the object to download
                            geoJsonFile  // The file to download to
                    );
                    transferObserver.setTransferListener(new TransferListener() {

                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            // Only COMPLETED advances the count. onError only logs, so a failed
                            // transfer never adds its map.
                            if (state == TransferState.COMPLETED) {
                                Log.i("### Download: ", "Completed");
                                downloadProcess[0] = downloadProcess[0] + 1;
                                finalCachedMapList.add(map);

                                if(downloadProcess[0] == mapList.size()) {
                                    CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
                                    cacheManagerUtil.saveMapData(ManageMapActivity.this, finalCachedMapList.toArray(new Map[finalCachedMapList.size()]));
                                }
                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            // Each transfer's total size is recorded under its id the first time
                            // bytesTotal is positive. Once every map has an entry, the totals are
                            // summed and logged once, and later callbacks only log progress.
                            if(bytesCurrent > 0)
                                downloadedSize[0] = downloadedSize[0] + bytesCurrent;

                            if(downloadSizeList.size() == mapList.size()) {
                                if(!isSizeComputed[0]) {
                                    isSizeComputed[0] = true;
                                    for (java.util.Map.Entry<Integer, Long> entry : downloadSizeList.entrySet()){
                                        downloadSize[0] = downloadSize[0] + entry.getValue();
                                    }
                                    Log.i("### Size: ", String.valueOf(downloadSize[0]) + " : " + formatByteSize(downloadSize[0]));
                                } else {
                                    Log.i("### Progress", "Current: " + bytesCurrent + ", " + bytesTotal);
                                }
                            } else {
                                if(!downloadSizeList.containsKey(id) && bytesTotal > 0)
                                    downloadSizeList.put(id, bytesTotal);
                            }
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            Log.i("### Failed", "Failed");
                        }

                    });
                }

            }
        }

    }

    // Locks the screen for the download: gestures and all five buttons are disabled, isEndNotified
    // becomes false, and the progress panel is shown. It may be called from any thread.
    final void startProgress() {
        runOnUiThreadIfNeeded(() -> {
            // Disable the button until the download has completed or failed.
            MapboxUtil.disableGestures(mapView);
            downloadAreaButtonPanel.setEnabled(false);
            downloadedAreaButtonPanel.setEnabled(false);
            locateButton.setEnabled(false);
            legendButton.setEnabled(false);
            satelliteButton.setEnabled(false);
            isEndNotified = false;
            mapDownloadingPanel.setVisibility(View.VISIBLE);
            tilesProgressBar.setVisibility(View.VISIBLE);
        });
    }

    // Updates the bar and the formatted percentage text on the UI thread. The value is expected to
    // be 0 to 100.
    final void setTilesPercentage(int percentage) {
        runOnUiThreadIfNeeded(() -> {
            tilesProgressBar.setProgress(percentage);
            tilesProgressTextView.setText(String.format(Locale.getDefault(), getString(R.string.map_download_in_progress_tiles), percentage));
        });
    }

    private void setGeojsonsPercentage(int percentage) {
        runOnUiThreadIfNeeded(() -> {
            geojsonsProgressBar.setProgress(percentage);
            geojsonsProgressTextView.setText(String.format(Locale.getDefault(), getString(R.string.map_download_in_progress_geojson), percentage));
        });
    }

    // Only the first call after startProgress has any effect, because isEndNotified guards it. On
    // success the persisted OfflineDownload is cleared and a completion dialog appears. On failure
    // the record is kept, so onResume can offer to restore it.
    private void endProgress(boolean isComplete) {
        runOnUiThreadIfNeeded(() -> {
            if (!isEndNotified) {
                // Re-enable the button.
                MapboxUtil.enableGestures(mapView);
                downloadAreaButtonPanel.setEnabled(true);
                downloadedAreaButtonPanel.setEnabled(true);
                locateButton.setEnabled(true);
                legendButton.setEnabled(true);
                satelliteButton.setEnabled(true);
                isEndNotified = true;
                mapDownloadingPanel.setVisibility(View.GONE);
                tilesProgressBar.setVisibility(View.GONE);

                if (isComplete) {
                    CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
                    cacheManagerUtil.saveOfflineDownload(this, null);
                    // Show "Download completed" dialog
                    promptDialog(
                            getString(R.string.dialog_title_download_complete),
                            getString(R.string.dialog_desc_download_complete),
                            null,
                            null,
                            v -> dismissDialog()
                            , null
                    );
                }
            }
        });
    }


    // Estimates the size by starting a real loadTileRegion and reading the first progress report
    // that has a positive required-resource count. It then shows a yes/no dialog with the
    // estimate. Without confirmation, as in the restore path, it goes straight to
    // beginConfirmedTileDownload. estimateHandled ensures the dialog is shown only once per call.
    private void launchDownloadV10(@NonNull String regionId,
                                   @NonNull TileRegionLoadOptions options,
                                   @NonNull OfflineDownload offlineDownload,
                                   @Nullable String styleUri,
                                   boolean confirmSizeBeforeDownload) {
        TileStore tileStore = TileStore.create();
        if (!confirmSizeBeforeDownload) {
            beginConfirmedTileDownload(tileStore, regionId, options, styleUri);
            return;
        }

        final Cancelable[] estimateCancelable = new Cancelable[1];
        final boolean[] estimateHandled = {false};
        estimateCancelable[0] = tileStore.loadTileRegion(
                regionId,
                options,
                new TileRegionLoadProgressCallback() {
                    @Override
                    public void run(@NonNull TileRegionLoadProgress progress) {
                        long requiredResources = progress.getRequiredResourceCount();
                        if (requiredResources <= 0 || estimateHandled[0]) {
                            return;
                        }
                        estimateHandled[0] = true;
                        // The estimate is the resource count times AVERAGE_TILE_BYTES. For
                        // example, 120 resources give 7,200,000 bytes, shown as "6.9 MB".
                        long tilesCount = requiredResources;
                        long estimatedBytes = tilesCount * AVERAGE_TILE_BYTES;
                        runOnUiThreadIfNeeded(() -> {
                            promptDataButtonsDialog(
                                    getString(R.string.dialog_title_download_size),
                                    getString(R.string.dialog_desc_download_size_1),
                                    getString(R.string.dialog_desc_download_size_2),
                                    formatByteSize(estimatedBytes),
                                    getString(R.string.yes),
                                    getString(R.string.no),
                                    v1 -> {
                                        dismissDialog();
                                        // Yes: the estimating load is cancelled and the
                                        // OfflineDownload is persisted for restore. The partly
                                        // loaded region is removed, and the confirmed download
                                        // starts only in the removal callback, so it begins from
                                        // an empty region. The progress UI is shown immediately.
                                        isDownload = false;
                                        if (estimateCancelable[0] != null) {
                                            estimateCancelable[0].cancel();
                                        }
                                        CacheManagerUtil cacheManagerUtil1 = CacheManagerUtil.getInstance();
                                        cacheManagerUtil1.saveOfflineDownload(ManageMapActivity.this, offlineDownload);
                                        RSPOApplication.getInstance().areaName = null;

                                        tileStore.removeTileRegion(regionId, removeResult -> beginConfirmedTileDownload(tileStore, regionId, options, styleUri));
                                        runOnUiThreadIfNeeded(() -> {
                                            startProgress();
                                            setTilesPercentage(0);
                                        });
                                    },
                                    v1 -> {
                                        // No: the estimating load is cancelled and its region
                                        // removed. The persisted record and the application-wide
                                        // camera and area name are cleared, so a later onMapReady
                                        // does not start the download again.
                                        dismissDialog();
                                        isDownload = false;
                                        if (estimateCancelable[0] != null) {
                                            estimateCancelable[0].cancel();
                                        }
                                        tileStore.removeTileRegion(regionId, removeResult -> {
                                        });
                                        CacheManagerUtil cacheManagerUtil1 = CacheManagerUtil.getInstance();
                                        cacheManagerUtil1.saveOfflineDownload(ManageMapActivity.this, null);
                                        RSPOApplication.getInstance().cameraPosition = null;
                                        RSPOApplication.getInstance().areaName = null;
                                    }
                            );
                        });
                    }
                },
                result -> {
                    // Errors are reported only if no dialog has been shown yet. The flag
                    // suppresses the error that can follow the cancel calls above.
                    if (result.isError() && !estimateHandled[0]) {
                        TileRegionError error = result.getError();
                        Log.e("ManageMapActivity", "Tile region size estimate failed: " + (error != null ? error.getMessage() : "unknown"));
                        runOnUiThreadIfNeeded(() -> Toast.makeText(ManageMapActivity.this, "Download failed", Toast.LENGTH_LONG).show());
                    }

                });
    }

    // The style pack and the tile region load at the same time. A style pack failure ends the
    // progress as failed. The tile result ends it as failed or complete, and because endProgress
    // acts only once, whichever result arrives first decides.
    final void beginConfirmedTileDownload(@NonNull TileStore tileStore,
                                          @NonNull String regionId,
                                          @NonNull TileRegionLoadOptions options,
                                          @Nullable String styleUri) {
        runOnUiThreadIfNeeded(() -> setTilesPercentage(0));
        offlineManager.loadStylePack(
                styleUri,
                new StylePackLoadOptions.Builder().build(),
                progress -> {
                },
                result -> {
                    if (result.isError()) {
                        StylePackError error = result.getError();
                        Log.e("ManageMapActivity", "Style pack load failed: " + (error != null ? error.getMessage() : "unknown"));
                        endProgress(false);
                    }
                }
        );

        // The handle is kept so the cancel choice in onBackPressed can stop this load.
        tileRegionCancelable = tileStore.loadTileRegion(
                regionId,
                options,
                new TileRegionLoadProgressCallback() {
                    @Override
                    public void run(@NonNull TileRegionLoadProgress progress) {
                        long required = progress.getRequiredResourceCount();
                        long completed = progress.getCompletedResourceCount();
                        if (required > 0) {
                            // Progress is completed over required, times 100, rounded. For
                            // example, 37 of 120 gives 30.83, shown as 31%.
                            double percentage = (completed * 100.0) / required;
                            runOnUiThreadIfNeeded(() -> setTilesPercentage((int) Math.round(percentage)));
                        }
                    }
                },
                result -> {
                    if (result.isError()) {
                        TileRegionError error = result.getError();
                        Log.e("ManageMapActivity", "Tile region load failed: " + (error != null ? error.getMessage() : "unknown"));
                        endProgress(false);
                    } else {
                        endProgress(true);
                    }
                });
    }

    // Queries every stored tile region and stores the result in the application singleton. A null
    // result or an error leaves an empty array. The fragment opens on the UI thread in both cases.
    private void getDownloadedRegionList() {
        TileStore tileStore = TileStore.create();
        tileStore.getAllTileRegions(new TileRegionsCallback() {
            @Override
            public void run(@NonNull Expected<TileRegionError, List<TileRegion>> expected) {
                runOnUiThreadIfNeeded(() -> {
                    if (expected.isValue()) {
                        List<TileRegion> regions = expected.getValue();
                        RSPOApplication.getInstance().tileRegions = regions != null ? regions.toArray(new TileRegion[0]) : new TileRegion[0];
                    } else {
                        TileRegionError error = expected.getError();
                        Log.e("ManageMapActivity", "Failed to get tile regions: " + (error != null ? error.getMessage(): "unknown"));
                        RSPOApplication.getInstance().tileRegions = new TileRegion[0];
                    }

                    Fragment fragment = new DownloadedAreaFragment();
                    FragmentUtil.openNewFragment(ManageMapActivity.this, fragment,
                            R.anim.enter, R.anim.exit, R.id.panel_stacked_fragment_manage_map, "DOWNLOADED_AREA");
                });
            }
        });
    }


    /**
     * Loads the stored style of an offline region and moves the camera to its center.
     * @param offlineRegion region to navigate to
     */
    public void navigateToDownloadedArea(OfflineRegion offlineRegion) {
        // Shows a blocking progress dialog and, once the current style is available, removes every
        // layer whose id starts with "hcv". It then loads the region's stored style, centers the
        // camera and adds the HCV layers again. The dialog is dismissed in the style-load callback
        // even when no center is stored.
        showNonCancelableProgressDialog();
        mapboxMap.getStyle(style ->
        {
            // Each removal is wrapped separately, so one failing layer does not stop the others
            // from being removed.
            style.getStyleLayers().forEach(styleLayerInfo -> {
                if (styleLayerInfo.getId().startsWith("hcv")) {
                    try {
                        style.removeStyleLayer(styleLayerInfo.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            String regionStyleUri = getRegionStyleUri(offlineRegion);
            Point center = getRegionCenter(offlineRegion);
            double initialDownloadZoom = getRegionMinZoom(offlineRegion);
            String targetStyle = regionStyleUri != null ? regionStyleUri : "mapbox://styles/mapbox/streets-v12";

            // getRegionMinZoom returns 0 when no usable zoom is stored, and that case falls back
            // to zoom 10.
            double effectiveInitialZoom = initialDownloadZoom > 0 ? initialDownloadZoom : 10.0;

            mapboxMap.loadStyleUri(targetStyle, newStyle -> {
                if (center != null) {
                    CameraOptions options = new CameraOptions.Builder()
                            .center(center)
                            .zoom(effectiveInitialZoom)
                            .build();

                    mapboxMap.setCamera(options);
                    MapTileLayerUtil.addHCVMapLayers(this, mapboxMap, MapTileLayerUtil.convertPointToLocation(center));
                }
                dismissProgressDialog();
            });
        });
    }

    /**
     * Navigate to a downloaded area using the ID of the given TileRegion.
     */
    public void navigateToDownloadedArea(@NonNull TileRegion tileRegion) {
        String id = null;
        // Any exception from getId is ignored. A missing or empty id is logged, and the method
        // returns before any dialog is shown.
        try { id = tileRegion.getId(); } catch (Throwable ignored) {}
        if (StringUtil.isNullOrEmpty(id)) {
            Log.e("ManageMapActivity", "TileRegion missing id; cannot navigate.");
            return;
        }
        navigateToDownloadedArea(id);
    }

    /**
     * Navigate to a downloaded area given its TileRegion ID. Uses TileRegionMetadataUtil
     * to discover style and center before loading and caching the offline area.
     */
    public void navigateToDownloadedArea(String regionId) {
        // The dialog shown here is dismissed on both paths: through applyTileRegionMetadata on
        // success and directly in onError.
        showNonCancelableProgressDialog();
        TileStore tileStore = TileStore.create();

        TileRegionMetadataUtil.fetchTileRegionMetadata(tileStore, regionId, new TileRegionMetadataUtil.TileRegionMetadataResultCallback() {
            @Override
            public void onSuccess(@NonNull TileRegionMetadataUtil.TileRegionMetadata metadata) {
                runOnUiThreadIfNeeded(() -> applyTileRegionMetadata(metadata));
            }

            @Override
            public void onError(@Nullable TileRegionError error) {
                runOnUiThreadIfNeeded(() -> {
                    Log.e("ManageMapActivity", "Failed to load tile region metadata: " + (error != null ? error.getMessage() : "unknown"));
                    dismissProgressDialog();
                });
            }
        });
    }

    // The zoom is the stored initial zoom when it is positive, otherwise the stored minimum zoom.
    // Any result below 1 or NaN becomes 10. For example, initial 14 gives 14; a NaN initial with
    // minimum 8 gives 8; initial 0.5 is picked first and then replaced by 10.
    private void applyTileRegionMetadata(@NonNull TileRegionMetadataUtil.TileRegionMetadata metadata) {
        if (mapboxMap == null) {
            dismissProgressDialog();
            return;
        }

        // When the metadata has no style, the current style URI is used, or the streets style when
        // the map has no style.
        String fallbackStyle = mapboxMap.getStyle() != null ? mapboxMap.getStyle().getStyleURI() : "mapbox://styles/mapbox/streets-v12";
        String styleUri = !StringUtil.isNullOrEmpty(metadata.getStyleUrl()) ? metadata.getStyleUrl() : fallbackStyle;
        Point center = metadata.getCenter();
        double storedMinZoom = metadata.getMinZoom();
        double storedInitialZoom = metadata.getInitialZoom();
        double zoom = !Double.isNaN(storedInitialZoom) && storedInitialZoom > 0 ? storedInitialZoom : storedMinZoom;

        if (Double.isNaN(zoom) || zoom <= 0 || zoom < 1.0) {
            zoom = 10.0;
        }

        Log.d("ManageMapActivity", "Applying offline region metadata - storedMinZoom: " +
                storedMinZoom + ", storedInitialZoom: " + storedInitialZoom + ", resolvedZoom: " + zoom +
                ", center: " + (center != null ? center.latitude() + "," + center.longitude() : "null") +
                ", style: " + styleUri);

        // The resolved zoom is copied into an effectively final local so the lambdas below can use
        // it.
        double finalZoom = zoom;
        mapboxMap.getStyle(style -> {
            if (style != null) {
                try {
                    style.getStyleLayers().forEach(layerInfo -> {
                        if (layerInfo.getId().startsWith("hcv")) {
                            try {
                                style.removeStyleLayer(layerInfo.getId());
                            } catch (Exception ignored) {}
                        }
                    });
                } catch (Throwable ignored) {}
            }

            // An empty URI is replaced again here, since the current style's URI can itself be
            // empty.
            mapboxMap.loadStyleUri(StringUtil.isNullOrEmpty(styleUri) ? "mapbox://styles/mapbox/streets-v12" : styleUri, loadedStyle -> {
                if (center != null) {
                    CameraOptions opts = new CameraOptions.Builder().center(center).zoom(finalZoom).build();
                    mapboxMap.setCamera(opts);
                    MapTileLayerUtil.addHCVMapLayers(this, mapboxMap, MapTileLayerUtil.convertPointToLocation(center));
                }
                dismissProgressDialog();
            });
        });
    }

    // Shows the shared spinner, removes the tile region, then removes the style pack when an id is
    // given. The removal result is not checked, and style-pack errors are only logged. The spinner
    // is hidden on the UI thread. isNotify controls both the toast and the update of an open
    // DownloadedAreaFragment.
    public void deleteDownloadedArea(String regionId, String stylePackId, boolean isNotify) {
        // Non-cancelable spinner (simple)
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        TileStore tileStore = TileStore.create();
        tileStore.removeTileRegion(regionId, expected -> {
            // attempt to remove the style pack if method exists
            try {
                if (offlineManager != null && !StringUtil.isNullOrEmpty(stylePackId)) {
                    offlineManager.removeStylePack(stylePackId);
                }
            } catch (Throwable t) {
                Log.w("OfflineDelete", "removeStylePack call failed or not available: " + t.getMessage());
            }

            runOnUiThreadIfNeeded(() -> {
                progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(false);
                if (isNotify) {
                    if (DownloadedAreaFragment.isActive) {
                        DownloadedAreaFragment.updateTileRegionList(regionId);
                    }
                    Toast.makeText(ManageMapActivity.this, "Offline map deleted", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Get center from region metadata JSON
     */
    public Point getRegionCenter(OfflineRegion region) {
        // Returns null when the metadata is null, either coordinate key is missing, or the JSON
        // fails to parse. Point.fromLngLat takes longitude first.
        try {
            byte[] metaBytes = region.getMetadata();
            if (metaBytes == null) return null;
            String metaJson = new String(metaBytes, JSON_CHARSET);
            JSONObject props = new JSONObject(metaJson);
            if (props.has(JSON_FIELD_REGION_LAT) && props.has(JSON_FIELD_REGION_LNG)) {
                double lat = props.getDouble(JSON_FIELD_REGION_LAT);
                double lng = props.getDouble(JSON_FIELD_REGION_LNG);
                return Point.fromLngLat(lng, lat);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Get styleUri from region metadata JSON
     */
    public String getRegionStyleUri(OfflineRegion region) {
        // Returns the stored style URI, or null when there is no metadata, no key, or a parse
        // failure.
        try {
            byte[] metaBytes = region.getMetadata();
            if (metaBytes == null) return null;
            String metaJson = new String(metaBytes, JSON_CHARSET);
            JSONObject props = new JSONObject(metaJson);
            if (props.has(JSON_FIELD_STYLE_URL)) {
                return props.getString(JSON_FIELD_STYLE_URL);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Get min and initial zoom values from region metadata JSON.
     */
    public double getRegionMinZoom(OfflineRegion region) {
        // Prefers the initial zoom and falls back to the minimum zoom. Values below 1 are skipped,
        // and 0 means neither is usable. For example, initial 0.5 with minimum 6 returns 6.
        try {
            byte[] metaBytes = region.getMetadata();
            if (metaBytes == null) return 0;
            String metaJson = new String(metaBytes, JSON_CHARSET);
            JSONObject props = new JSONObject(metaJson);

            if (props.has(JSON_FIELD_INITIAL_ZOOM)) {
                double initial = props.getDouble(JSON_FIELD_INITIAL_ZOOM);
                if (!Double.isNaN(initial) && initial >= 1) {
                    return initial;
                }
            }

            if (props.has(JSON_FIELD_MIN_ZOOM)) {
                double min = props.getDouble(JSON_FIELD_MIN_ZOOM);
                if (!Double.isNaN(min) && min >= 1) {
                    return min;
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return 0;
    }

    public String getRegionName(OfflineRegion region) {
        // Null metadata, a parse error or a missing name all throw inside this try, so each falls
        // back to "Region " plus the region identifier.
        try {
            byte[] metaBytes = region.getMetadata();
            String metaJson = new String(metaBytes, JSON_CHARSET);
            JSONObject props = new JSONObject(metaJson);
            String name = props.getString(JSON_FIELD_REGION_NAME);
            return name;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return "Region " + region.getIdentifier();
    }

    /**
     * Configures the location puck once the ACCESS LOCATION permissions have been granted.
     */
    @SuppressLint("MissingPermission")
    private void enableLocationComponent(boolean showLocationPuck) {
        // Runs only when location permissions are granted. The current indicator listener is
        // passed in and replaced by the one the helper returns. The first-fix callback is moved to
        // the UI thread.
        if (PermissionsManager.areLocationPermissionsGranted(this)) {
            initialPositionChangedListener = LocationPuckHelper.configureLocationComponent(
                    mapView,
                    showLocationPuck,
                    awaitingInitialFix,
                    initialPositionChangedListener,
                    (point, plugin) -> runOnUiThread(() -> handleInitialLocationFix(point, plugin))
            );
        }
    }

    public void onMapReady(MapboxMap map) {
        // From here on, mapboxMap is non-null, which the click handlers, downloadRegion and the
        // timer rely on.
        this.mapboxMap = map;

        configureMapChrome();
        mapboxMap.getCameraState().getCenter();
        // Restores the camera saved by the camera listener, so a recreated activity reopens the
        // previous view.
        if (RSPOApplication.getInstance().cameraPosition != null) {
            Log.d("PEOWGJpewjogwe", new Gson().toJson(RSPOApplication.getInstance().cameraPosition));
            mapboxMap.setCamera(RSPOApplication.getInstance().cameraPosition);
        }

        // The satellite toggle is not debounced and reloads the style chosen by the flipped
        // isStreetMap.
        satelliteButton.setOnClickListener(onClickListener -> {
            trackAnalyticsEvent(getString(R.string.analytic_category_manage_map), getString(R.string.analytic_action_toggle_satelite));
            isStreetMap = !isStreetMap;
            MapboxUtil.loadStandardStyle(this, mapView, mapboxMap, satelliteButton, isStreetMap, true, null);
        });

        legendButton.setOnClickListener(onClickListener -> {
            // For rapid soccessive clicks
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }
            trackAnalyticsEvent(getString(R.string.analytic_category_manage_map), getString(R.string.analytic_action_tap_legend));
            lastClickTime = SystemClock.elapsedRealtime();
            lastClickTime = SystemClock.elapsedRealtime();
            Fragment fragment = new MapLegendFragment();
            FragmentUtil.openNewFragment(this, fragment,
                    R.anim.push_up, R.anim.normal, R.id.panel_stacked_fragment_manage_map, "MAP_LEGEND");
        });

        locateButton.setOnClickListener(onClickListener -> {
            // For rapid soccessive clicks
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            // With location services off, it asks for permissions through the dialog. Otherwise it
            // centers on the last known location. A non-street style is first replaced by the
            // streets style, and the puck is re-enabled in the load callback before centering.
            if (!AppUtil.isLocationEnabled(this)) {
                promptDialog(getString(R.string.dialog_title_gps_required), getString(R.string.dialog_desc_gps_required), null, null, view -> {
                    dismissDialog();
                    permissionsManager = new PermissionsManager(this);
                    permissionsManager.requestLocationPermissions(this);
                }, null);
            } else {
                String currentStyleUri = mapboxMap.getStyle() != null ? mapboxMap.getStyle().getStyleURI() : null;
                boolean isStreetStyle = currentStyleUri != null && "mapbox://styles/mapbox/streets-v12".equals(currentStyleUri);

                if (isStreetStyle) {
                    accessLocationComponent(mapboxMap);
                } else {
                    mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", newStyle -> {
                        enableLocationComponent(true);
                        accessLocationComponent(mapboxMap);
                    });
                }
            }
        });

        locationTracking();

        // Seeds both centers from the starting camera so the first timer finish can compare them.
        previousCenter = mapboxMap.getCameraState().getCenter();
        currentCenter = previousCenter;

        // Once the style is ready, the location puck is configured. HCV layers load here only if
        // the first fix has already arrived; otherwise the timer loads them later.
        mapboxMap.getStyle(style -> {
            // Get an instance of the component
            enableLocationComponent(true);
            // Load HCV layers for the current center once the initial fix is done
            if (!awaitingInitialFix) {
                Point staticPoint = mapboxMap.getCameraState().getCenter();
                MapTileLayerUtil.addHCVMapLayers(this, mapboxMap, MapTileLayerUtil.convertPointToLocation(staticPoint));
            }
        });

        // Countdown timer to delay loading of HCV Map Layer to avoid overloading the system
        // Delayed for 1.5 sec.
        countDownTimer = new CountDownTimer(1500, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (awaitingInitialFix) {
                    countDownTimer.start();
                    return;
                }
                if (previousCenter != currentCenter) {
                    previousCenter = currentCenter;
                    countDownTimer.start();
                } else {
                    enableLocationComponent(true);
                    Point onFinishedCenter = mapboxMap.getCameraState().getCenter();
                    center = onFinishedCenter;
                    // Below zoom 6 no HCV data is requested or drawn. Offline, layers are built
                    // from cached data for the center instead of requesting GeoJSON.
                    if (mapboxMap.getCameraState().getZoom() >= 6.0) {
                        if (AppUtil.isNetworkConnected(ManageMapActivity.this)) {
                            // Request GeoJSON only when center has moved enough or no prior request exists
                            if (shouldFetchGeoJson(onFinishedCenter)) {
                                mapGeoJsonGetRequest(onFinishedCenter, mapboxMap);
                                // The center is recorded only when a request is actually made, so
                                // small drifts keep being measured from the last fetch.
                                lastGeoJsonRequestCenter = onFinishedCenter;
                            }
                        } else {
                            MapTileLayerUtil.addHCVMapLayers(ManageMapActivity.this, mapboxMap, MapTileLayerUtil.convertPointToLocation(onFinishedCenter));
                        }
                    }
                    // After first load, show download button instead of spinner
                    if (!isDownload && AppUtil.isNetworkConnected(ManageMapActivity.this)) {
                        bounceProgressBar.setVisibility(View.GONE);
                        downloadAreaButtonPanel.setVisibility(View.VISIBLE);
                        downloadAreaButtonPanel.setEnabled(true);
                        downloadAreaButtonPanel.setAlpha(1.0f);
                    } else {
                        isDownload = false;
                    }
                }
            }
        };

        TextView textView_scale_bar = findViewById(R.id.textView_scale_bar);
        textView_scale_bar.setText("200 m");
        // Runs on every camera change. It updates compass visibility, cancels in-flight HTTP
        // requests, replaces currentCenter, shows the spinner, restarts the debounce timer,
        // recomputes the scale label and saves the camera in the application singleton.
        mapboxMap.addOnCameraChangeListener(onCameraChangedCallback -> {
            if (compassPlugin != null) {
                boolean isVisible = Math.abs(mapboxMap.getCameraState().getBearing()) > 1.0;
                compassPlugin.setVisibility(isVisible);
                compassPlugin.setEnabled(isVisible);
            }

            CameraOptions cameraOptions = MapboxUtil.getCameraOptions(mapboxMap);
            OkHttpListener.cancelAllRequest();
            currentCenter = mapboxMap.getCameraState().getCenter();

            // Reset and show loading spinner, hide download button
            bounceProgressBar.setVisibility(View.VISIBLE);
            downloadAreaButtonPanel.setVisibility(View.GONE);
            downloadAreaButtonPanel.setEnabled(false);
            downloadAreaButtonPanel.setAlpha(0.5f);

            countDownTimer.cancel();
            countDownTimer.start();


            CoordinateBounds bounds = mapboxMap.coordinateBoundsForCamera(MapboxUtil.getCameraOptions(mapboxMap));
            float[] widthInMeters = new float[1];
            // The width is measured along the south edge, from the east longitude to the west
            // longitude.
            Location.distanceBetween(
                    bounds.south(),
                    bounds.east(),
                    bounds.south(),
                    bounds.west(), widthInMeters);
            float distInMeters = widthInMeters[0] / scaleUnit.ratio * labelWidth;
            // Rounds to a 1, 2, 5 or 10 step of the decade. With distInMeters 0.74, unit is 0.1,
            // and 7.4 plus 0.5 truncates to 7, which becomes 10, so the label reads 1000 m. With
            // 0.3, it rounds to 3, which becomes 5, so the label reads 500 m.
            float unit = (float) Math.pow(10, (float) Math.floor(Math.log10(distInMeters)));
            // Adding 0.5 and then casting to int rounds halves up. A multiplier of exactly 1 is
            // left unchanged.
            float multiplier = (int) ((distInMeters / unit) + 0.5);
            if (multiplier > 5) {
                multiplier = 10f;
            } else if (multiplier > 2) {
                multiplier = 5f;
            } else if (multiplier > 1) {
                multiplier = 2f;
            }
            textView_scale_bar.setText(String.format(Locale.US, "%.0f %s", multiplier * unit * 1000, "m"));

            RSPOApplication.getInstance().cameraPosition = cameraOptions;
        });

        // Starts the first settle cycle even if the camera never moves.
        countDownTimer.start();

        // The download starts only when a camera was saved. A missing area name becomes "Region-"
        // plus the current milliseconds, and sanitizeRegionId turns the name into the tile region
        // id.
        if (isDownload) {
            CameraOptions cameraPosition = RSPOApplication.getInstance().cameraPosition;
            if (cameraPosition != null) {
                mapboxMap.setCamera(cameraPosition);
                String areaName = RSPOApplication.getInstance().areaName;
                String finalAreaName = (areaName != null)
                        ? areaName
                        : String.format(Locale.US, "Region-%d", System.currentTimeMillis());
                downloadRegion(sanitizeRegionId(finalAreaName), finalAreaName, cameraPosition);
            }
        }
    }

    @SuppressLint({"MissingPermission", "SetTextI18n"})
    private void enableLocation() {
        // Returns if neither fine nor coarse location is granted. Otherwise it starts updates,
        // registers the observer on the main looper, and asks once for the last known location.
        // Every delivered location ends up in onNewLocationReceived on the UI thread.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (callback == null) {
            callback = new LocationListeningCallback(this);
        }

        if (deviceLocationObserver == null) {
            deviceLocationObserver = new LocationObserver() {
                @Override
                public void onLocationUpdateReceived(@Nullable List<com.mapbox.common.location.Location> locations) {
                    if (locations == null || locations.isEmpty()) {
                        return;
                    }
                    // Only the last entry of each batch is used. It is copied into a platform
                    // Location with latitude and longitude only.
                    com.mapbox.common.location.Location device = locations.get(locations.size() - 1);
                    Location platformLocation = new Location("MapboxDeviceLocationProvider");
                    platformLocation.setLatitude(device.getLatitude());
                    platformLocation.setLongitude(device.getLongitude());
                    runOnUiThread(() -> onNewLocationReceived(platformLocation));
                }
            };
        }

        DeviceLocationProvider provider = callback.getDeviceLocationProvider();
        if (provider != null && deviceLocationObserver != null) {
            try {
                // Removing the observer first keeps a repeat call, such as a second permission
                // grant, from registering it twice.
                provider.removeLocationObserver(deviceLocationObserver);
            } catch (Throwable ignored) {
            }
        }

        try {
            callback.startLocationUpdates(true);
            locationUpdatesStarted = true;
        } catch (Throwable t) {
            locationUpdatesStarted = false;
            Log.e("ManageMapActivity", "Failed to start location updates", t);
        }

        // The provider is read again because startLocationUpdates may create or replace it.
        provider = callback.getDeviceLocationProvider();
        if (provider != null && deviceLocationObserver != null) {
            try {
                provider.addLocationObserver(deviceLocationObserver, getMainLooper());
            } catch (Throwable t) {
                Log.e("ManageMapActivity", "Unable to register location observer", t);
            }
        } else {
            locationUpdatesStarted = false;
        }

        callback.fetchLastKnownLocationOnce(new LocationListeningCallback.LocationResultCallback() {
            @Override
            public void onSuccess(@Nullable Location location) {
                if (location != null) {
                    runOnUiThread(() -> onNewLocationReceived(location));
                }
            }

            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("ManageMapActivity", "Failed to fetch last known location", e);
            }
        });
    }

    @SuppressLint({"MissingPermission", "SetTextI18n"})
    private void accessLocationComponent(final MapboxMap mapboxMap) {

        // Check if permissions are enabled and if not request
        if (!PermissionsManager.areLocationPermissionsGranted(this)) {
            if (permissionsManager == null) {
                permissionsManager = new PermissionsManager(this);
            }
            permissionsManager.requestLocationPermissions(this);
            return;
        }

        if (callback == null) {
            callback = new LocationListeningCallback(this);
        }

        callback.fetchLastKnownLocationOnce(new LocationListeningCallback.LocationResultCallback() {
            @Override
            public void onSuccess(@Nullable Location location) {
                if (location == null) {
                    return;
                }
                Point center = Point.fromLngLat(location.getLongitude(), location.getLatitude());
                CameraOptions camera = new CameraOptions.Builder()
                        .center(center)
                        .zoom(16.0)
                        .build();
                mapboxMap.setCamera(camera);
            }

            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.e("ManageMapActivity", "Failed to get last location", exception);
            }
        });
    }

    // Only the first location recentres the camera, at zoom 16; later updates leave it where the
    // user moved it. From zoom 6 up, every update also loads HCV data for that point.
    private void onNewLocationReceived(Location location) {
        if (callback != null) {
            // The callback sees every location first, even before the map is ready.
            callback.handleSingleLocation(location);
        }
        if (mapboxMap == null) {
            return;
        }

        // Clearing the flag here means a later handleInitialLocationFix only detaches its listener
        // and does not move the camera again.
        if (awaitingInitialFix) {
            awaitingInitialFix = false;
            setCameraPosition(location);
        }

        if (mapboxMap.getCameraState().getZoom() >= 6.0) {
            // Unlike the timer path, this neither checks shouldFetchGeoJson nor updates
            // lastGeoJsonRequestCenter.
            if (AppUtil.isNetworkConnected(this)) {
                mapGeoJsonGetRequest(Point.fromLngLat(location.getLongitude(), location.getLatitude()), mapboxMap);
            } else {
                MapTileLayerUtil.addHCVMapLayers(this, mapboxMap, location);
            }
        }
    }

    /**
     * SetCameraPosition with new device location
     */
    private void setCameraPosition(Location location) {
        // The caller must ensure mapboxMap is set. onNewLocationReceived checks this before
        // calling.
        mapboxMap.setCamera(new CameraOptions.Builder()
                .center(Point.fromLngLat(location.getLongitude(), location.getLatitude()))
                .zoom(16d)  // reset zoom
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A persisted OfflineDownload is written in launchDownloadV10 when a download is
        // confirmed, and cleared on success, on cancel, or here on No. Yes rebuilds the download
        // from it.
        CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
        OfflineDownload offlineDownload = cacheManagerUtil.getOfflineDownload(this);

        if (offlineDownload != null) {
            promptButtonsDialog("Restore download", "Closed unexpectedly. Restore download?", getString(R.string.yes), getString(R.string.no), view -> {
                restoreMapDownload();
                dismissDialog();
            }, view -> {
                CacheManagerUtil cacheManagerUtil1 = CacheManagerUtil.getInstance();
                cacheManagerUtil1.saveOfflineDownload(this, null);
                dismissDialog();
            });
        }
    }

    private void restoreMapDownload() {
        // The UI is locked before the stored record is read, so the progress panel appears even
        // before the style pack loads.
        startProgress();
        CacheManagerUtil cm = CacheManagerUtil.getInstance();
        OfflineDownload offlineDownload = cm.getOfflineDownload(this);
        if (offlineDownload != null) {
            String regionName = offlineDownload.getOfflineRegionName();
            String mapStyleUrl = offlineDownload.getMapStyleUrl();
            // A missing name becomes "region-" plus the current milliseconds before sanitizing, so
            // the id is never empty.
            String id = sanitizeRegionId(regionName != null ? regionName : String.format(Locale.US, "region-%d", System.currentTimeMillis()));

            Point sw = Point.fromLngLat(offlineDownload.getBoundLonWest(), offlineDownload.getBoundLatSouth());
            Point ne = Point.fromLngLat(offlineDownload.getBoundLonEast(), offlineDownload.getBoundLatNorth());

            CoordinateBounds bounds = new CoordinateBounds(
                    Point.fromLngLat(sw.longitude(), sw.latitude()),   // southwest
                    Point.fromLngLat(ne.longitude(), ne.latitude())    // northeast
            );

            // Corners of the bounds used for the camera and the polygon ring
            Point southwest = bounds.getSouthwest();
            Point northeast = bounds.getNortheast();
            Point northwest = Point.fromLngLat(southwest.longitude(), northeast.latitude());
            Point southeast = Point.fromLngLat(northeast.longitude(), southwest.latitude());

            if (mapboxMap != null) {
                List<Point> points = Arrays.asList(southwest, southeast, northeast, northwest);
                // Fits the camera to the four corners with no padding, bearing 0 and pitch 0.
                CameraOptions cameraOptions = mapboxMap.cameraForCoordinates(
                        points,
                        new EdgeInsets(0.0,0.0,0.0,0.0),
                        0.0,
                        0.0
                );
                mapboxMap.setCamera(cameraOptions);
            }

            double minZoom = offlineDownload.getMinZoom();
            double maxZoom = offlineDownload.getMaxZoom();

            // The zoom falls back from the stored camera zoom to the live camera zoom, then to
            // minZoom, then to 10. With a stored 0, no map and minZoom 0, the result is 10.
            double targetZoom = offlineDownload.getCameraZoom();
            if (Double.isNaN(targetZoom) || targetZoom <= 0) {
                CameraState cameraState = mapboxMap != null ? mapboxMap.getCameraState() : null;
                targetZoom = cameraState != null ? cameraState.getZoom() : Double.NaN;
                if (Double.isNaN(targetZoom) || targetZoom <= 0) {
                    targetZoom = minZoom > 0 ? minZoom : 10.0;
                }
            }

            // Build polygon ring from bounds (SW -> SE -> NE -> NW -> SW)
            List<Point> ring = new ArrayList<>();
            ring.add(southwest);
            ring.add(southeast);
            ring.add(northeast);
            ring.add(northwest);
            ring.add(southwest);
            Polygon geometry = Polygon.fromLngLats(Collections.singletonList(ring));

            // Region metadata serialized as a small JSON object (string value)
            Point regionCenter = bounds.center();
            double cLat = regionCenter.latitude();
            double cLng = regionCenter.longitude();
            String nameForJson = regionName == null ? "" : regionName.replace("\\", "\\\\").replace("\"", "\\\"");
            String styleForJson = mapStyleUrl == null ? "" : mapStyleUrl.replace("\\", "\\\\").replace("\"", "\\\"");
            String metadataJson = "{"
                    + "\"" + JSON_FIELD_REGION_NAME + "\":\"" + nameForJson + "\","
                    + "\"" + JSON_FIELD_REGION_LAT + "\":" + cLat + ","
                    + "\"" + JSON_FIELD_REGION_LNG + "\":" + cLng + ","
                    + "\"" + JSON_FIELD_STYLE_URL + "\":\"" + styleForJson + "\","
                    + "\"" + JSON_FIELD_MIN_ZOOM + "\":" + minZoom + ","
                    + "\"" + JSON_FIELD_INITIAL_ZOOM + "\":" + targetZoom
                    + "}";
            Value metadata = Value.fromJson(metadataJson).getValue();

            // Load style pack, refresh GeoJSON or warn when offline, then start the tile download
            offlineManager.loadStylePack(mapStyleUrl, new StylePackLoadOptions.Builder().build(), progress -> {
            }, result -> {
                    if (AppUtil.isNetworkConnected(this)) {
                        // Request GeoJSON for the region center if the map is available
                        if (mapboxMap != null) {
                            Point center = bounds.center();
                            if (center != null) {
                                mapGeoJsonGetRequest(Point.fromLngLat(center.longitude(), center.latitude()), mapboxMap);
                            }
                        }
                    } else {
                        promptDialog(getString(R.string.dialog_title_no_internet), getString(R.string.dialog_desc_no_internet), null, null, view -> dismissDialog(), null);
                    }

                    // Passing false skips the size prompt, so the tiles start loading at once into
                    // the sanitized id.
                    startTileRegionDownload(
                            id,
                            geometry,
                            metadata,
                            mapStyleUrl,
                            minZoom,
                            maxZoom,
                            offlineDownload,
                            false
                    );
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are registered on start and removed in onDestroy, so network and kill events
        // reach this activity while it exists.
        NetworkReceiver.setListener(this);
        FinalizingOperationsService.setListener(this);
    }

    @Override
    protected void onStop() {
        // When the app goes to the background mid-download, the progress ends as failed. The
        // persisted record stays, so onResume can offer to restore it, and the cached camera is
        // cleared.
        if (isApplicationSentToBackground(this) && !isEndNotified) {
            endProgress(false);
            RSPOApplication.getInstance().cameraPosition = null;
        }
        super.onStop();
    }

    private boolean isApplicationSentToBackground(final Context context) {
        final ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        // Any importance other than foreground or visible counts as backgrounded.
        return appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Generate a safe, lowercase region ID with only letters, numbers, hyphens, and underscores.
     */
    private String sanitizeRegionId(String input) {
        // Trims, lowercases and replaces every character outside a-z, 0-9, underscore and hyphen
        // with an underscore. " My Area #1 " becomes "my_area__1". Null or blank input becomes
        // "region-" plus the current milliseconds.
        if (input == null) {
            return String.format(Locale.US, "region-%d", System.currentTimeMillis());
        }
        String s = input.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "_");
        if (s.isEmpty()) {
            return String.format(Locale.US, "region-%d", System.currentTimeMillis());
        }
        return s;
    }
    @Override
    protected void onDestroy() {
        // The provider is captured before stopping updates. Each step is wrapped separately so one
        // failure does not skip the rest of the cleanup.
        DeviceLocationProvider provider = callback != null ? callback.getDeviceLocationProvider() : null;
        if (callback != null) {
            try {
                callback.stopLocationUpdates();
            } catch (Throwable ignored) {
            }
        }
        if (provider != null && deviceLocationObserver != null) {
            try {
                provider.removeLocationObserver(deviceLocationObserver);
            } catch (Throwable ignored) {
            }
        }
        deviceLocationObserver = null;
        locationUpdatesStarted = false;

        LocationComponentPlugin locationComponentPlugin =
                mapView != null ? mapView.getPlugin(Plugin.MAPBOX_LOCATION_COMPONENT_PLUGIN_ID) : null;
        if (locationComponentPlugin != null && initialPositionChangedListener != null) {
            try {
                locationComponentPlugin.removeOnIndicatorPositionChangedListener(initialPositionChangedListener);
            } catch (Throwable ignored) {
            }
        }
        initialPositionChangedListener = null;
        // Cancelling the timer keeps a pending onFinish from touching the map after destruction.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
        NetworkReceiver.removeListener(this);
        FinalizingOperationsService.setListener(null);
    }
    @Override
    public void onBackPressed() {
        // Close the DownloadedAreaFragment if present first
        Fragment areaFragment = getSupportFragmentManager().findFragmentByTag("DOWNLOADED_AREA");
        if (areaFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left)
                    .remove(areaFragment).commit();
            return;
        }

        // Also close the MapLegendFragment if present
        Fragment legendFragment = getSupportFragmentManager().findFragmentByTag("MAP_LEGEND");
        if (legendFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.normal, R.anim.pull_down)
                    .remove(legendFragment).commit();
            return;
        }


        // With no download running, back behaves normally. During a download it asks first, and
        // confirming clears the persisted record, cancels the tile load, ends the progress and
        // leaves.
        if (isEndNotified) {
            super.onBackPressed();
        } else {
            promptButtonsDialog(
                    getString(R.string.dialog_title_cancel_download),
                    getString(R.string.dialog_desc_cancel_download),
                    getString(R.string.yes),
                    getString(R.string.no),
                    v -> {
                        CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
                        cacheManagerUtil.saveOfflineDownload(this, null);
                        if (tileRegionCancelable != null) {
                            tileRegionCancelable.cancel();
                            tileRegionCancelable = null;
                        }
                        endProgress(false);
                        // Reset cached camera state when leaving download flow
                        RSPOApplication.getInstance().cameraPosition = null;
                        super.onBackPressed();
                        dismissDialog();
                    }
                    , v -> dismissDialog());
        }
    }

    @Override
    public void appIsKilled(boolean isKilled) {
        // Only a running download reacts. It ends as failed, so the persisted record stays for
        // restore.
        if (isKilled) {
            if (!isEndNotified) {
                endProgress(false);
                // Reset cached camera state when app is terminated
                RSPOApplication.getInstance().cameraPosition = null;
            }
        }
    }

    @Override
    public void networkChange(boolean isConnected) {
        // The null check covers calls made before initializeComponents has found the button.
        if (satelliteButton != null) {
            satelliteButton.setEnabled(isConnected);
            satelliteButton.setAlpha(isConnected ? 1.0f : 0.5f);
        }
    }

    // Runs the action at once on the main thread, otherwise posts it. A null action is ignored.
    final void runOnUiThreadIfNeeded(@Nullable Runnable action) {
        if (action == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            runOnUiThread(action);
        }
    }

    // Chooses the unit from the base-1024 logarithm: 1023 gives "1023 B", and 1536 gives exponent
    // 1 and "1.5 KB". The decimal separator follows the default locale.
    final String formatByteSize(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        char pre = "KMGTPE".charAt(exp - 1);
        double value = bytes / Math.pow(1024, exp);
        return String.format(Locale.getDefault(), "%.1f %sB", value, pre);
    }
}
