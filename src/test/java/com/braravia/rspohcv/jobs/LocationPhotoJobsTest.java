/*
 * Drives the survey screens through the plot-area picker (job 12) and the photo strips and
 * zoomable viewer (jobs 13 and 32), then asserts what the screens show and what the saved draft or
 * the backend holds. Each test starts a survey or opens a report and acts through taps, simulated
 * GPS fixes and passed time. After each step it follows the activity that step opens. The small
 * helpers here read the hectare field, click a map, copy a strip's images, and open or delete the
 * first photo in the viewer.
 */
package com.braravia.rspohcv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.displayutil.MapboxUtil;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.views.adapter.NewImageRecyclerViewAdapter;
import com.google.gson.JsonElement;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.gestures.GesturesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Mark a plot on the map; take, view and delete photos. */
public class LocationPhotoJobsTest extends SurveyDriver {

    /**
     * Four corners of a square as latitude-longitude pairs, 0.0009 degrees apart, which is about
     * 100 m near the equator. A-B-C-D is therefore about 100 m by 100 m, or 1 ha. Dropping D
     * leaves the triangle A-B-C of about 0.5 ha; the two job 12 tests assert both figures.
     */
    private static final double[] A = {0.5, 101.5};
    private static final double[] B = {0.5, 101.5009};
    private static final double[] C = {0.5009, 101.5009};
    private static final double[] D = {0.5009, 101.5};

    /**
     * Parses the area field of cell 12 as a float, so the field must hold a number; the tests read
     * it only after savePlot.
     */
    private static float hectares(Activity survey) {
        return Float.parseFloat(((EditText) cell(survey, 12).findViewById(R.id.editText)).getText().toString());
    }

    /**
     * Clicks through the gestures plugin at A's coordinates whatever the camera shows, then idles.
     * In job 32 the moved pin still ends at the camera centre, so this click point does not decide
     * where it lands.
     */
    private static void tapMap(View mapView) {
        GesturesUtils.getGestures((MapView) mapView).performMapClick(Point.fromLngLat(A[1], A[0]));
        idle();
    }

    /** The photos a photo strip shows; a null is the capture tile. */
    private static List<SurveyImage> images(View photoCell) {
        // Copies the adapter's list into a new ArrayList, so a list a test already holds does not
        // follow later strip changes. After five photos it holds no null; after a deletion the
        // capture tile's null is back.
        return new ArrayList<>(((NewImageRecyclerViewAdapter) photoStrip(photoCell).getAdapter()).getSurveyImageList());
    }

    /**
     * Scrolls to the start and lets 50 ms pass so child 0 is laid out before it is read. Then it
     * taps that child's thumbnail and follows into the viewer the tap opens.
     */
    private Activity viewFirstPhoto(View photoCell) {
        RecyclerView strip = photoStrip(photoCell);
        strip.scrollToPosition(0);
        passTime(50);
        tap(strip.getChildAt(0).findViewById(R.id.imageView_thumbnail));
        return follow();
    }

    /**
     * The delete is confirmed in the prompt before back is tapped. The viewer's pager count drops
     * at once, but the caller's strip changes only after returnResult hands the viewer's result
     * back.
     */
    private static void deleteShownPhotoAndLeave(Activity viewer) {
        tap(viewer.findViewById(R.id.imageView_delete));
        tap(promptDialog().findViewById(R.id.button_yes));
        tap(viewer.findViewById(R.id.imageView_back));
    }

