/*
 * Previews the region held in RSPOApplication.downloadRegionLatLngList before it is downloaded,
 * and asks for a name for it. The activity draws the region as a polygon, fits the camera to it,
 * and loads HCV layers through a GeoJSON request when online or from local data when offline. A
 * button switches between street and satellite styles, and every style load reapplies the viewport
 * and highlight layer. Entering a name enables Download, which stores the trimmed name in
 * RSPOApplication.areaName and opens ManageMapActivity with isDownload set. The override fill
 * polygon and highlight layer in MapTileLayerUtil are set while the preview is shown and cleared
 * when leaving by download, back or destroy.
 */
package com.braravia.rspohcv.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braravia.rspohcv.helpers.displayutil.MapboxUtil;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.FragmentUtil;
import com.braravia.rspohcv.helpers.util.MapTileLayerUtil;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.viewmodels.service.NetworkReceiver;
import com.braravia.rspohcv.views.fragment.MapLegendFragment;
import com.balysv.materialripple.MaterialRippleLayout;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.plugin.annotation.AnnotationConfig;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.annotation.AnnotationType;
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager;

import java.util.Arrays;
import java.util.List;

public class DownloadAreaActivity extends BaseActivity implements NetworkReceiver.InternetChange {

    /**
     * One debounce timestamp shared by the back, legend and download buttons. A tap on one blocks
     * all three for 2 s.
     */
    private long lastClickTime = 0;
    /**
     * Tracks which style has finished loading. It flips only in the load callback, so a second tap
     * before the load ends sees the old value and asks for the same style again.
     */
    private boolean isStreetMap = true;
    /**
     * Set only once drawPolygon has drawn a polygon with at least three points. It turns on the
     * custom back handling.
     */
    private boolean isCanBackPress = false;

    private MaterialRippleLayout materialRippleLayout;

