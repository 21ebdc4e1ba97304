/*
 * Drives the Manage map screen against the test backend and S3 server, checking which HCV maps are
 * requested, downloaded into the app's files and drawn as style layers as the camera, GPS fixes
 * and connectivity change. Tests reach the screen through Home with a cached login, feed fixes,
 * and let the camera settle. They then poll with waitUntil for backend requests, cached map data,
 * files and layers. The static helpers for fixes, settling, network changes, file paths and layers
 * are shared with OfflineAreaJobsTest through static imports.
 */
package com.braravia.rspohcv.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;

import com.braravia.rspohcv.AppTestBase;
import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.activity.ManageMapActivity;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.Style;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.S3Server;

/**
 * Job 25: the HCV map of "Manage map" on the stand-in map, backend and S3, and the rules
 * it rests on (zoom threshold, 25 km box, downloaded files offline, connectivity changes).
 */
public class MapJobsTest extends AppTestBase {

    /**
     * Each name maps to three things: the S3 key is "geojson/" plus the name, the cached copy is
     * geoJson/ plus the name under external files, and the layer id is "hcv-" plus the name.
     */
    static final String NORTH = "0.52_101.44x.geojson";
    static final String SOUTH = "0.4_101.5x.geojson";

    // Job 25: browse the HCV map (maps near the centre listed, downloaded, shown; satellite, legend, locate)
    @Test
    public void job25_browseHcvMap() throws Exception {
        ManageMapActivity screen = openManageMap();
        MapboxMap map = mapOf(screen);
        fix(0.70, 101.44);
        settle();
        // The list request carries the fix as lat/lng with trailing zeros dropped, so 0.70 becomes
        // 0.7, followed by /1.
        waitUntil(() -> backend.getRequests().contains("GET /api/maps/0.7/101.44/1"));
        waitUntil(() -> cachedMaps() == 2);
        // Each cached file must match its S3 object byte for byte.
        assertArrayEquals(s3.getObject("hcv-survey", "geojson/" + NORTH), Files.readAllBytes(geoJsonFile(NORTH).toPath()));
        assertArrayEquals(s3.getObject("hcv-survey", "geojson/" + SOUTH), Files.readAllBytes(geoJsonFile(SOUTH).toPath()));
        assertTrue(map.getStyle().styleLayerExists("hcv-" + NORTH));

        screen.findViewById(R.id.button_satellite).performClick();
        waitUntil(() -> map.getStyle() != null);
        assertEquals("mapbox://styles/mapbox/satellite-streets-v12", map.getStyle().getStyleURI());

        screen.findViewById(R.id.button_legend).performClick();
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("MAP_LEGEND") != null);
        screen.onBackPressed();
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("MAP_LEGEND") == null);

        map.setCamera(new CameraOptions.Builder().center(Point.fromLngLat(101.9, 0.1)).zoom(9.0).build());
        passTime(2000);
        screen.findViewById(R.id.button_locate).performClick();
        passTime(100);
        fix(0.71, 101.45);
        // Locate with the camera moved away ends at exactly zoom 16, centred on the new fix, with
        // the streets style.
        waitUntil(() -> map.getCameraState().getZoom() == 16.0);
        assertEquals("mapbox://styles/mapbox/streets-v12", map.getStyle().getStyleURI());
        assertEquals(0.71, map.getCameraState().getCenter().latitude(), 1e-9);
        assertEquals(101.45, map.getCameraState().getCenter().longitude(), 1e-9);
    }

    // Job 25 rule: once the first fix has placed the camera, later fixes leave the map where the
    // user moved it, and the download button comes up there
    @Test
    public void laterFixesLeaveAMovedMapAlone() {
        cacheLoggedInUser("ana@example.com", "ABC123");
        ManageMapActivity screen = manageMapFrom(launch());
        MapboxMap map = mapOf(screen);
        screen.findViewById(R.id.button_locate).performClick();
        // No permission was granted up front here, so Locate asks for it. The test grants it in
        // the shadow application and then answers the request itself.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        fix(0.70, 101.44);
        settle();
        assertEquals(0.70, map.getCameraState().getCenter().latitude(), 1e-9);

        map.setCamera(new CameraOptions.Builder().center(Point.fromLngLat(101.9, 0.1)).zoom(9.0).build());
        // Four fixes 900 ms apart, 3.6 s in all, must not pull the camera back: the zoom stays 9
        // and the download panel is visible.
        for (int i = 0; i < 4; i++) {
            fix(0.70, 101.44);
            passTime(900);
        }
        assertEquals(9.0, map.getCameraState().getZoom(), 0);
        assertTrue(shown(screen.findViewById(R.id.buttonPanel_download_area)));
    }

    // Job 25 with a GeoJSON file missing from S3: the file that did download is still cached
    @Test
    public void mapsThatDownloadAreCachedWhenOneFails() throws Exception {
        // Builds a seed directory holding only NORTH's bytes. S3 is then restarted on the default
        // port over a fresh directory with that seed, so SOUTH's key is missing.
        Path seed = Files.createTempDirectory("seed");
        Files.write(seed.resolve(NORTH), s3.getObject("hcv-survey", "geojson/" + NORTH));
        s3.stop();
        s3 = new S3Server(S3Server.DEFAULT_PORT, Files.createTempDirectory("s3"), seed);
        s3.start();
        openManageMap();
        fix(0.70, 101.44);
        settle();
        // Only NORTH is recorded, and SOUTH's failed download leaves no file behind.
        waitUntil(() -> cachedMaps() == 1);
        assertEquals(NORTH, CacheManagerUtil.getMapData(app).get(0).getFilename());
        assertFalse(geoJsonFile(SOUTH).exists());
    }

    // Job 25 rule: HCV maps are asked for only when the camera settles at zoom 6 or more
    @Test
    public void hcvMapsAreListedOnlyFromZoomSix() {
        ManageMapActivity screen = openManageMap();
        MapboxMap map = mapOf(screen);
        fix(0.70, 101.44);
        settle();
        waitUntil(() -> backend.getRequests().contains("GET /api/maps/0.7/101.44/1"));

        // Zoom 5.99 is just under 6, at a new centre. Waiting until no OkHttp call is running
        // keeps the absence check from racing a call still in flight.
        map.setCamera(new CameraOptions.Builder().center(Point.fromLngLat(101.47, 0.45)).zoom(5.99).build());
        settle();
        waitUntil(() -> OkHttpListener.getInstance().dispatcher().runningCallsCount() == 0);
        assertFalse(backend.getRequests().contains("GET /api/maps/0.45/101.47/1"));

        // Setting only the zoom keeps the centre, so the expected request has the same
        // coordinates.
        map.setCamera(new CameraOptions.Builder().zoom(6.0).build());
        settle();
        waitUntil(() -> backend.getRequests().contains("GET /api/maps/0.45/101.47/1"));
    }

    // Job 25 rules: a listed map shows online only when its 25 km box reaches the view; offline the
    // downloaded files near the centre are shown from the app's files, farther ones are not
    @Test
    public void twentyFiveKmBoxOnlineAndNearestFilesOffline() {
        ManageMapActivity screen = openManageMap();
        MapboxMap map = mapOf(screen);
        fix(0.08, 101.47);
        settle();
        waitUntil(() -> cachedMaps() == 2 && geoJsonFile(NORTH).exists() && geoJsonFile(SOUTH).exists());
        // Both maps are downloaded at this fix, yet online no hcv layer is drawn here.
        assertEquals(List.of(), hcvLayers(map.getStyle()));

        // Once offline, moving the camera draws only SOUTH, from its cached file.
        network(false);
        map.setCamera(new CameraOptions.Builder().center(Point.fromLngLat(101.50, 0.14)).build());
        settle();
        waitUntil(() -> map.getStyle().styleLayerExists("hcv-" + SOUTH));
        assertEquals(List.of("hcv-" + SOUTH), hcvLayers(map.getStyle()));
    }

    // Background part: connectivity changes reach the map screen's satellite button, and still
    // reach Download area's once the map screen it replaced is destroyed
    @Test
    public void connectivityChangeReachesTheSatelliteButtons() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        cacheLoggedInUser("ana@example.com", "ABC123");
        Activity home = launch();
        passTime(2000);
        home.findViewById(R.id.button_manage_map).performClick();
        // Built with a controller so the test can pause, stop and destroy the map screen itself.
        ActivityController<ManageMapActivity> mapScreen = Robolectric.buildActivity(ManageMapActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        Button satellite = mapScreen.get().findViewById(R.id.button_satellite);
        network(false);
        assertFalse(satellite.isEnabled());
        // Offline the button is disabled and drawn at half alpha; back online it is enabled at
        // full alpha.
        assertEquals(0.5f, satellite.getAlpha(), 0f);
        network(true);
        assertTrue(satellite.isEnabled());
        assertEquals(1f, satellite.getAlpha(), 0f);

        fix(0.70, 101.44);
        settle();
        mapScreen.get().findViewById(R.id.buttonPanel_download_area).performClick();
        // Pause comes before Download area starts, then stop and destroy, in lifecycle order. The
        // connectivity change afterwards must still disable Download area's satellite button.
        mapScreen.pause();
        Activity area = start(shadowOf(app).getNextStartedActivity());
        mapScreen.stop().destroy();
        network(false);
        assertFalse(area.findViewById(R.id.button_satellite).isEnabled());
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers (also used by OfflineAreaJobsTest)

    private ManageMapActivity openManageMap() {
        // Both location permissions are granted before launch, unlike
        // laterFixesLeaveAMovedMapAlone, which grants them at the prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        cacheLoggedInUser("ana@example.com", "ABC123");
        return manageMapFrom(launch());
    }

    private int cachedMaps() {
        // No map data recorded yet (null) counts as 0.
        return CacheManagerUtil.getMapData(app) == null ? 0 : CacheManagerUtil.getMapData(app).size();
    }

    /** From Home (AWS details fetched), the user taps "Manage map". */
    static ManageMapActivity manageMapFrom(Activity home) {
        // Waits until the AWS details are cached, plus 2 s, before tapping Manage map. The started
        // intent is then taken from the shadow application and started, and 100 ms more pass.
        waitUntil(() -> CacheManagerUtil.getAwsDetails(RuntimeEnvironment.getApplication()) != null);
        passTime(2000);
        home.findViewById(R.id.button_manage_map).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ManageMapActivity screen = (ManageMapActivity) start(next);
        passTime(100);
        return screen;
    }

    static MapboxMap mapOf(Activity screen) {
        return ((MapView) screen.findViewById(R.id.mapView)).getMapboxMap();
    }

    /** The device reports a GPS fix. */
    static void fix(double lat, double lng) {
        // Stamps the fix with the current time and pushes it through the shadow LocationManager as
        // a GPS location; 100 ms then passes so listeners run.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        passTime(100);
    }

    /** The camera stays still long enough for the screen's debounce to finish. */
    static void settle() {
        // Three steps of 1.6 s, 4.8 s in all.
        for (int i = 0; i < 3; i++) {
            passTime(1600);
        }
    }

    /** The network comes or goes, and the system tells the app. */
    static void network(boolean connected) {
        // The broadcast carries the NetworkInfo from setOnline, so receivers see the same state
        // the system now reports.
        NetworkInfo info = setOnline(connected);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        passTime(100);
    }

    static File geoJsonFile(String name) {
        // Path under the app's external files directory, in geoJson/.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("/") + "/geoJson/" + name);
    }

    static List<String> hcvLayers(Style style) {
        // Returns ids starting with hcv, sorted, so comparing with a list does not depend on layer
        // order.
        return style.getStyleLayers().stream().map(layer -> layer.getId()).filter(id -> id.startsWith("hcv")).sorted()
                .collect(java.util.stream.Collectors.toList());
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