    // Job 12: pins at the current location (none before the first fix; placed, then tracked),
    // Finish, Save: the answer is the pins' "lat-lng" list, the size the area in hectares.
    @Test
    public void job12_markPlotArea() {
        Activity survey = startSurvey(R.id.panel_survey_52, "Rahmat Hidayat");
        Activity picker = openPicker(cell(survey, 11));
        tap(picker.findViewById(R.id.textView_place_pin));
        // A place-pin tap before any fix has arrived places nothing.
        assertEquals(0, markers(picker.findViewById(R.id.mapView)).size());
        fix(A[0], A[1]);
        tap(picker.findViewById(R.id.textView_place_pin));
        fix(B[0], B[1]);
        // Tracking starts after fix B. With the C fix and 50 s of tracking, B and C both end up as
        // pins, as the four-pin answer below shows.
        tap(picker.findViewById(R.id.textView_start_stop_tracking));
        fix(C[0], C[1]);
        passTime(50_000);
        tap(picker.findViewById(R.id.textView_start_stop_tracking));
        pinAndFinish(picker, D);
        savePlot(survey, picker);

        assertEquals(4, markers(cell(survey, 11).findViewById(R.id.mapView)).size());
        assertEquals(1.0, hectares(survey), 0.01);
        // The answer joins each pin as lat-lng, comma-separated, in the order placed: A, B, C, D.
        assertEquals("0.5-101.5,0.5-101.5009,0.5009-101.5009,0.5009-101.5",
                saveDraft(survey, "KMP-0001").get(11).getAnswerList().get(0).getAnswer());
    }

    // Job 12, edit mode: a (double) tap on the plot's preview asks once; Edit shows the saved
    // pins, one is removed, and the plot saved again has three.
    @Test
    public void job12_editPlot() {
        Activity survey = startSurvey(R.id.panel_survey_52, "Rahmat Hidayat");
        Activity picker = openPicker(cell(survey, 11));
        pinAndFinish(picker, A, B, C, D);
        savePlot(survey, picker);
        View preview = cell(survey, 11).findViewById(R.id.mapView);
        passTime(2100);
        // Dialogs are counted first, so the assertion can require exactly one new prompt for two
        // taps 300 ms apart.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tapMap(preview);
        passTime(300);
        tapMap(preview);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        tap(promptDialog().findViewById(R.id.button_yes));

        Activity editor = follow();
        passTime(100);
        View map = editor.findViewById(R.id.mapView);
        assertEquals(4, markers(map).size());
        for (PointAnnotation marker : markers(map)) {
            // Only D has a latitude above 0.5005 and a longitude below 101.5005, so only D is
            // selected and removed. A, B and C remain, and their triangle is half the square,
            // about 0.5 ha.
            if (marker.getPoint().latitude() > 0.5005 && marker.getPoint().longitude() < 101.5005) {
                pointManager(map).performClick(marker);
            }
        }
        tap(map.findViewById(R.id.button_remove_pin));
        assertEquals(3, markers(map).size());
        finishPlot(editor);
        savePlot(survey, editor);
        assertEquals(0.5, hectares(survey), 0.01);
    }

