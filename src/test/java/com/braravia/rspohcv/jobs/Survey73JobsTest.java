/*
 * Robolectric tests for the 7.3 expansion survey, which Survey73Activity shows as a list of four
 * steps. Each step is a SurveyDetailActivity: the test opens it from its list row, fills it, saves
 * it, and hands the result back by hand with returnResult, after which the row's status text
 * changes. Submit gets a click listener only when all four steps are complete. Sent surveys are
 * then read back from the fake backend under survey[0].expansion[0].question, using the answers of
 * one question id at a time.
 */
package com.braravia.rspohcv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;


/** Fill, save and submit a 7.3 expansion survey in four steps. */
public class Survey73JobsTest extends SurveyDriver {

    /** Opens step i of Survey73Activity: its SurveyDetailActivity. */
    private Activity openStep(Activity s73, int step) {
        // Clicks a row view that the adapter builds fresh, not the one on screen, after passing
        // 2.1 s so the app's double-tap guard lets the click through.
        ListView steps = s73.findViewById(R.id.listView_expansion_plot);
        passTime(2100);
        steps.getAdapter().getView(step, null, steps).performClick();
        return follow();
    }

    /** The step's Save: back to Survey73Activity with its answers. */
    private static void saveStep(Activity s73, Activity detail) {
        // Save finishes the detail screen, and returnResult asserts that it did before delivering
        // the answers to the step list.
        tap(detail.findViewById(R.id.button_save));
        returnResult(s73, detail);
    }

    /**
     * Reads the status from a freshly built row view, so the text reflects the adapter's data at
     * this moment.
     */
    private static String stepStatus(Activity s73, int step) {
        ListView steps = s73.findViewById(R.id.listView_expansion_plot);
        ListAdapter adapter = steps.getAdapter();
        return ((TextView) adapter.getView(step, null, steps).findViewById(R.id.textView_expansion_plot_status)).getText().toString();
    }

    /** Answers every required question of a step; step 1 (HCV 1-3) says no forest and no peat. */
    private void fillStep(Activity s73, int step) {
        // Each branch answers only the required cells of its step. Step 0's title, "East
        // expansion", is later checked as both the survey title and the expansion title.
        Activity detail = openStep(s73, step);
        if (step == 0) {
            type(cell(detail, 0), "East expansion");
            choose(cell(detail, 2), "Grassland");
        } else if (step == 1) {
            choose(cell(detail, 0), "Low probability");
            tapRadio(cell(detail, 1), R.id.panel_radioButton_no);
            tapRadio(cell(detail, 3), R.id.panel_radioButton_no);
        } else if (step == 2) {
            // Step 2 uses n/a on its first cell and a note instead of a photo in cell 3.
            tapRadio(cell(detail, 0), R.id.panel_radioButton_not_applicable);
            multiChoose(detail, cell(detail, 1), "River");
            type(cell(detail, 3), "No photo of the river");
        } else {
            tapRadio(cell(detail, 0), R.id.panel_radioButton_no);
            tapRadio(cell(detail, 1), R.id.panel_radioButton_no);
            tapRadio(cell(detail, 2), R.id.panel_radioButton_no);
            type(cell(detail, 4), "Pak Budi");
        }
        saveStep(s73, detail);
    }

    /** Submit from Survey73Activity; waits for the success dialog. */
    private void submit73(Activity s73) {
        // Waits until the dialog shown last carries the "submitted" title, because the send
        // completes after the tap returns.
        tap(s73.findViewById(R.id.button_save));
        waitUntil(() -> s73.getString(R.string.dialog_title_survey_submitted).equals(dialogTitle()));
    }

    /** The answers the backend stored for a question of a 7.3 survey's expansion. */
    private static JsonArray expansionAnswers(JsonObject survey, int questionId) {
        // The path survey[0].expansion[0].question assumes one survey entry with one expansion.
        JsonObject expansion = survey.getAsJsonArray("survey").get(0).getAsJsonObject()
                .getAsJsonArray("expansion").get(0).getAsJsonObject();
        for (JsonElement question : expansion.getAsJsonArray("question")) {
            if (question.getAsJsonObject().get("question_id").getAsInt() == questionId) {
                return question.getAsJsonObject().getAsJsonArray("answerArray");
            }
        }
        // Returns null when no question has this id.
        return null;
    }

