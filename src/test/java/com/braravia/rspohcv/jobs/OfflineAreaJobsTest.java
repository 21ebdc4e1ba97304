/*
 * Drives offline-area downloads from Manage map into the Mapbox tile store under the app's files,
 * then lists, opens and deletes the stored areas. A download passes through Manage map, then
 * Download area with a name, then a new Manage map screen whose size dialog starts it. While it
 * runs, progress shows in a panel and an offline-download record sits in the cache; the record is
 * cleared on completion, decline or cancel. Tests read the stored region JSON for resource counts
 * and name metadata, and wait on dialogs by their titles.
 */
package com.braravia.rspohcv.jobs;

import static com.braravia.rspohcv.jobs.MapJobsTest.fix;
import static com.braravia.rspohcv.jobs.MapJobsTest.manageMapFrom;
import static com.braravia.rspohcv.jobs.MapJobsTest.mapOf;
import static com.braravia.rspohcv.jobs.MapJobsTest.settle;
import static com.braravia.rspohcv.jobs.MapJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braravia.rspohcv.AppTestBase;
import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.service.FinalizingOperationsService;
import com.braravia.rspohcv.views.activity.DownloadAreaActivity;
import com.braravia.rspohcv.views.activity.ManageMapActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapboxMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 26 and 27: offline areas downloaded from "Manage map" into the stand-in tile
 * store, listed, opened and deleted, and the rules they rest on (area name, size estimate,
 * restore after interruption, cancel on back).
 */
public class OfflineAreaJobsTest extends AppTestBase {

    // Job 26: download an offline area (name required, size estimate, Yes, progress, complete)
    @Test
    public void job26_downloadArea() throws Exception {
        ManageMapActivity screen = openManageMapAt(0.70, 101.44);
        screen.findViewById(R.id.buttonPanel_download_area).performClick();
        DownloadAreaActivity area = (DownloadAreaActivity) start(shadowOf(app).getNextStartedActivity());
        View download = area.findViewById(R.id.button_download);
        // One click with no name yet, then one with only spaces. Neither starts an activity, so
        // the getNextStartedActivity check below finds none queued.
        download.performClick();
        ((EditText) area.findViewById(R.id.editText_area_name)).setText("   ");
        download.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        ((EditText) area.findViewById(R.id.editText_area_name)).setText("Kampar North");
        download.performClick();
        // Download with a name opens a fresh Manage map screen, which asks about the size.
        ManageMapActivity downloading = (ManageMapActivity) start(shadowOf(app).getNextStartedActivity());
        Dialog size = waitForDialog("Download size");
        size.findViewById(R.id.button_yes).performClick();
        assertTrue(shown(downloading.findViewById(R.id.panel_map_downloading)));
        // Accepting shows the progress panel and records the download in the cache until it ends.
        assertNotNull(CacheManagerUtil.getOfflineDownload(app));

        waitForDialog("Download complete");
        assertEquals("Downloading map tiles: 100%", ((TextView) downloading.findViewById(R.id.textView_progress_tiles)).getText().toString());
        assertFalse(shown(downloading.findViewById(R.id.panel_map_downloading)));
        assertNull(CacheManagerUtil.getOfflineDownload(app));
        // The region id is the name lower-cased with an underscore for the space, as kampar_north
        // and katingan show. A finished region has completed equal to required resources.
        JsonObject region = storedRegion("kampar_north");
        assertEquals(region.get("required_resource_count"), region.get("completed_resource_count"));
        assertEquals("Kampar North", region.getAsJsonObject("metadata").get("FIELD_REGION_NAME").getAsString());
    }

    // Job 26 rule: the size estimate is the required resources x 60 kB; No leaves nothing to restore
    @Test
    public void sizeEstimateAndDecline() throws Exception {
        ManageMapActivity downloading = downloadFrom(openManageMapAt(0.70, 101.44), "Kampar North");
        Dialog size = waitForDialog("Download size");
        // The required count is read from the region already stored while the size dialog is still
        // open.
        long required = storedRegion("kampar_north").get("required_resource_count").getAsLong();
        assertTrue(required > 0);
        // Worked example: 1,000 resources give 60,000,000 bytes, shown as "57.2 MB".
        assertEquals(binarySize(required * 60_000L), ((TextView) size.findViewById(R.id.dialog_content_data)).getText().toString());

        // No removes the region file and clears the record, so nothing is left to offer for
        // restore.
        size.findViewById(R.id.button_no).performClick();
        waitUntil(() -> !regionFile("kampar_north").exists());
        assertNull(CacheManagerUtil.getOfflineDownload(app));
        assertFalse(shown(downloading.findViewById(R.id.panel_map_downloading)));
    }