    // Job 12, view mode: a submitted report's plot opens read-only with its pins.
    @Test
    public void job12_viewPlotOfSubmittedReport() {
        Activity report = openFirstReport(home(), "Rahmat Hidayat", 2, R.id.recyclerView_field_report_submitted);
        passTime(2100);
        // A single tap on a submitted report's preview opens the viewer, which shows four pins and
        // hides both Save and the map control panel.
        tapMap(cell(report, 11).findViewById(R.id.mapView));
        Activity viewer = follow();
        passTime(100);
        assertEquals(4, markers(viewer.findViewById(R.id.mapView)).size());
        assertEquals(View.GONE, viewer.findViewById(R.id.button_save).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.panel_map_control).getVisibility());
    }

    // Rule: back with the map legend open closes the legend, not the picker.
    @Test
    public void backClosesTheLegendFirst() {
        Activity picker = openPicker(cell(startSurvey(R.id.panel_survey_52, "Rahmat Hidayat"), 11));
        tap(picker.findViewById(R.id.button_legend));
        // Back goes straight to the picker. After 500 ms the legend fragment is gone while the
        // picker is not finishing.
        picker.onBackPressed();
        passTime(500);
        assertNull(((FragmentActivity) picker).getSupportFragmentManager().findFragmentByTag("MAP_LEGEND"));
        assertFalse(picker.isFinishing());
    }

    // Rule: the plot map's scale bar reads a third of the visible width in metres, snapped to a
    // 1, 2 or 5 step.
    @Test
    public void scaleBarReadsMetres() {
        Activity picker = openPicker(cell(startSurvey(R.id.panel_survey_52, "Rahmat Hidayat"), 11));
        fix(A[0], A[1]);
        MapboxMap map = ((MapView) picker.findViewById(R.id.mapView)).getMapboxMap();
        // Only the zoom is set, so the centre stays wherever the screen put it.
        map.setCamera(new CameraOptions.Builder().zoom(12.0).build());
        CoordinateBounds bounds = map.coordinateBoundsForCamera(MapboxUtil.getCameraOptions(map));
        float[] width = new float[1];
        // Measures the visible width in metres along the southern edge, from east to west.
        Location.distanceBetween(bounds.south(), bounds.east(), bounds.south(), bounds.west(), width);
        // Worked example: if 0.33 of the width is 3.4 km, power is 1 and base is (int) 3.9 = 3.
        // That is above 2, so step is 5 and the bar reads "5000 m". With 0.74 km, power is 0.1,
        // base is 7, step is 10, and the bar reads "1000 m".
        double third = width[0] * 0.33 / 1000;
        double power = Math.pow(10, Math.floor(Math.log10(third)));
        int base = (int) (third / power + 0.5);
        int step = base > 5 ? 10 : base > 2 ? 5 : base > 1 ? 2 : base;
        assertEquals(String.format(Locale.US, "%.0f m", step * power * 1000),
                ((TextView) picker.findViewById(R.id.textView_scale_bar)).getText().toString());
    }

    // Job 13: take photos (no capture tile once five are in), view them and delete one.
    @Test
    public void job13_takeViewDeletePhotos() {
        Activity survey = startSurvey(R.id.panel_survey_52, "Rahmat Hidayat");
        View photos = cell(survey, 13);
        for (int i = 0; i < 5; i++) {
            // Five photos fill the strip. The capture tile then disappears, and cell 14 stays
            // hidden.
            takePhoto(survey, photoStrip(photos));
        }
        assertEquals(5, images(photos).size());
        assertFalse(images(photos).contains(null));
        assertEquals(View.GONE, cell(survey, 14).getVisibility());

        Activity viewer = viewFirstPhoto(photos);
        ViewPager pager = viewer.findViewById(R.id.viewPager_zoomable_photo);
        assertEquals(5, pager.getAdapter().getCount());
        deleteShownPhotoAndLeave(viewer);
        assertEquals(4, pager.getAdapter().getCount());
        // Only after returnResult passes the viewer's result to the survey does the strip show
        // four photos plus the capture tile.
        returnResult(survey, viewer);
        assertTrue(images(photos).contains(null));
        // The draft keeps one answer per remaining photo, four here.
        assertEquals(4, saveDraft(survey, "KMP-0001").get(13).getAnswerList().size());
    }

    // Rule: deleting one photo of a rejected report keeps the other, already uploaded, photo.
    @Test
    public void deletingAPhotoKeepsTheUploadedOnes() {
        Activity survey = startSurvey(R.id.panel_survey_52, "Rahmat Hidayat");
        takePhoto(survey, photoStrip(cell(survey, 13)));
        takePhoto(survey, photoStrip(cell(survey, 13)));
        // before is the backend's survey count prior to submitting, so the submitted survey is the
        // entry at that index.
        int before = backend.getSurveys().size();
        submitComplete52(survey);
        int id = backend.getSurveys().get(before).get("id").getAsInt();
        backend.rejectSurvey(id, "Retake the blurred photo");
        okay();

        Activity rejected = openFirstReport(follow(), "Rahmat Hidayat", 1, R.id.recyclerView_field_report_rejected);
        Activity viewer = viewFirstPhoto(cell(rejected, 13));
        deleteShownPhotoAndLeave(viewer);
        returnResult(rejected, viewer);
        // Save on the rejected report submits it again; the wait below ends when the dialog title
        // reads as submitted.
        tap(rejected.findViewById(R.id.button_save));
        okay();
        waitUntil(() -> rejected.getString(R.string.dialog_title_survey_submitted).equals(dialogTitle()));
        String photoAnswers = "";
        // Keeps the JSON text of the last answer whose question_id is 14; the text stays empty if
        // there is none.
        for (JsonElement answers : backend.getSurvey(id).getAsJsonArray("survey")) {
            photoAnswers = answers.getAsJsonObject().get("question_id").getAsInt() == 14 ? answers.toString() : photoAnswers;
        }
        // A split length of 2 means the bucket name occurs once inside the text, so exactly one
        // photo reference is left after deleting one of the two.
        assertEquals(2, photoAnswers.split("hcv-survey").length);
    }

    // Job 32: an area photo in the zoomable viewer shows where it was taken; its geo-tag opens
    // the photo point on the map, whose Save applies it to the point's photos; one is deleted.
    @Test
    public void job32_areaPhotoGeoTag() {
        Activity s73 = startSurvey(R.id.panel_survey_73, "Dewi Lestari");
        ListView steps = s73.findViewById(R.id.listView_expansion_plot);
        passTime(2100);
        // Builds the adapter's row 1 view and clicks it directly after a 2.1 s wait; this opens
        // the step's detail screen.
        steps.getAdapter().getView(1, null, steps).performClick();
        Activity detail = follow();
        tapRadio(cell(detail, 1), R.id.panel_radioButton_yes);
        tapRadio(cell(detail, 2), R.id.panel_radioButton_no);
        ListView areas = cell(detail, 2).findViewById(R.id.listView_expansion_plot_area);
        areas.performItemClick(areas.getAdapter().getView(0, null, areas), 0, 0);
        Activity area = follow();
        // The fix arrives before any photo is taken, and the photos carry it: the viewer below
        // shows "0.4005, 101.5005".
        fix(0.4005, 101.5005);
        passTime(1100);
        ListView points = area.findViewById(R.id.listView_photo_point);
        for (int i = 0; i < 2; i++) {
            passTime(50);
            takePhoto(area, points.getChildAt(0).findViewById(R.id.recyclerView_captured_photo));
        }
        passTime(50);
        Activity viewer = viewFirstPhoto(points.getChildAt(0));
        ViewPager pager = viewer.findViewById(R.id.viewPager_zoomable_photo);
        assertEquals("0.4005, 101.5005", ((TextView) pager.findViewById(R.id.textView_image_location)).getText().toString());

        tap(pager.findViewById(R.id.panel_photo_geo_tag));
        Activity photoPoint = follow();
        passTime(100);
        List<PointAnnotation> pins = markers(photoPoint.findViewById(R.id.mapView));
        assertEquals(1, pins.size());
        assertEquals(0.4005, pins.get(0).getPoint().latitude(), 1e-5);
        // The geo-tag is moved: the pin's Edit, the map panned, a tap drops it at the centre.
        MapView map = photoPoint.findViewById(R.id.mapView);
        pointManager(map).performClick(pins.get(0));
        tap(map.findViewById(R.id.button_edit_pin));
        map.getMapboxMap().setCamera(new CameraOptions.Builder().center(Point.fromLngLat(101.501, 0.401)).build());
        tapMap(map);
        tap(photoPoint.findViewById(R.id.button_save));
        // The photo point's Save result reaches the viewer before the deletion, so the moved
        // geo-tag applies to both photos; the delete then leaves one page.
        returnResult(viewer, photoPoint);
        deleteShownPhotoAndLeave(viewer);
        assertEquals(1, pager.getAdapter().getCount());
        returnResult(area, viewer);
        passTime(50);
        // Two entries remain: the surviving photo and the capture tile's null, since fewer than
        // five photos are in.
        assertEquals(2, images(points.getChildAt(0)).size());
        // The pin's tip sits a little below the centre.
        assertEquals(0.401, images(points.getChildAt(0)).get(0).getLat(), 3e-4);
        assertEquals(101.501, images(points.getChildAt(0)).get(0).getLng(), 1e-5);
    }
}
