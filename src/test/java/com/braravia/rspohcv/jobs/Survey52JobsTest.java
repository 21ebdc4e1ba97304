/*
 * Robolectric tests that drive the 5.2 field survey as a user would, from the setup screen through
 * filling, saving a draft and submitting, using SurveyDriver's helpers to tap, choose and wait.
 * Results are checked in two places: the app's cache, read through CacheManagerUtil, and the fake
 * backend and S3 stores inherited as `backend` and `s3`. Question cells are addressed by their
 * child index in the detail layout, so the numbers used here follow the order of the 16 questions
 * in the 5.2 set. The submission tests count `backend.getSurveys()` before acting and then read
 * the entry at that index, which is the survey the test sent.
 */
package com.braravia.rspohcv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

/** Start, fill, save and submit a 5.2 field survey. */
public class Survey52JobsTest extends SurveyDriver {

    /**
     * Reads answer number `answer` of question `index` from a cached question list. If that
     * question has no answer list, or too few answers, the test fails with an exception instead of
     * getting null.
     */
    private static String answer(List<Question> saved, int index, int answer) {
        return saved.get(index).getAnswerList().get(answer).getAnswer();
    }

    private int backendFarmerId(String registerNo) {
        for (JsonObject farmer : backend.getFarmers("ana@example.com")) {
            if (farmer.get("register_no").getAsString().equals(registerNo)) {
                return farmer.get("id").getAsInt();
            }
        }
        // Returns -1 when nothing matches, so a caller's `id > 0` check or id comparison fails
        // instead of passing by accident.
        return -1;
    }

    // Job 10: start a field report; Next stays shut without a farmer (7.3 test: without a type).
    @Test
    public void job10_startFieldReport() {
        Activity setup = openSetup(home());
        setup.findViewById(R.id.panel_survey_52).performClick();
        // Only the 5.2 type is chosen at this point and no farmer, so Next must start no activity
        // and getNextStartedActivity returns null.
        tap(setup.findViewById(R.id.button_next));
        assertNull(shadowOf(app).getNextStartedActivity());
        pickFarmer(setup, "Rahmat Hidayat");
        tap(setup.findViewById(R.id.button_next));
        Activity survey = follow();
        assertClass("SurveyDetailActivity", survey);
        // There is one child view per 5.2 question, which is why `cell()` can index questions 0 to
        // 15 in this layout.
        assertEquals(16, ((ViewGroup) survey.findViewById(R.id.linear_survey_73_detail_layout)).getChildCount());
        assertTrue(setup.isFinishing());
    }