    // Job 10 (7.3) and 15: a 7.3 report opens Survey73Activity; its Submit opens only when all
    // four steps are complete, and the survey then reaches the backend.
    @Test
    public void job15_fillFourStepsAndSubmit() {
        Activity setup = openSetup(home());
        pickFarmer(setup, "Dewi Lestari");
        // A farmer is picked but no type yet, so Next must start nothing.
        tap(setup.findViewById(R.id.button_next));
        assertNull(shadowOf(app).getNextStartedActivity());
        setup.findViewById(R.id.panel_survey_73).performClick();
        tap(setup.findViewById(R.id.button_next));
        Activity s73 = follow();
        assertClass("Survey73Activity", s73);
        for (int step = 0; step < 3; step++) {
            fillStep(s73, step);
        }
        assertEquals("Complete", stepStatus(s73, 2));
        assertEquals("Incomplete", stepStatus(s73, 3));
        // With step 3 still incomplete, Submit has no click listener at all.
        assertFalse(s73.findViewById(R.id.button_save).hasOnClickListeners());

        fillStep(s73, 3);
        assertTrue(s73.findViewById(R.id.button_save).hasOnClickListeners());
        int before = backend.getSurveys().size();
        submit73(s73);

        JsonObject sent = backend.getSurveys().get(before);
        // Type 2 marks a 7.3 survey.
        assertEquals(2, sent.get("type_of_survey").getAsInt());
        assertEquals("East expansion", sent.get("survey_title").getAsString());
        // Dewi Lestari's id on the backend is 2.
        assertEquals(2, sent.get("farmer_id").getAsInt());
        JsonObject expansion = sent.getAsJsonArray("survey").get(0).getAsJsonObject()
                .getAsJsonArray("expansion").get(0).getAsJsonObject();
        assertEquals("East expansion", expansion.get("expansion_title").getAsString());
        // The spinner text "Low probability" is sent as "Low".
        assertEquals("Low", expansionAnswers(sent, 39).get(0).getAsJsonObject().get("answer").getAsString());
        assertEquals("River", expansionAnswers(sent, 45).get(0).getAsJsonObject().get("answer").getAsString());
        assertEquals("Yes", expansionAnswers(sent, 41).get(0).getAsJsonObject().get("answer").getAsString());
    }

    // Job 15 after a rotation: the rebuilt screen's Submit still sends the completed survey.
    @Test
    public void completedStepsSubmitAfterRecreation() {
        Activity s73 = startSurvey(R.id.panel_survey_73, "Dewi Lestari");
        for (int step = 0; step < 4; step++) {
            fillStep(s73, step);
        }
        // Saves the instance state through Activity's non-public performSaveInstanceState, then
        // builds a new activity of the same class with the same intent, restored from that state,
        // as a rotation would.
        Bundle state = new Bundle();
        ReflectionHelpers.callInstanceMethod(Activity.class, s73, "performSaveInstanceState",
                ReflectionHelpers.ClassParameter.from(Bundle.class, state));
        Activity rebuilt = Robolectric.buildActivity(s73.getClass(), s73.getIntent()).setup(state).get();
        int before = backend.getSurveys().size();
        submit73(rebuilt);
        // Exactly one survey is sent from the rebuilt screen.
        assertEquals(before + 1, backend.getSurveys().size());
    }