    private AnimatedRobotoMediumTextView areaNameLabelTextView;
    private MapView downloadPreviewMapView;
    private EditText areaNameEditText;
    private Button downloadButton;
    private ImageView legendButton;
    private Button satelliteButton;
    /**
     * Replaced by whatever MapTileLayerUtil.drawPolygon returns, so later deleteAll calls act on
     * the manager that actually drew.
     */
    private PolygonAnnotationManager polygonAnnotationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.braravia.rspohcv.R.layout.activity_download_area);

        setupToolbar(getString(com.braravia.rspohcv.R.string.toolbar_title_download_area),
                com.braravia.rspohcv.R.mipmap.img_icon_leftchev,
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Example: a tap at 10000 ms followed by one at 11500 ms gives 1500 <
                        // 2000, so the second is ignored and lastClickTime stays 10000.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        if (elapsedRealtime - lastClickTime < 2000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        onBackPressed();
                    }
                },
                null
        );

        initializeComponents();

        downloadPreviewMapView = findViewById(com.braravia.rspohcv.R.id.mapView);
        final MapboxMap mapboxMap = downloadPreviewMapView.getMapboxMap();
        // Set before the first style load, whose callback calls ensureDownloadHighlightLayer with
        // the same region already registered.
        MapTileLayerUtil.setOverrideFillPolygon(RSPOApplication.getInstance().downloadRegionLatLngList);
        mapInitialStyle(mapboxMap);

        AnnotationConfig annotationConfig = new AnnotationConfig(null, null, null, null);

        AnnotationPlugin annotationPlugin = (AnnotationPlugin) downloadPreviewMapView.getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID");
        // Creates the polygon annotation manager from the annotation plugin, using an all-null,
        // default AnnotationConfig.
        polygonAnnotationManager = (PolygonAnnotationManager) ((AnnotationPlugin) downloadPreviewMapView.getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID")).createAnnotationManager(AnnotationType.PolygonAnnotation, annotationConfig);

        MapboxUtil.initCompass(downloadPreviewMapView);

        satelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading a new style replaces the previous one. The callback therefore refits the
                // camera, which may also reload HCV layers, and ensures the highlight layer again.
                // The button is green on satellite and red on street.
                if (isStreetMap) {
                    // Load satellite style
                    mapboxMap.loadStyleUri("mapbox://styles/mapbox/satellite-streets-v12", style -> {
                        isStreetMap = false;
                        satelliteButton.setBackgroundResource(com.braravia.rspohcv.R.drawable.green_rounded_corner_solid_button);
                        applyDownloadAreaViewport(mapboxMap);
                        MapTileLayerUtil.ensureDownloadHighlightLayer(mapboxMap);
                    });
                } else {
                    // Load street map style
                    mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", style -> {
                        isStreetMap = true;
                        satelliteButton.setBackgroundResource(com.braravia.rspohcv.R.drawable.red_rounded_corner_solid_button);
                        applyDownloadAreaViewport(mapboxMap);
                        MapTileLayerUtil.ensureDownloadHighlightLayer(mapboxMap);
                    });
                }
            }
        });

        legendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                if (elapsedRealtime - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // Stacks the legend in the download-area panel under the tag "MAP_LEGEND", which
                // onBackPressed looks up.
                FragmentUtil.openNewFragment(
                        DownloadAreaActivity.this,
                        new MapLegendFragment(),
                        com.braravia.rspohcv.R.anim.push_up,
                        com.braravia.rspohcv.R.anim.normal,
                        com.braravia.rspohcv.R.id.panel_stacked_fragment_download_area,
                        "MAP_LEGEND"
                );
            }
        });

        // Disable gesture control
        MapTileLayerUtil.disableGestureControl(downloadPreviewMapView);

        // A non-empty list is not enough for both steps. With two points the viewport is fitted,
        // but drawPolygon needs more than two, so it only clears annotations and isCanBackPress
        // stays false.
        if(RSPOApplication.getInstance().downloadRegionLatLngList != null) {
            if (RSPOApplication.getInstance().downloadRegionLatLngList.size() > 0) {
                drawPolygon(RSPOApplication.getInstance().downloadRegionLatLngList, mapboxMap);
                applyDownloadAreaViewport(mapboxMap);
                MapTileLayerUtil.ensureDownloadHighlightLayer(mapboxMap);
            }
        }
    }

    /**
     * The first style is streets-v12. Its callback sets the red button state that matches
     * isStreetMap's starting value of true.
     */
    private void mapInitialStyle(MapboxMap mapboxMap) {
        mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12", style -> {
            satelliteButton.setBackgroundResource(com.braravia.rspohcv.R.drawable.red_rounded_corner_solid_button);
            applyDownloadAreaViewport(mapboxMap);
            MapTileLayerUtil.ensureDownloadHighlightLayer(mapboxMap);
        });
    }

    /**
     * Gets its input from the shared region list. It fits the camera to that region's bounding box
     * with 100 px padding on every side, then loads HCV data for the box centre. It runs on every
     * style load, so each run while online sends a new GeoJSON request.
     */
    private void applyDownloadAreaViewport(MapboxMap mapboxMap) {
        if (mapboxMap == null) return;
        List<Point> points = RSPOApplication.getInstance().downloadRegionLatLngList;
        // Needs at least two points to make a box. Null, empty or single-point lists leave the
        // camera as it is.
        if (points == null || points.size() < 2) return;
        CoordinateBounds bounds = MapTileLayerUtil.createBoundsFromPoints(points);
        if (bounds == null) return;
        EdgeInsets padding = new EdgeInsets(100, 100, 100, 100);
        CameraOptions camera = mapboxMap.cameraForCoordinates(
                Arrays.asList(bounds.getSouthwest(), bounds.getNortheast()),
                new CameraOptions.Builder().build(),
                padding,
                null,
                null
        );
        if (camera != null) {
            mapboxMap.setCamera(camera);
        }
        // Online, the centre goes to mapGeoJsonGetRequest. Offline, it is turned into a Location
        // for the local HCV layers.
        Point center = bounds.center();
        if (center != null) {
            if (AppUtil.isNetworkConnected(this)) {
                mapGeoJsonGetRequest(center, mapboxMap);
            } else {
                MapTileLayerUtil.addHCVMapLayers(this, mapboxMap, MapTileLayerUtil.convertPointToLocation(center));
            }
        }
        MapTileLayerUtil.ensureDownloadHighlightLayer(mapboxMap);
    }

    private void initializeComponents(){
        materialRippleLayout = findViewById(com.braravia.rspohcv.R.id.materialRippleLayout);

        LinearLayout mainEditLayout = findViewById(com.braravia.rspohcv.R.id.panel_parent);
        setupUI(mainEditLayout);

        areaNameLabelTextView = findViewById(com.braravia.rspohcv.R.id.textView_label_area_name);
        areaNameEditText = findViewById(com.braravia.rspohcv.R.id.editText_area_name);

        downloadButton = findViewById(com.braravia.rspohcv.R.id.button_download);
        legendButton = findViewById(com.braravia.rspohcv.R.id.button_legend);
        satelliteButton = findViewById(com.braravia.rspohcv.R.id.button_satellite);

        // Satellite styles are loaded from the network, so the button starts disabled at half
        // opacity when offline. networkChange switches it later.
        if(!AppUtil.isNetworkConnected(this)) {
            satelliteButton.setEnabled(false);
            satelliteButton.setAlpha(0.5f);
        }

        areaNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The floating label moves only when the trimmed text is empty. A field holding
                // text keeps its label up when it loses focus.
                if(hasFocus) {
                    if (DownloadAreaActivity.this.areaNameEditText.getText().toString().trim().length() == 0) {
                        slideUpLabel(areaNameLabelTextView, areaNameEditText);
                    }
                }else{
                    if (DownloadAreaActivity.this.areaNameEditText.getText().toString().trim().length() == 0) {
                        slideDownLabel(areaNameLabelTextView, areaNameEditText, getString(com.braravia.rspohcv.R.string.download_area_field_area_name));
                    }
                }
            }
        });

        areaNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, and each non-empty edit installs a fresh click listener.
                // Typing "  " trims to empty and disables the button.
                if(DownloadAreaActivity.this.areaNameEditText.getText().toString().trim().length() >0) {
                    enableButton(downloadButton, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            if (elapsedRealtime - lastClickTime < 2000) {
                                return;
                            }
                            lastClickTime = SystemClock.elapsedRealtime();
                            downloadRegion();
                        }
                    }, materialRippleLayout);
                }else {
                    disableButton(downloadButton, materialRippleLayout);
                }
            }
        });

        areaNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or IME Done starts the download directly, without the 2 s debounce the
                // button uses. Nothing happens while the trimmed name is empty.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)){
                    if(areaNameEditText.getText().toString().trim().length()>0){
                        downloadRegion();
                    }
                }
                // Returning false leaves the event unconsumed, so the default editor action
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * Clears the preview-only map state before leaving so ManageMapActivity does not inherit it.
     * The trimmed name is passed through the application singleton rather than the intent.
     */
    private void downloadRegion() {
        hideKeyboard(true);
        MapTileLayerUtil.clearOverrideFillPolygon();
        MapboxMap mapboxMap = downloadPreviewMapView != null ? downloadPreviewMapView.getMapboxMap() : null;
        MapTileLayerUtil.removeDownloadHighlightLayer(mapboxMap);
        RSPOApplication.getInstance().areaName = areaNameEditText.getText().toString().trim();
        finish();
        Intent manageMapActivityIntent = new Intent(DownloadAreaActivity.this, ManageMapActivity.class);
        manageMapActivityIntent.putExtra("isDownload",true);
        startActivity(manageMapActivityIntent);
        overridePendingTransition(com.braravia.rspohcv.R.anim.left_to_right, com.braravia.rspohcv.R.anim.right_to_left);
    }

    /**
     * A polygon needs more than two points. For three points it draws a triangle, registers it as
     * the fill override and enables the custom back handling. Otherwise it removes all existing
     * polygon annotations.
     */
    private void drawPolygon(List<Point> listLatLngPoint, MapboxMap mapboxMap) {
        if (mapboxMap == null || downloadPreviewMapView == null) return;
        if(listLatLngPoint != null && listLatLngPoint.size() > 2){
            MapTileLayerUtil.setOverrideFillPolygon(listLatLngPoint);
            polygonAnnotationManager = MapTileLayerUtil.drawPolygon(listLatLngPoint, mapboxMap, downloadPreviewMapView, polygonAnnotationManager);
            isCanBackPress = true;

            MapTileLayerUtil.ensureDownloadHighlightLayer(mapboxMap);

        } else {
            if (polygonAnnotationManager != null) {
                polygonAnnotationManager.deleteAll();
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registers for connectivity changes each time the activity becomes visible. The listener
        // is removed only in onDestroy.
        NetworkReceiver.setListener(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears the highlight layer and fill override even when the activity is destroyed without
        // going through download or back.
        MapboxMap mapboxMap = downloadPreviewMapView != null ? downloadPreviewMapView.getMapboxMap() : null;
        MapTileLayerUtil.removeDownloadHighlightLayer(mapboxMap);
        MapTileLayerUtil.clearOverrideFillPolygon();
        NetworkReceiver.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void networkChange(boolean isOnline) {
        // Online gives full opacity and enables the button. Offline gives 0.5 alpha and disables
        // it, matching the state set in initializeComponents.
        if(isOnline){
            satelliteButton.setEnabled(true);
            satelliteButton.setAlpha(1f);
        }else{
            satelliteButton.setEnabled(false);
            satelliteButton.setAlpha(0.5f);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, unless it is the legend that back closes. The extra
        // work below runs only after a polygon has been drawn.
        if (!isCanBackPress || getSupportFragmentManager().findFragmentByTag("MAP_LEGEND") == null) {
            super.onBackPressed();
        }
        // Once a polygon is drawn there are two cases. If the legend is shown, back only removes
        // it with a pull-down animation. If it is not, the default handling has already run, and
        // the map state is then cleared before returning to ManageMapActivity without the
        // isDownload extra.
        if(isCanBackPress){
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("MAP_LEGEND");
            if (fragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(com.braravia.rspohcv.R.anim.normal, com.braravia.rspohcv.R.anim.pull_down)
                        .remove(fragment).commit();
            } else {
                MapboxMap mapboxMap = downloadPreviewMapView != null ? downloadPreviewMapView.getMapboxMap() : null;
                MapTileLayerUtil.removeDownloadHighlightLayer(mapboxMap);
                MapTileLayerUtil.clearOverrideFillPolygon();
                finish();
                startActivity(new Intent(DownloadAreaActivity.this, ManageMapActivity.class));
                overridePendingTransition(com.braravia.rspohcv.R.anim.left_to_right, com.braravia.rspohcv.R.anim.right_to_left);
            }

            // Runs in both branches, so even closing the legend discards any area name stored
            // earlier.
            RSPOApplication.getInstance().areaName = null;
        }
    }
}