    // Job 11: fill the questions; Submit goes on only when all required answers are in (the
    // palm age must fit the planting year).
    @Test
    public void job11_fillQuestions() {
        Activity survey = startSurvey(R.id.panel_survey_52, "Rahmat Hidayat");
        // fillRequired52 leaves the last note (cell 15) empty, so this first save must be refused
        // with the incomplete toast.
        fillRequired52(survey);
        tap(survey.findViewById(R.id.button_save));
        assertEquals(survey.getString(R.string.toast_incomplete_survey), ShadowToast.getTextOfLatestToast());
        type(cell(survey, 15), "Bordered by a river");
        // The planting year set by fillRequired52 is the current year minus 4, so an age of ">20
        // years" contradicts it and shows the warning.
        choose(cell(survey, 2), ">20 years");
        assertEquals(View.VISIBLE, cell(survey, 2).findViewById(R.id.txt_warning_palm_planting).getVisibility());
        tap(survey.findViewById(R.id.button_save));
        // While the age and the year disagree, Save opens no dialog at all.
        assertNull(promptDialog());
        // A planting year 25 years back fits ">20 years", so the warning hides and Save reaches
        // the confirm dialog.
        choose(cell(survey, 1), String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 25));
        assertEquals(View.GONE, cell(survey, 2).findViewById(R.id.txt_warning_palm_planting).getVisibility());
        tap(survey.findViewById(R.id.button_save));
        assertEquals(survey.getString(R.string.dialog_title_confirm_report), dialogTitle());
    }

    // Rule: each type's answer as stored; Yes/No gates show, hide and clear the next question;
    // n/a only where allowed; "prompt_q8" Yes warns about new plantings.
    @Test
    public void answersAndGates() {
        Activity survey = startSurvey(R.id.panel_survey_52, "Rahmat Hidayat");
        // Cell 4 (month and year) is hidden until cell 3 is answered Yes, which fillRequired52
        // does.
        assertEquals(View.GONE, cell(survey, 4).getVisibility());
        // The n/a option is offered on cell 8 but not on cell 5.
        assertEquals(View.GONE, cell(survey, 5).findViewById(R.id.panel_radioButton_not_applicable).getVisibility());
        assertEquals(View.VISIBLE, cell(survey, 8).findViewById(R.id.panel_radioButton_not_applicable).getVisibility());
        fillRequired52(survey);
        assertEquals(View.VISIBLE, cell(survey, 4).getVisibility());
        tapRadio(cell(survey, 6), R.id.panel_radioButton_no);
        assertEquals(View.VISIBLE, cell(survey, 7).getVisibility());
        tapRadio(cell(survey, 7), R.id.panel_radioButton_yes);
        tapRadio(cell(survey, 6), R.id.panel_radioButton_yes);
        assertEquals(View.GONE, cell(survey, 7).getVisibility());
        // Lets the app's 2 s double-tap guard expire, as tap() does, because tapRadio itself
        // passes no time.
        passTime(2100);
        tapRadio(cell(survey, 5), R.id.panel_radioButton_yes);
        assertEquals(survey.getString(R.string.dialog_title_new_plantings), dialogTitle());
        okay();

        // The draft is saved under Rahmat Hidayat's register number, KMP-0001, and the cached
        // question list comes back in question order.
        List<Question> saved = saveDraft(survey, "KMP-0001");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals("North block", answer(saved, 0, 0));
        assertEquals(String.valueOf(year - 4), answer(saved, 1, 0));
        assertEquals("3-5 years", answer(saved, 2, 0));
        // Cell 4 stores two answers: the month first, then the year.
        assertEquals("March", answer(saved, 4, 0));
        assertEquals(String.valueOf(year + 3), answer(saved, 4, 1));
        assertEquals("Yes", answer(saved, 5, 0));
        // The gated question keeps no answer list at all, not an empty one.
        assertNull(saved.get(7).getAnswerList());
        assertEquals("n/a", answer(saved, 8, 0));
        // Multiple-choice picks are stored as one comma-joined string, in the order they were
        // picked.
        assertEquals("Forest,River", answer(saved, 10, 0));
        assertEquals("No camera at hand", answer(saved, 14, 0));
    }

    // Job 16: toolbar Save caches the draft on the farmer, who is listed first.
    @Test
    public void job16_saveDraft() {
        // Dewi Lestari is the farmer with register number KMP-0002, which is the number saveDraft
        // is given below.
        Activity survey = startSurvey(R.id.panel_survey_52, "Dewi Lestari");
        type(cell(survey, 0), "River plot");
        saveDraft(survey, "KMP-0002");
        assertTrue(survey.isFinishing());
        // The farmer just saved to comes first in the cached farmer list.
        Farmer first = CacheManagerUtil.getUserData(app).getFarmerList().get(0);
        assertEquals("KMP-0002", first.getRegisterNo());
        FieldSurvey draft = first.getFieldSurveyList().get(0);
        assertEquals("River plot", draft.getTitle());
        assertEquals("Last Edited", draft.getReportStatus());
        // The draft id begins with the register number and the title, joined by underscores,
        // followed by more text.
        assertTrue(draft.getSurveyDraftId().startsWith("KMP-0002_River plot_"));
        // The draft was saved with only cell 0 filled, so it is stored as not submittable.
        assertFalse(draft.isCanSubmit());
    }

    // Job 17: the photo goes to S3, the survey with the photo's URL to the backend; history
    // entry; the success dialog leads Home.
    @Test
    public void job17_submitWithPhoto() throws Exception {
        Activity survey = startSurvey(R.id.panel_survey_52, "Rahmat Hidayat");
        // Cell 13 holds the photo strip.
        takePhoto(survey, photoStrip(cell(survey, 13)));
        // Once a photo exists, cell 14 (the note for a missing photo) hides.
        assertEquals(View.GONE, cell(survey, 14).getVisibility());
        int before = backend.getSurveys().size();
        submitComplete52(survey);

        // Exactly one object is stored under the "hcv-survey" key prefix, one per photo taken.
        List<String> keys = s3.listKeys("hcv-survey");
        assertEquals(1, keys.size());
        JsonObject sent = backend.getSurveys().get(before);
        // Rahmat Hidayat's id on the backend is 1.
        assertEquals(1, sent.get("farmer_id").getAsInt());
        // The stored S3 key appears inside the sent survey JSON, which is how the test checks that
        // the photo URL was sent.
        assertTrue(sent.get("survey").toString().contains(keys.get(0)));
        // After a successful submission the report is kept in the farmer's uploaded history with
        // the status "Uploaded".
        assertEquals("Uploaded", cachedFarmer("KMP-0001").getFieldSurveyUploadedList().get(0).getReportStatus());
        okay();
        assertClass("HomeActivity", follow());
    }

    // Rule: uploads that finish before the app attaches their listeners still send the survey
    // once, after the last of them, with both photos.
    @Test
    public void photosUploadedAtOnceSendTheSurveyOnce() throws Exception {
        // Swaps the S3 transfer pool for a direct executor, so each upload completes before the
        // app attaches its listener. The SurveyDriver @After method puts the pool back.
        uploadsFinishAtOnce();
        Activity survey = startSurvey(R.id.panel_survey_52, "Rahmat Hidayat");
        takePhoto(survey, photoStrip(cell(survey, 13)));
        takePhoto(survey, photoStrip(cell(survey, 13)));
        int before = backend.getSurveys().size();
        submitComplete52(survey);
        // Waits for outstanding calls and transfers, so a late second send would show up in the
        // count below.
        awaitCallsAndTransfers();

        assertEquals(before + 1, backend.getSurveys().size());
        List<String> keys = s3.listKeys("hcv-survey");
        assertEquals(2, keys.size());
        String sent = backend.getSurveys().get(before).get("survey").toString();
        assertTrue(sent.contains(keys.get(0)) && sent.contains(keys.get(1)));
    }

    // Rule, and job 17 from a draft: an opened draft saved again replaces itself (same draft id,
    // one draft) and the farmer's history stays; submitted, the backend gets title, size, plot
    // and the answers by question id, and the draft goes to the history.
    @Test
    public void draftResavedThenSubmitted() {
        // The first submission leaves one entry in the farmer's history, so the history should
        // hold one entry before the second submission and two after it.
        Activity first = startSurvey(R.id.panel_survey_52, "Rahmat Hidayat");
        submitComplete52(first);
        okay();
        Activity home = follow();
        Activity survey = startSurvey(home, R.id.panel_survey_52, "Rahmat Hidayat");
        type(cell(survey, 0), "Second block");
        Activity picker = openPicker(cell(survey, 11));
        // The four pins form a square about 0.0009 degrees a side, which is roughly 100 m near the
        // equator.
        pinAndFinish(picker, new double[]{0.5, 101.5}, new double[]{0.5, 101.5009},
                new double[]{0.5009, 101.5009}, new double[]{0.5009, 101.5});
        savePlot(survey, picker);
        saveDraft(survey, "KMP-0001");
        // The draft id is kept so the test can check that saving the opened draft again keeps this
        // same id.
        String draftId = cachedFarmer("KMP-0001").getFieldSurveyList().get(0).getSurveyDraftId();

        Activity draft = openFirstDraft(home, "Rahmat Hidayat");
        assertEquals("Second block", ((EditText) cell(draft, 0).findViewById(R.id.editText)).getText().toString());
        type(cell(draft, 0), "Second block B");
        // Saving an opened draft must replace it, so the draft count stays at 1 and the history is
        // untouched.
        saveDraft(draft, "KMP-0001");
        Farmer farmer = cachedFarmer("KMP-0001");
        assertEquals(1, farmer.getFieldSurveyList().size());
        assertEquals(draftId, farmer.getFieldSurveyList().get(0).getSurveyDraftId());
        assertEquals(1, farmer.getAmountOfDraftSurvey());
        assertEquals(1, farmer.getFieldSurveyUploadedList().size());

        int before = backend.getSurveys().size();
        // submitComplete52 types "North block" into cell 0 again, which is why the submitted title
        // below is not the edited one.
        submitComplete52(openFirstDraft(home, "Rahmat Hidayat"));
        JsonObject sent = backend.getSurveys().get(before);
        assertEquals(1, sent.get("type_of_survey").getAsInt());
        assertEquals("North block", sent.get("survey_title").getAsString());
        // The plot is about 100 m by 100 m, roughly 10,000 m², and the expected 1.0 fits that area
        // counted in hectares.
        assertEquals(1.0, sent.get("size").getAsDouble(), 0.01);
        // Index 2 is the third pin, whose latitude is 0.5009.
        assertEquals(0.5009, sent.getAsJsonArray("survey_location").get(2).getAsJsonObject().get("lat").getAsDouble(), 1e-4);
        assertFalse(sent.get("start_date").getAsString().isEmpty());
        assertEquals(1, sent.getAsJsonArray("survey").get(0).getAsJsonObject().get("question_id").getAsInt());
        // The plot answer is sent as "lat-lng" pairs joined by commas, in the order the pins were
        // placed.
        assertTrue(sent.get("survey").toString().contains("\"0.5-101.5,0.5-101.5009,0.5009-101.5009,0.5009-101.5\""));
        farmer = cachedFarmer("KMP-0001");
        // Submitting moves the draft out of the draft list and into the uploaded history.
        assertTrue(farmer.getFieldSurveyList().isEmpty());
        assertEquals(0, farmer.getAmountOfDraftSurvey());
        assertEquals(2, farmer.getFieldSurveyUploadedList().size());
    }

    // Rule: photos that can't be uploaded (file gone; S3 down) don't hold the survey back.
    @Test
    public void unuploadablePhotosDontBlockSubmission() throws Exception {
        Activity survey = startSurvey(R.id.panel_survey_52, "Rahmat Hidayat");
        takePhoto(survey, photoStrip(cell(survey, 13)));
        File[] pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // Deletes the first photo's file, so that upload cannot be read. Stopping S3 below makes
        // the second upload fail as well.
        assertTrue(pictures[0].delete());
        takePhoto(survey, photoStrip(cell(survey, 13)));
        s3.stop();
        int before = backend.getSurveys().size();
        submitComplete52(survey);
        // The survey still reaches the backend, because the entry at `before` exists, but it
        // carries no photo key.
        assertFalse(backend.getSurveys().get(before).get("survey").toString().contains("hcv-survey"));
    }

    // Rule: a farmer made offline and unknown to the backend is created there on
    // farmer_not_exist, and the survey is sent with the backend's id.
    @Test
    public void farmerNotExistIsCreatedThenSurveySent() {
        // The farmer is created while offline and cached with id 0.
        Activity survey = startSurveyForOfflineFarmer(home(), R.id.panel_survey_52, "NEW-0100");
        int before = backend.getSurveys().size();
        submitComplete52(survey);
        int id = backendFarmerId("NEW-0100");
        assertTrue(id > 0);
        assertEquals(id, backend.getSurveys().get(before).get("farmer_id").getAsInt());
        // Once the backend creates the farmer, its id replaces the 0 in the app's cache.
        assertEquals(id, cachedFarmer("NEW-0100").getId());
    }

    // Rule: a farmer made offline that the backend knows (registered by another device) is sent
    // with the backend's id.
    @Test
    public void knownFarmerIdReachesTheSubmission() throws Exception {
        Activity survey = startSurveyForOfflineFarmer(home(), R.id.panel_survey_52, "NEW-0100");
        HttpURLConnection other = (HttpURLConnection) new URL(backend.getBaseUrl() + "/api/farmers/create/1").openConnection();
        other.setRequestMethod("POST");
        other.setDoOutput(true);
        other.setRequestProperty("Authorization", "Bearer " + backend.issueToken("ana@example.com"));
        try (OutputStream out = other.getOutputStream()) {
            out.write("{\"first_name\":\"Made\",\"last_name\":\"Wirawan\",\"register_no\":\"NEW-0100\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, other.getResponseCode());
        int before = backend.getSurveys().size();
        submitComplete52(survey);
        assertEquals(backendFarmerId("NEW-0100"), backend.getSurveys().get(before).get("farmer_id").getAsInt());
    }

    // Rule: with no question set cached (an offline start), a 5.2 report fetches its questions.
    @Test
    public void reportWithoutCachedQuestionsFetchesThem() {
        // Grants only fine location and goes offline before launch, so no 5.2 question set is
        // cached when the survey starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        cacheLoggedInUser("ana@example.com", "ABC123");
        setOnline(false);
        Activity survey = startSurveyForOfflineFarmer(launch(), R.id.panel_survey_52, "NEW-0100");
        // startSurveyForOfflineFarmer goes back online before Next, so the questions can be
        // fetched. The test passes once all 16 cells appear.
        waitUntil(() -> ((ViewGroup) survey.findViewById(R.id.linear_survey_73_detail_layout)).getChildCount() == 16);
    }
}