    // Jobs 12, 15 and 17: an area plotted over a High feature of the HCV map answers step 2's
    // probability; its spinner shows it and the submission carries it.
    @Test
    public void plottedAreaAnswersHcvProbability() {
        Activity s73 = startSurvey(R.id.panel_survey_73, "Dewi Lestari");
        Activity detail = openStep(s73, 0);
        type(cell(detail, 0), "East expansion");
        choose(cell(detail, 2), "Grassland");
        Activity picker = openPicker(cell(detail, 3));
        // The first fix is placed inside the area so the picker loads the nearby HCV maps before
        // any pin is placed.
        fix(0.40, 101.496); // the picker lists and downloads the HCV maps near the first fix
        // Waits until the map list is cached and the SOUTH GeoJSON file exists on disk.
        waitUntil(() -> CacheManagerUtil.getMapData(app) != null && MapJobsTest.geoJsonFile(MapJobsTest.SOUTH).exists());
        // A second map request can download the same file again; Finish must read it whole.
        awaitCallsAndTransfers();
        // The square runs from latitude 0.40 to 0.406 and longitude 101.496 to 101.50, the area
        // the test expects to fall over a High feature.
        pinAndFinish(picker, new double[]{0.40, 101.496}, new double[]{0.40, 101.50}, new double[]{0.406, 101.50}, new double[]{0.406, 101.496});
        savePlot(detail, picker);
        saveStep(s73, detail);

        detail = openStep(s73, 1);
        // Step 1's probability spinner is already set from the plotted area, so the test answers
        // only the two radios.
        assertEquals("High probability", ((Spinner) cell(detail, 0).findViewById(R.id.spinner)).getSelectedItem());
        tapRadio(cell(detail, 1), R.id.panel_radioButton_no);
        tapRadio(cell(detail, 3), R.id.panel_radioButton_no);
        saveStep(s73, detail);
        fillStep(s73, 2);
        fillStep(s73, 3);
        int before = backend.getSurveys().size();
        submit73(s73);
        // The preselected "High probability" is sent as "High".
        assertEquals("High", expansionAnswers(backend.getSurveys().get(before), 39).get(0).getAsJsonObject().get("answer").getAsString());
    }

    // Job 16 (7.3): leaving with Yes saves the report as a draft on the farmer, listed first.
    @Test
    public void job16_yesOnLeavingSavesDraft() {
        Activity s73 = startSurvey(R.id.panel_survey_73, "Wayan Sudarma");
        fillStep(s73, 0);
        // Back on an unsent report asks whether to save it, and Yes saves a draft and closes the
        // screen.
        s73.onBackPressed();
        tap(promptDialog().findViewById(R.id.button_yes));
        assertTrue(s73.isFinishing());
        FieldSurvey draft = cachedFarmer("PLW-0003").getFieldSurveyList().get(0);
        // Wayan Sudarma's register number is PLW-0003, and his farmer moves to the top of the
        // cached list.
        assertEquals("PLW-0003", CacheManagerUtil.getUserData(app).getFarmerList().get(0).getRegisterNo());
        assertEquals("East expansion", draft.getTitle());
        // A 7.3 draft carries the survey identifier 2.
        assertEquals(2, draft.getSurveyIdentifierId());
        assertFalse(draft.isCanSubmit());
    }

    // Job 14: a forest area with a photo point of five geo-tagged photos (ForestPeatAreaDetailsActivity);
    // the survey is submitted once, carrying the photos' S3 URLs and where they were taken.
    @Test
    public void job14_forestAreaWithPhotoPoint() throws Exception {
        submitForestAreaWithFivePhotos();
    }

    // Rule: uploads that finish before the app attaches their listeners still send the survey
    // once, after the last of them, with every photo.
    @Test
    public void photosUploadedAtOnceSendTheSurveyOnce73() throws Exception {
        uploadsFinishAtOnce();
        // The same flow as job 14, but every upload completes before its listener is attached.
        submitForestAreaWithFivePhotos();
    }