    // Job 26 rule: a download cut off by the app being killed is offered for restore and completes
    @Test
    public void interruptedDownloadIsRestored() throws Exception {
        ManageMapActivity downloading = downloadFrom(openManageMapAt(0.70, 101.44), "Kampar North");
        waitForDialog("Download size").findViewById(R.id.button_yes).performClick();
        TextView tiles = downloading.findViewById(R.id.textView_progress_tiles);
        // Runs main-looper tasks one at a time until progress reads 1% to 99%; the pattern
        // excludes 0% and 100%, so the download is caught part-way.
        while (!tiles.getText().toString().matches(".*: [1-9]\\d?%")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        JsonObject partial = storedRegion("kampar_north");
        assertTrue(partial.get("completed_resource_count").getAsLong() < partial.get("required_resource_count").getAsLong());
        // Calling onTaskRemoved on the finalizing service, as when the task is removed, hides the
        // panel but keeps the record.
        Robolectric.buildService(FinalizingOperationsService.class).get().onTaskRemoved(new Intent());
        assertFalse(shown(downloading.findViewById(R.id.panel_map_downloading)));
        assertNotNull(CacheManagerUtil.getOfflineDownload(app));

        freshProcess();
        // After a fresh process, the record kept above makes Manage map offer a restore. Yes
        // resumes the same region, which completes with its name intact.
        ManageMapActivity screen = manageMapFrom(launch());
        Dialog restore = waitForDialog("Restore download");
        restore.findViewById(R.id.button_yes).performClick();
        assertTrue(shown(screen.findViewById(R.id.panel_map_downloading)));
        waitForDialog("Download complete");
        JsonObject region = storedRegion("kampar_north");
        assertEquals(region.get("required_resource_count"), region.get("completed_resource_count"));
        assertEquals("Kampar North", region.getAsJsonObject("metadata").get("FIELD_REGION_NAME").getAsString());
        assertNull(CacheManagerUtil.getOfflineDownload(app));
    }

    // Job 26 rule: back during a download asks to cancel; No keeps it going, Yes drops it for good
    @Test
    public void backDuringDownloadAsksToCancel() {
        ManageMapActivity downloading = downloadFrom(openManageMapAt(0.70, 101.44), "Kampar North");
        waitForDialog("Download size").findViewById(R.id.button_yes).performClick();

        // On the first back, No keeps both the screen and the record. On the second back, Yes in
        // the Cancel download prompt finishes the screen and clears the record.
        downloading.onBackPressed();
        promptDialog().findViewById(R.id.button_no).performClick();
        assertFalse(downloading.isFinishing());
        assertNotNull(CacheManagerUtil.getOfflineDownload(app));

        downloading.onBackPressed();
        assertEquals("Cancel download", ((TextView) promptDialog().findViewById(R.id.dialog_title)).getText().toString());
        promptDialog().findViewById(R.id.button_yes).performClick();
        assertTrue(downloading.isFinishing());
        assertNull(CacheManagerUtil.getOfflineDownload(app));
    }

    // Job 27: manage downloaded areas (list them with name and centre, open one, delete one)
    @Test
    public void job27_manageDownloadedAreas() throws Exception {
        ManageMapActivity screen = downloadArea(openManageMapAt(0.70, 101.44), "Kampar North");
        MapboxMap map = mapOf(screen);
        // The second area is centred elsewhere, and settle lets the camera rest before Download
        // area takes the view.
        map.setCamera(new CameraOptions.Builder().center(Point.fromLngLat(113.2, -1.8)).build());
        settle();
        // downloadArea returns a new screen, so the map is fetched from it again.
        screen = downloadArea(screen, "Katingan");
        map = mapOf(screen);
        map.setCamera(new CameraOptions.Builder().center(Point.fromLngLat(101.9, 0.1)).zoom(8.0).build());

        ListView list = openDownloadedAreas(screen);
        // Each row reads as the name, then the centre's latitude and longitude with five decimals,
        // in download order.
        waitUntil(() -> rowText(list, 0).equals("Kampar North 0.70000, 101.44000")
                && rowText(list, 1).equals("Katingan -1.80000, 113.20000"));
        list.getChildAt(1).findViewById(R.id.panel_downloaded_area_details).performClick();
        // A copy of map for the lambda, because map itself is reassigned above.
        MapboxMap shown = map;
        waitUntil(() -> Math.abs(shown.getCameraState().getCenter().latitude() + 1.8) < 1e-4);
        assertEquals(113.2, map.getCameraState().getCenter().longitude(), 1e-4);
        // Opening a row centres the camera on that area at zoom 12 and closes the list fragment.
        assertEquals(12.0, map.getCameraState().getZoom(), 1e-9);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("DOWNLOADED_AREA"));

        passTime(2000);
        ListView again = openDownloadedAreas(screen);
        waitUntil(() -> rowText(again, 0).startsWith("Kampar North"));
        again.getChildAt(0).findViewById(R.id.imageView_delete).performClick();
        // After confirmation, deleting the first row removes only that region's file, and the list
        // shrinks to Katingan.
        promptDialog().findViewById(R.id.button_yes).performClick();
        waitUntil(() -> "Offline map deleted".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> again.getChildCount() == 1 && rowText(again, 0).startsWith("Katingan"));
        assertFalse(regionFile("kampar_north").exists());
        assertTrue(regionFile("katingan").exists());
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /** Manage map from Home, settled at the device's fix. */
    private ManageMapActivity openManageMapAt(double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        cacheLoggedInUser("ana@example.com", "ABC123");
        ManageMapActivity screen = manageMapFrom(launch());
        fix(lat, lng);
        // The screen settles at the given fix before it is returned.
        settle();
        return screen;
    }

    /** "Download area", a name, "Download": the map screen that downloads the area. */
    private ManageMapActivity downloadFrom(ManageMapActivity screen, String name) {
        screen.findViewById(R.id.buttonPanel_download_area).performClick();
        DownloadAreaActivity area = (DownloadAreaActivity) start(shadowOf(app).getNextStartedActivity());
        ((EditText) area.findViewById(R.id.editText_area_name)).setText(name);
        area.findViewById(R.id.button_download).performClick();
        // Returns the Manage map screen the Download tap starts; the caller handles the size
        // dialog.
        return (ManageMapActivity) start(shadowOf(app).getNextStartedActivity());
    }

    /** A whole download of the area the screen shows: Download area, name, Yes, complete. */
    private ManageMapActivity downloadArea(ManageMapActivity screen, String name) {
        // The returned screen replaces the one passed in, so callers carry on with it.
        ManageMapActivity downloading = downloadFrom(screen, name);
        waitForDialog("Download size").findViewById(R.id.button_yes).performClick();
        waitForDialog("Download complete").findViewById(R.id.button_okay).performClick();
        return downloading;
    }

    private static String rowText(ListView list, int position) {
        View row = list.getChildAt(position);
        // A row not yet laid out gives "", so waitUntil can poll before the list fills.
        return row == null ? "" : ((TextView) row.findViewById(R.id.textView_region_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.textView_coordinates)).getText();
    }

    private ListView openDownloadedAreas(ManageMapActivity screen) {
        screen.findViewById(R.id.buttonPanel_downloaded_area).performClick();
        // Waits for the fragment first, then for at least one row.
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("DOWNLOADED_AREA") != null);
        ListView list = screen.findViewById(R.id.listView_downloaded_area);
        waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private static Dialog waitForDialog(String title) {
        // Polls until a prompt exists and its title matches exactly, then returns that prompt.
        waitUntil(() -> promptDialog() != null
                && title.equals(((TextView) promptDialog().findViewById(R.id.dialog_title)).getText().toString()));
        return promptDialog();
    }

    private File regionFile(String id) {
        // The region's JSON in the tile store under the app's internal files directory.
        return new File(app.getFilesDir(), "mapbox/tile_regions/" + id + ".json");
    }

    private JsonObject storedRegion(String id) throws Exception {
        // Parses the whole file as UTF-8 JSON; reading fails if the region file was never written.
        return JsonParser.parseString(new String(Files.readAllBytes(regionFile(id).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Bytes in binary units with one decimal, as the size dialog writes them. */
    private static String binarySize(long bytes) {
        // exp is the whole number of 1024 powers in bytes. The caller passes at least 60,000
        // bytes, so exp is at least 1 and charAt(exp - 1) picks K, M and so on. Worked example:
        // 60,000,000 bytes gives exp 2, then 57.2 and M, so "57.2 MB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }
}