    private void submitForestAreaWithFivePhotos() throws Exception {
        Activity s73 = startSurvey(R.id.panel_survey_73, "Dewi Lestari");
        fillStep(s73, 0);
        Activity detail = openStep(s73, 1);
        choose(cell(detail, 0), "Medium probability");
        // Yes on cell 1 reveals the forest cell, cell 2.
        tapRadio(cell(detail, 1), R.id.panel_radioButton_yes);
        View forest = cell(detail, 2);
        assertEquals(View.VISIBLE, forest.getVisibility());
        // After No on the forest cell, the test opens the cell's first area row, which leads to
        // the area screen.
        tapRadio(forest, R.id.panel_radioButton_no);
        ListView areas = forest.findViewById(R.id.listView_expansion_plot_area);
        areas.performItemClick(areas.getAdapter().getView(0, null, areas), 0, 0);
        Activity area = follow();

        // openPicker looks up the location-marking panel under the view it is given, so the area's
        // whole content view is passed.
        Activity picker = openPicker(area.findViewById(android.R.id.content));
        pinAndFinish(picker, new double[]{0.40, 101.50}, new double[]{0.40, 101.501}, new double[]{0.401, 101.501});
        savePlot(area, picker);
        fix(0.4005, 101.5005);
        passTime(1100);
        ListView points = area.findViewById(R.id.listView_photo_point);
        // Five photos go into the first photo point's strip. After them the area's Save must have
        // a click listener.
        for (int i = 0; i < 5; i++) {
            passTime(50);
            takePhoto(area, points.getChildAt(0).findViewById(R.id.recyclerView_captured_photo));
        }
        assertTrue(area.findViewById(R.id.button_save).hasOnClickListeners());
        tap(area.findViewById(R.id.button_save));
        // Hands the area's result back to the step 1 detail screen, not to the step list.
        returnResult(detail, area);
        tapRadio(cell(detail, 3), R.id.panel_radioButton_no);
        saveStep(s73, detail);
        assertEquals("Complete", stepStatus(s73, 1));
        fillStep(s73, 2);
        fillStep(s73, 3);
        int before = backend.getSurveys().size();
        submit73(s73);
        // Waits for every call and transfer, so a second send would raise the count checked next.
        awaitCallsAndTransfers();

        assertEquals(before + 1, backend.getSurveys().size());
        assertEquals(5, s3.listKeys("hcv-survey").size());
        // Question 41 holds the forest area's plot and its photos.
        JsonObject forestArea = expansionAnswers(backend.getSurveys().get(before), 41).get(0).getAsJsonObject();
        assertEquals("0.4-101.5,0.4-101.501,0.401-101.501", forestArea.get("answer").getAsString());
        JsonArray photos = forestArea.getAsJsonArray("answer_image");
        assertEquals(5, photos.size());
        for (JsonElement each : photos) {
            assertTrue(each.getAsJsonObject().get("image_url").getAsString().contains("hcv-survey"));
        }
        JsonObject photo = photos.get(0).getAsJsonObject();
        assertEquals(0.4005, photo.get("lat").getAsDouble(), 1e-4);
        assertEquals(101.5005, photo.get("lng").getAsDouble(), 1e-4);
    }

    // Rule: 7.3 photos that can't be uploaded (file gone; S3 down) don't hold the survey back.
    @Test
    public void unuploadablePhotosDontBlockSubmission73() {
        Activity s73 = startSurvey(R.id.panel_survey_73, "Dewi Lestari");
        fillStep(s73, 0);
        fillStep(s73, 1);
        Activity detail = openStep(s73, 2);
        // Yes on step 2's first cell leaves cell 2 as a photo strip. Its first photo's file is
        // deleted before the second is taken.
        tapRadio(cell(detail, 0), R.id.panel_radioButton_yes);
        multiChoose(detail, cell(detail, 1), "Lake");
        takePhoto(detail, photoStrip(cell(detail, 2)));
        assertTrue(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0].delete());
        takePhoto(detail, photoStrip(cell(detail, 2)));
        saveStep(s73, detail);
        fillStep(s73, 3);
        s3.stop();
        int before = backend.getSurveys().size();
        submit73(s73);
        // Question 46's answers carry no "hcv-survey" key, yet the survey was sent.
        assertFalse(expansionAnswers(backend.getSurveys().get(before), 46).toString().contains("hcv-survey"));
    }
}
