/*
 * Exercises the field reports screen that a Home farmer row opens, with its Draft, Rejected,
 * Submitted and History tabs, against the test backend. Drafts and history entries are written
 * straight into the cache in the shape the app's save paths leave them. Rejected and submitted
 * rows come from the backend and load page by page. The helpers drive the activities by hand.
 * openReports builds the reports screen from the intent Home started, openRow and leaveReports
 * stop it under the detail screen, and returnToReports restarts it so it reloads. goHome must come
 * first, because openReports taps rows on the home field and cacheDraft or cacheHistory need the
 * farmer already cached. Most taps go through tap, which first waits out the app's two-second
 * repeat guard.
 */
package com.braravia.rspohcv.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.braravia.rspohcv.AppTestBase;
import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.viewmodels.model.SurveyInfo;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.activity.FieldSurveysActivity;
import com.braravia.rspohcv.views.activity.HomeActivity;
import com.braravia.rspohcv.views.activity.NewSurveySetupActivity;
import com.braravia.rspohcv.views.activity.StartupActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A farmer's field reports (draft, rejected, submitted, history), from Home's farmer
 * rows against the stand-in backend. The device runs at UTC+7, so every date shown is checked as
 * local time.
 */
public class FieldReportJobsTest extends AppTestBase {

    /**
     * These tab indexes are the order of the tabs and also index the list ids inside tab.
     */
    static final int DRAFT = 0;
    static final int REJECTED = 1;
    static final int SUBMITTED = 2;
    static final int HISTORY = 3;
    static final String REJECTED_52 = "North block new planting";
    static final String REASON_52 = "The plot boundary crosses the river buffer zone. Please re-plot the area and resubmit.";

    /**
     * The JVM default zone is global, so it is saved before each test and restored after it;
     * otherwise the UTC+7 or UTC-3 zone would leak into other tests.
     */
    private TimeZone zone;
    ActivityController<FieldSurveysActivity> reports;
    Activity home;

    /**
     * Asia/Jakarta is UTC+7 with no daylight saving, so every expected time below is the stored
     * UTC time plus seven hours.
     */
    @Before
    public void deviceZone() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void job18_viewFieldReports() {
        // Job 18: view a farmer's field reports, each tab from its source, newest first.
        goHome();
        // Drafts are cached only after goHome, once Home has cached the farmer they attach to.
        cacheDraft("KMP-0001", "Riverside draft", "2025-07-01 01:15:00", true);
        cacheHistory("KMP-0001", "Older sent", "2025-06-01 02:00:00");
        cacheHistory("KMP-0001", "Newer sent", "2025-06-20 03:00:00");
        openReports(0);
        assertEquals("Rahmat Hidayat", ((TextView) reports.get().findViewById(R.id.toolbar_title)).getText().toString());

        // The Draft tab reads the cache and needs no wait: a stored time of 01:15 UTC shows as
        // 08:15AM at UTC+7.
        assertEquals(Arrays.asList("Riverside draft", "5.2 report", "Last edited 01 Jul, 08:15AM"), rowTexts(tab(DRAFT), 0));
        RecyclerView rejected = tab(REJECTED);
        // The Rejected and Submitted tabs fill only after their backend requests answer, so each
        // one waits for rows.
        waitUntil(() -> rejected.getChildCount() == 1);
        assertEquals(Arrays.asList(REJECTED_52, "5.2 report", "Rejected 05 Jun, 05:30PM"), rowTexts(rejected, 0));

        RecyclerView submitted = tab(SUBMITTED);
        waitUntil(() -> submitted.getChildCount() > 0);
        assertEquals(Arrays.asList("Kampar Block M", "5.2 report", "Submitted 14 Dec, 03:21PM"), rowTexts(submitted, 0));
        // The end of the first page of 10 loads the second and last page
        scrollDown(submitted);
        // The first page holds 10 rows; scrolling to its end loads the last page, bringing the
        // adapter to 12.
        waitUntil(() -> submitted.getAdapter().getItemCount() == 12);
        scrollDown(submitted);
        waitUntil(() -> row(submitted, "Kampar Block A") != null);
        assertEquals(Arrays.asList("Kampar Block A", "5.2 report", "Submitted 03 Jan, 03:10PM"), visibleTexts(row(submitted, "Kampar Block A")));

        RecyclerView history = tab(HISTORY);
        // "Newer sent" was appended after "Older sent" yet shows first, so the History tab sorts
        // newest first; 03:00 UTC shows as 10:00AM.
        assertEquals(Arrays.asList("Newer sent", "5.2 report", "Uploaded 20 Jun, 10:00AM"), rowTexts(history, 0));
        assertEquals("Older sent", rowTexts(history, 1).get(0));
    }

    @Test
    public void job18_emptyTabsOfferANewReport() {
        // Jobs 18 and 10: with no drafts and no history, each tab shows its empty message; the
        // Draft tab's button opens the new report setup with that farmer.
        goHome();
        openReports(0);
        tab(DRAFT);
        View emptyDrafts = reports.get().findViewById(R.id.panel_empty_draft);
        assertEquals(View.VISIBLE, emptyDrafts.getVisibility());
        tab(HISTORY);
        assertEquals(View.VISIBLE, reports.get().findViewById(R.id.panel_empty_history).getVisibility());

        emptyDrafts.findViewById(R.id.button_create_new_field_report).performClick();
        // The button's intent is started but not run, so it is read back; the farmer travels as a
        // string extra that contains the registration number.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NewSurveySetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("EXTRA_FARMER").contains("KMP-0001"));
    }

    @Test
    public void job19_continueDraft() {
        // Job 19: open a draft and continue it where it was left.
        goHome();
        // An incomplete draft: it has no answer to the notes question, id 16.
        FieldSurvey draft = cacheDraft("KMP-0001", "Riverside draft", "2025-07-01 01:15:00", false);
        openReports(0);
        Activity detail = openRow(tab(DRAFT), "Riverside draft");
        ViewGroup panel = questionPanel(detail);
        // With no hint given, the first EditText in the panel is the title.
        assertEquals("Riverside draft", editText(panel, null).getText().toString());
        EditText notes = editText(panel, "Other notes on the area");
        assertEquals("", notes.getText().toString());
        notes.setText("Walked with the farmer.");
        // The toolbar's right icon saves the draft and closes the screen, which returnToReports
        // checks.
        tap(detail.findViewById(R.id.toolbar_right_icon));
        returnToReports(detail);

        assertNotNull(row(tab(DRAFT), "Riverside draft"));
        Farmer farmer = cachedFarmer("KMP-0001");
        assertEquals(1, farmer.getFieldSurveyList().size());
        assertEquals(1, farmer.getAmountOfDraftSurvey());
        FieldSurvey saved = farmer.getFieldSurveyList().get(0);
        // The same draft id means the save overwrote the draft rather than adding one, so the
        // draft count stays at 1.
        assertEquals(draft.getSurveyDraftId(), saved.getSurveyDraftId());
        assertEquals("Walked with the farmer.", answerOf(saved, 16));
        assertEquals("6-10 years", answerOf(saved, 3));
        // Adding the missing notes answer is what makes the saved draft submittable.
        assertTrue(saved.isCanSubmit());
    }

    @Test
    public void job20_submitDraftFromItsRow() throws Exception {
        // Job 20: submit a draft from its row when complete and online, through the new-survey pipeline.
        goHome();
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "52_river_bank.jpg");
        // A small real file, so the upload has bytes to send and the test can compare them with
        // what the object store received.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        cacheDraft("KMP-0001", "Riverside draft", "2025-07-01 01:15:00", true, photo);
        cacheDraft("KMP-0001", "Hilltop draft", "2025-07-02 01:15:00", false);
        openReports(0);
        int surveys = backend.getSurveys().size();
        // The incomplete draft is refused locally before any connectivity check.
        tap(row(tab(DRAFT), "Hilltop draft").findViewById(R.id.imageView_submit));
        assertNotNull(dialogTitled("Report not complete"));
        confirm(R.id.button_okay);
        setOnline(false);
        tap(row(tab(DRAFT), "Riverside draft").findViewById(R.id.imageView_submit));
        assertNotNull(dialogTitled("No internet connection"));
        confirm(R.id.button_okay);
        // Neither refused attempt reached the backend: the survey count is unchanged.
        assertEquals(surveys, backend.getSurveys().size());

        setOnline(true);
        tap(row(tab(DRAFT), "Riverside draft").findViewById(R.id.imageView_submit));
        waitUntil(() -> dialogTitled("Report submitted") != null);

        assertTrue(backend.getRequests().contains("POST /api/surveys/submit/1"));
        assertEquals(surveys + 1, backend.getSurveys().size());
        JsonObject sent = backend.getSurveys().get(surveys);
        assertEquals("Riverside draft", sent.get("survey_title").getAsString());
        assertEquals(1, sent.get("farmer_id").getAsInt());
        assertEquals(1, sent.get("type_of_survey").getAsInt());
        assertEquals("submitted", sent.get("status").getAsString());
        // The size comes from question 13's answer, 4.5, and the four locations from the four
        // coordinate pairs in question 12.
        assertEquals(4.5f, sent.get("size").getAsFloat(), 0.001f);
        assertEquals(4, sent.getAsJsonArray("survey_location").size());
        // The photo went to S3 first, and its URL is the answer sent
        assertArrayEquals(Files.readAllBytes(photo.toPath()), s3.getObject("hcv-survey", "images/52_river_bank.jpg"));
        assertTrue(sent.toString().contains("images/52_river_bank.jpg\""));
        Farmer farmer = cachedFarmer("KMP-0001");
        // Submitting moves the draft from the draft list to the uploaded list and lowers the draft
        // count from 2 to 1; "Hilltop draft" stays first.
        assertEquals("Hilltop draft", farmer.getFieldSurveyList().get(0).getTitle());
        assertEquals(1, farmer.getAmountOfDraftSurvey());
        assertEquals("Riverside draft", farmer.getFieldSurveyUploadedList().get(0).getTitle());
        confirm(R.id.button_okay);
        // Closing the success dialog starts Home.
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job21_deleteDraft() {
        // Job 21: delete a draft with a long press on its row, then Yes.
        goHome();
        cacheDraft("KMP-0001", "Riverside draft", "2025-07-01 01:15:00", true);
        cacheDraft("KMP-0001", "Hilltop draft", "2025-07-02 01:15:00", false);
        openReports(0);
        RecyclerView drafts = tab(DRAFT);
        // A long press on the details panel, not the row itself, opens the delete prompt.
        row(drafts, "Riverside draft").findViewById(R.id.panel_field_report_details).performLongClick();
        assertEquals("Delete draft", ((TextView) promptDialog().findViewById(R.id.dialog_title)).getText().toString());
        confirm(R.id.button_yes);
        // 100 ms lets the removal reach the list before rows are searched.
        passTime(100);

        assertNull(row(drafts, "Riverside draft"));
        assertNotNull(row(drafts, "Hilltop draft"));
        // One draft is left, so the empty panel stays hidden.
        assertEquals(View.GONE, reports.get().findViewById(R.id.panel_empty_draft).getVisibility());
        List<FieldSurvey> cached = cachedFarmer("KMP-0001").getFieldSurveyList();
        assertEquals(1, cached.size());
        assertEquals("Hilltop draft", cached.get(0).getTitle());
    }

    @Test
    public void job22_viewSubmittedSurveyReadOnly() {
        // Job 22: a submitted survey opens read-only, loaded from the backend's detail.
        goHome();
        openReports(0);
        RecyclerView submitted = tab(SUBMITTED);
        // Submitted rows open only after the survey detail is fetched, which openLoadedRow waits
        // for.
        Activity detail = openLoadedRow(submitted, "Kampar Block M");

        assertTrue(backend.getRequests().contains("GET /api/surveys/detail/12/1"));
        EditText title = editText(questionPanel(detail), null);
        assertEquals("Kampar Block M", title.getText().toString());
        // Read-only shows as unfocusable fields and a hidden save control and toolbar icon.
        assertFalse(title.isFocusable());
        assertEquals(View.GONE, detail.findViewById(R.id.materialRippleLayout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.toolbar_right_icon).getVisibility());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // Back from a read-only survey finishes at once, with no prompt to save.
        assertNull(promptDialog());
    }

    @Test
    public void job23_editRejectedSurvey() {
        // Job 23: a rejected survey shows its reason; resubmitting sends an edit of that survey.
        goHome();
        openReports(0);
        RecyclerView rejected = tab(REJECTED);
        Activity detail = openLoadedRow(rejected, REJECTED_52);
        TextView reason = detail.findViewById(R.id.txt_survey_reject_reason);
        assertEquals(View.VISIBLE, reason.getVisibility());
        assertEquals(REASON_52, reason.getText().toString());

        int surveys = backend.getSurveys().size();
        // Resubmitting asks for a confirmation first, and the okay button answers it.
        tap(detail.findViewById(R.id.button_save));
        confirm(R.id.button_okay);
        waitUntil(() -> dialogTitled("Report submitted") != null);
        assertTrue(backend.getRequests().contains("POST /api/surveys/13/edit/1"));
        // An edit changes survey 13 in place, so the backend survey count is unchanged.
        assertEquals(surveys, backend.getSurveys().size());
        assertEquals("submitted", backend.getSurvey(13).get("status").getAsString());
        confirm(R.id.button_okay);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job24_viewAndResendHistoryEntry() {
        // Job 24: a history entry opens read-only, and its row re-sends it as a new submission.
        goHome();
        cacheHistory("KMP-0001", "Older sent", "2025-06-01 02:00:00");
        openReports(0);
        Activity detail = openRow(tab(HISTORY), "Older sent");
        EditText title = editText(questionPanel(detail), null);
        assertEquals("Older sent", title.getText().toString());
        assertFalse(title.isFocusable());
        assertEquals(View.GONE, detail.findViewById(R.id.toolbar_right_icon).getVisibility());
        // History entries can be sent again, so the save button reads "Resubmit report" while the
        // fields stay read-only.
        assertEquals("Resubmit report", ((TextView) detail.findViewById(R.id.button_save)).getText().toString());
        detail.onBackPressed();
        returnToReports(detail);

        int surveys = backend.getSurveys().size();
        tap(row(tab(HISTORY), "Older sent").findViewById(R.id.imageView_submit));
        waitUntil(() -> dialogTitled("Report submitted") != null);
        // Resending from the row adds a new backend survey rather than editing one.
        assertEquals(surveys + 1, backend.getSurveys().size());
        JsonObject sent = backend.getSurveys().get(surveys);
        assertEquals("Older sent", sent.get("survey_title").getAsString());
        assertEquals("submitted", sent.get("status").getAsString());
        List<FieldSurvey> history = cachedFarmer("KMP-0001").getFieldSurveyUploadedList();
        // The history list grows to two rather than moving the entry; both entries share the
        // title, so index 1 is "Older sent" whatever the insert position.
        assertEquals(2, history.size());
        assertEquals("Older sent", history.get(1).getTitle());
    }

    @Test
    public void slip7_rejectedTabFetchesAgainOnReturn() {
        // Leaving a rejected survey unchanged and coming back shows the Rejected tab again.
        goHome();
        openReports(0);
        RecyclerView rejected = tab(REJECTED);
        Activity detail = openLoadedRow(rejected, REJECTED_52);
        detail.onBackPressed();
        returnToReports(detail);

        // The restart reloads the tab from the backend, so the same rejected row comes back.
        waitUntil(() -> row(rejected, REJECTED_52) != null);
        assertEquals(View.GONE, reports.get().findViewById(R.id.panel_empty_rejected).getVisibility());
        // Leaving without saving writes no draft, so the cached draft list is null or empty.
        assertTrue(cachedFarmer("KMP-0001").getFieldSurveyList() == null
                || cachedFarmer("KMP-0001").getFieldSurveyList().isEmpty());
    }

    @Test
    public void rule_draftOfAFarmerMadeOffline() {
        // Rule: a draft of a farmer made offline (id 0) is sent once the backend has the farmer:
        // the existence check misses, the farmer is created, and the survey names the new id.
        User user = cacheLoggedInUser("ana@example.com", "ABC123");
        // A new Farmer with no id set stands for one created offline, which the later assertion id
        // > 0 depends on.
        Farmer offline = new Farmer();
        offline.setFirstName("Sari");
        offline.setLastName("Wulan");
        offline.setRegisterNo("KMP-0099");
        user.setFarmerList(new ArrayList<>(Arrays.asList(offline)));
        CacheManagerUtil.saveUserData(app, user);
        home = launch();
        // The test waits for Home to list two farmers before caching the draft, so the draft
        // attaches to a farmer Home has already loaded.
        waitUntil(() -> ((ListView) home.findViewById(R.id.listView_farmer)).getAdapter().getCount() == 2);
        cacheDraft("KMP-0099", "Offline draft", "2025-07-01 01:15:00", true);
        openReports(0);
        tap(row(tab(DRAFT), "Offline draft").findViewById(R.id.imageView_submit));
        waitUntil(() -> dialogTitled("Report submitted") != null);

        List<String> requests = backend.getRequests();
        // The order of requests is existence check, then create, then submit; the submit must
        // carry the new backend id.
        assertTrue(requests.contains("GET /api/farmers/exists/KMP-0099/1"));
        assertTrue(requests.contains("POST /api/farmers/create/1"));
        int id = cachedFarmer("KMP-0099").getId();
        assertTrue(id > 0);
        assertTrue(backend.getFarmers("ana@example.com").stream().anyMatch(f -> f.get("id").getAsInt() == id));
        JsonObject sent = backend.getSurveys().get(backend.getSurveys().size() - 1);
        assertEquals("Offline draft", sent.get("survey_title").getAsString());
        assertEquals(id, sent.get("farmer_id").getAsInt());
        // Once sent, the draft leaves the farmer's draft list.
        assertTrue(cachedFarmer("KMP-0099").getFieldSurveyList().isEmpty());
    }

    @Test
    public void rule_pagingStopsAtTheLastPage() {
        // Rule: each backend tab loads its next page at the end of the list, until a page has no next page.
        goHome();
        // Ten more rejections make 11 rejected surveys: a full first page of 10, then a last page
        // of 1.
        for (int id = 3; id <= 12; id++) {
            backend.rejectSurvey(id, "Re-plot the area.");
        }
        openReports(0);
        RecyclerView rejected = tab(REJECTED);
        waitUntil(() -> rejected.getAdapter().getItemCount() >= 10);
        scrollDown(rejected);
        waitUntil(() -> rejected.getAdapter().getItemCount() == 11);
        RecyclerView submitted = tab(SUBMITTED);
        // Submitted keeps the 2 surveys not rejected, a single page with no next one.
        waitUntil(() -> submitted.getAdapter().getItemCount() == 2);
        scrollDown(submitted);
        // These scrolls past the end of each last page must send no further page requests, which
        // settle waits out before the checks.
        scrollDown(tab(REJECTED));
        settle();

        assertEquals(11, rejected.getAdapter().getItemCount());
        List<String> requests = backend.getRequests();
        assertTrue(requests.contains("GET /api/farmers/1/surveys/rejected/1?page=2"));
        assertFalse(requests.contains("GET /api/farmers/1/surveys/rejected/1?page=3"));
        assertFalse(requests.contains("GET /api/farmers/1/surveys/submitted/1?page=2"));
    }

    @Test
    public void rule_rejectedSurveyAlreadyDrafted() {
        // Rule: a rejected survey saved as a draft leaves the Rejected tab for the Draft tab, and
        // sending that draft from its row is an edit of the survey, not a new one.
        goHome();
        openReports(0);
        RecyclerView rejected = tab(REJECTED);
        Activity detail = openLoadedRow(rejected, REJECTED_52);
        // Saving a rejected survey caches it as a draft that keeps backend id 13 and has no draft
        // id.
        tap(detail.findViewById(R.id.toolbar_right_icon));
        returnToReports(detail);
        settle();

        // The backend still lists the survey as rejected, yet the tab hides it because a draft of
        // it exists.
        assertEquals(0, tab(REJECTED).getChildCount());
        assertEquals(View.VISIBLE, reports.get().findViewById(R.id.panel_empty_rejected).getVisibility());
        FieldSurvey draft = cachedFarmer("KMP-0001").getFieldSurveyList().get(0);
        assertEquals(13, draft.getId());
        assertNull(draft.getSurveyDraftId());
        RecyclerView drafts = tab(DRAFT);
        assertEquals("5.2 report", rowTexts(drafts, 0).get(1));

        int surveys = backend.getSurveys().size();
        tap(row(drafts, REJECTED_52).findViewById(R.id.imageView_submit));
        waitUntil(() -> dialogTitled("Report submitted") != null);
        // A draft with a backend id is sent as an edit of that survey, not as a new submission.
        assertTrue(backend.getRequests().contains("POST /api/surveys/13/edit/1"));
        assertFalse(backend.getRequests().contains("POST /api/surveys/submit/1"));
        assertEquals(surveys, backend.getSurveys().size());
        assertEquals("submitted", backend.getSurvey(13).get("status").getAsString());
        Farmer farmer = cachedFarmer("KMP-0001");
        assertTrue(farmer.getFieldSurveyList().isEmpty());
        assertEquals(13, farmer.getFieldSurveyUploadedList().get(0).getId());
    }

    @Test
    public void rule_dateShownFromStoredUtcTime() {
        // Rule: times are stored in UTC and shown in the device's zone: a draft the app saves shows
        // the local time now, and a time early in the UTC day shows on the local day before.
        ZoneId saoPaulo = ZoneId.of("America/Sao_Paulo");
        // This zone, UTC-3, replaces the @Before zone for this test only; @After still restores
        // the original default.
        TimeZone.setDefault(TimeZone.getTimeZone(saoPaulo));
        goHome();
        cacheHistory("KMP-0001", "Early sent", "2025-06-01 01:30:00");
        cacheDraft("KMP-0001", "Riverside draft", "2025-07-01 01:15:00", true);
        openReports(0);
        Activity detail = openRow(tab(DRAFT), "Riverside draft");
        tap(detail.findViewById(R.id.toolbar_right_icon));
        returnToReports(detail);

        String stored = cachedFarmer("KMP-0001").getFieldSurveyList().get(0).getUpdatedAt();
        // The stored time has no zone, is read as UTC, and must be within 120000 ms, two minutes,
        // of now.
        Instant savedAt = LocalDateTime.parse(stored, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC);
        assertTrue(stored, Math.abs(savedAt.toEpochMilli() - System.currentTimeMillis()) < 120000);
        String local = DateTimeFormatter.ofPattern("dd MMM, hh:mma", Locale.US).withZone(saoPaulo).format(savedAt);
        assertEquals("Last edited " + local, rowTexts(tab(DRAFT), 0).get(2));
        // 01:30 UTC is 10:30PM on the previous local day at UTC-3.
        assertEquals("Uploaded 31 May, 10:30PM", rowTexts(tab(HISTORY), 0).get(2));
    }

    @Test
    public void rule_listErrorAnswers() throws Exception {
        // Rule: the backend's error answers on the lists: a farmer gone from the server shows the
        // backend's message over empty tabs; an expired session logs out.
        goHome();
        // Deleting the farmer from another session makes the list requests come back with the
        // backend's farmer-missing error.
        otherDevice("/api/farmers/1/delete/1", null);
        openReports(0);
        settle();
        Dialog dialog = promptDialog();
        assertEquals("Farmer not found", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Farmer Not Exist", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        assertEquals(View.VISIBLE, reports.get().findViewById(R.id.panel_empty_rejected).getVisibility());
        assertEquals(View.VISIBLE, reports.get().findViewById(R.id.panel_empty_submitted).getVisibility());
        confirm(R.id.button_okay);

        // An expired token makes the next list request fail; closing the dialog must start the
        // startup screen with the logout extra set.
        backend.expireToken(CacheManagerUtil.getUserData(app).getToken());
        openReports(1);
        settle();
        assertNotNull(dialogTitled("Session expired"));
        confirm(R.id.button_okay);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("logout", false));
    }

    @Test
    public void rule_refusedEditOfA73Survey() throws Exception {
        // Rule: a rejected 7.3 survey shows its reason; an edit the backend refuses (the survey was
        // resubmitted elsewhere) shows the backend's message and keeps the screen.
        goHome();
        // Position 1 is the second farmer, whose rejected list holds the 7.3 survey.
        openReports(1);
        RecyclerView rejected = tab(REJECTED);
        waitUntil(() -> row(rejected, "East field expansion") != null);
        Activity survey = openRow(rejected, "East field expansion");
        settle();
        assertEquals("Photos of the water sources are missing. Please add them and resubmit.",
                ((TextView) survey.findViewById(R.id.textView_rejected_reason)).getText().toString());
        // Another session resubmits survey 14 first, with its own title and answers, so the
        // backend no longer treats it as rejected.
        otherDevice("/api/surveys/14/edit/1", "{\"survey_title\":\"East field expansion\",\"survey\":"
                + backend.getSurvey(14).get("survey") + "}");

        tap(survey.findViewById(R.id.button_save));
        waitUntil(() -> dialogTitled("Survey cannot be edited") != null);
        assertEquals("Only rejected surveys can be edited.",
                ((TextView) promptDialog().findViewById(R.id.dialog_content)).getText().toString());
        // Two edit POSTs are expected: the other session's and the app's refused one.
        assertEquals(2, backend.getRequests().stream().filter("POST /api/surveys/14/edit/1"::equals).count());
        // The refused edit keeps the survey screen open so nothing typed is lost.
        assertFalse(survey.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------
    // Driving the app

    /** Logged in as ana, launched to Home with both seed farmers listed (and cached). */
    Activity goHome() {
        // Also stores the screen in the home field, which openReports needs; the wait for two rows
        // means the backend's farmers are listed and cached.
        cacheLoggedInUser("ana@example.com", "ABC123");
        home = launch();
        ListView farmers = home.findViewById(R.id.listView_farmer);
        waitUntil(() -> farmers.getAdapter().getCount() == 2);
        return home;
    }

    /** Taps Home's farmer row at the position: the reports screen opens on its Draft tab. */
    FieldSurveysActivity openReports(int position) {
        // Robolectric records the started activity instead of running it, so the intent is read
        // back and the screen is built from it.
        shadowOf((ListView) home.findViewById(R.id.listView_farmer)).performItemClick(position);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FieldSurveysActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, and the controller is kept so later helpers can
        // stop and restart this screen.
        reports = Robolectric.buildActivity(FieldSurveysActivity.class, next).setup();
        passTime(100);
        return reports.get();
    }

    /** Taps a tab and returns its list. */
    RecyclerView tab(int index) {
        TabLayout tabs = reports.get().findViewById(R.id.tabLayout_field_report);
        // The tap starts the pager's scroll, and a second of clock time lets tab changes and any
        // loads run.
        tabs.getTabAt(index).view.performClick();
        passTime(1000);
        // The pager's scroll settles on the next frame drawn
        ((ViewPager) reports.get().findViewById(R.id.viewPager_field_report)).computeScroll();
        int[] ids = {R.id.recyclerView_field_report_draft, R.id.recyclerView_field_report_rejected,
                R.id.recyclerView_field_report_submitted, R.id.recyclerView_field_report_history};
        return reports.get().findViewById(ids[index]);
    }

    /** Taps the row with the title; the screen it opens starts with the reports screen stopped under it. */
    Activity openRow(RecyclerView list, String title) {
        // The row must be on screen, or row returns null and the click fails.
        row(list, title).findViewById(R.id.panel_field_report_details).performClick();
        return leaveReports();
    }

    /** Waits for a backend row, opens it and waits for the survey's detail from the backend. */
    Activity openLoadedRow(RecyclerView list, String title) {
        waitUntil(() -> row(list, title) != null);
        Activity detail = openRow(list, title);
        // A detail screen counts as loaded once its question panel has children.
        waitUntil(() -> questionPanel(detail).getChildCount() > 0);
        return detail;
    }

    /**
     * Starts the screen the last tap asked for, after pausing and stopping the reports screen as
     * the platform would beneath a new activity.
     */
    Activity leaveReports() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        reports.pause().stop();
        return start(next);
    }

    /** The screen on top has finished: the reports screen comes back to the front. */
    void returnToReports(Activity top) {
        assertTrue(top.isFinishing());
        // Restarting and resuming is what makes the reports screen reload its tabs.
        reports.restart().resume();
        passTime(1000);
    }

    /** Swipes the list up, towards its end. */
    static void scrollDown(RecyclerView list) {
        // 10000 px is far past any row height, so the list reaches its end and its scroll listener
        // sees the last row.
        list.scrollBy(0, 10000);
        passTime(100);
    }

    /** Lets every request in flight answer and the app handle the answers. */
    static void settle() {
        // Counts calls running on the app's shared OkHttp dispatcher; once none remain, 100 ms
        // lets the main thread handle their answers.
        waitUntil(() -> OkHttpListener.getInstance().dispatcher().runningCallsCount() == 0);
        passTime(100);
    }

    /** A call from another device of the same data collector (GET, or POST with a body). */
    void otherDevice(String path, String body) throws Exception {
        // Uses a separate client with a token newly issued for the same account, so the call does
        // not touch the app's session. A null body sends a GET, and any non-success answer fails
        // the test.
        Request.Builder request = new Request.Builder().url(backend.getBaseUrl() + path)
                .header("Authorization", "Bearer " + backend.issueToken("ana@example.com"));
        if (body != null) {
            request.post(RequestBody.create(body, MediaType.get("application/json")));
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            assertTrue(response.isSuccessful());
        }
    }

    /** A tap a while after the last one (the app ignores taps within 2 s of another). */
    static void tap(View view) {
        // performClick returns true only when a click listener handled it, so the assertion also
        // catches views with no listener.
        passTime(2000);
        assertTrue(view.performClick());
        passTime(100);
    }

    /** Clicks a button of the app's dialog shown last. */
    static void confirm(int buttonId) {
        // Fails with a null pointer if no prompt dialog is showing.
        promptDialog().findViewById(buttonId).performClick();
        passTime(100);
    }

    /**
     * Null both when no dialog is shown and when the shown one has another title, so waitUntil can
     * poll it.
     */
    static Dialog dialogTitled(String title) {
        Dialog dialog = promptDialog();
        return dialog != null && title.equals(((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString())
                ? dialog : null;
    }

    /** The row on screen with the title, or null. */
    static View row(RecyclerView list, String title) {
        // Only laid-out children are searched, so a row scrolled off screen or not yet bound is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.textView_report_title)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * The index is a child position on screen, not an adapter position.
     */
    static List<String> rowTexts(RecyclerView list, int index) {
        return visibleTexts(list.getChildAt(index));
    }

    /** The first EditText inside the view, or the first with the hint when one is given. */
    static EditText editText(View view, String hint) {
        // The search is depth-first. String.valueOf turns a null hint into "null", so views
        // without a hint are compared safely.
        if (view instanceof EditText && (hint == null || hint.equals(String.valueOf(((EditText) view).getHint())))) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the first answer of the question with that id, or null when it has none.
     */
    static String answerOf(FieldSurvey survey, int questionId) {
        for (Question question : survey.getSurveyInfo().getQuestionAndAnswerList()) {
            if (question.getId() == questionId && question.getAnswerList() != null && !question.getAnswerList().isEmpty()) {
                return question.getAnswerList().get(0).getAnswer();
            }
        }
        return null;
    }

    /**
     * The container of question views in the detail screens these tests open, both draft and
     * backend ones.
     */
    static ViewGroup questionPanel(Activity detail) {
        return detail.findViewById(R.id.linear_survey_73_detail_layout);
    }

    // ---------------------------------------------------------------------------------------------
    // Cache, as the app's own save paths leave it

    Farmer cachedFarmer(String registerNo) {
        // Unlike the other helpers, this assumes the cached farmer list is not null; a miss
        // returns null.
        for (Farmer farmer : CacheManagerUtil.getUserData(app).getFarmerList()) {
            if (farmer.getRegisterNo().equals(registerNo)) {
                return farmer;
            }
        }
        return null;
    }

    /**
     * A 5.2 draft as saveDraftSurvey leaves it: the cached questions with their answers, keyed by
     * a draft id, first in the farmer's draft list. Incomplete drafts lack the notes answer.
     */
    FieldSurvey cacheDraft(String registerNo, String title, String updatedAt, boolean complete, File... photos) {
        // The draft id joins registration number, title and current milliseconds, e.g.
        // "KMP-0001_Riverside draft_" plus the clock, so two drafts with one title still differ.
        FieldSurvey draft = survey52(title, updatedAt, "Last Edited", complete, photos);
        draft.setSurveyDraftId(registerNo + "_" + title + "_" + System.currentTimeMillis());
        User user = CacheManagerUtil.getUserData(app);
        for (Farmer farmer : user.getFarmerList()) {
            if (farmer.getRegisterNo().equals(registerNo)) {
                if (farmer.getFieldSurveyList() == null) {
                    farmer.setFieldSurveyList(new ArrayList<>());
                }
                // New drafts go to index 0 and raise the draft count by one; an unknown
                // registration number adds nothing, but the user is still saved.
                farmer.getFieldSurveyList().add(0, draft);
                farmer.setAmountOfDraftSurvey(farmer.getAmountOfDraftSurvey() + 1);
            }
        }
        CacheManagerUtil.saveUserData(app, user);
        return draft;
    }

    /** A sent 5.2 survey as saveSurveyHistory leaves it: no ids, appended last. */
    FieldSurvey cacheHistory(String registerNo, String title, String updatedAt) {
        FieldSurvey sent = survey52(title, updatedAt, "Uploaded", true);
        User user = CacheManagerUtil.getUserData(app);
        for (Farmer farmer : user.getFarmerList()) {
            if (farmer.getRegisterNo().equals(registerNo)) {
                if (farmer.getFieldSurveyUploadedList() == null) {
                    farmer.setFieldSurveyUploadedList(new ArrayList<>());
                }
                // History entries are appended at the end, so the tab's newest-first order has to
                // come from sorting.
                farmer.getFieldSurveyUploadedList().add(sent);
            }
        }
        CacheManagerUtil.saveUserData(app, user);
        return sent;
    }

    private FieldSurvey survey52(String title, String updatedAt, String status, boolean complete, File... photos) {
        // Each call reads a fresh question list from the cache, so two surveys never share answer
        // objects.
        List<Question> questions = CacheManagerUtil.getQuestion52Data(app);
        for (Question question : questions) {
            switch (question.getId()) {
                case 1: answer(question, title); break;
                case 2: answer(question, "2015"); break;
                case 3: answer(question, "6-10 years"); break;
                case 4: case 7: answer(question, "Yes"); break;
                case 5: answer(question, "March", "2032"); break;
                case 6: case 10: answer(question, "No"); break;
                // Hidden behind question 7's "Yes"
                case 8: question.setCompleted(true); break;
                case 9: answer(question, "n/a"); break;
                case 11: answer(question, "Forest,Village"); break;
                case 12: answer(question, "0.510200-101.441200,0.512200-101.441200,0.512200-101.443600,0.510200-101.443600"); break;
                case 13: answer(question, "4.5"); break;
                case 14:
                    // Question 14 starts with an empty answer list; each photo then becomes an
                    // answer that holds only a file path.
                    answer(question);
                    for (File photo : photos) {
                        SurveyAnswer taken = new SurveyAnswer();
                        taken.setImageFilePath(photo.getAbsolutePath());
                        question.getAnswerList().add(taken);
                    }
                    break;
                case 15: answer(question, "No photos: heavy rain."); break;
                // Only complete surveys answer question 16, the notes field job19 fills in.
                case 16: if (complete) answer(question, "Walked with the farmer."); break;
                default: break;
            }
        }
        FieldSurvey survey = new FieldSurvey();
        survey.setStartDate(updatedAt);
        survey.setSurveyInfo(new SurveyInfo());
        survey.getSurveyInfo().setQuestionAndAnswerList(questions);
        survey.setTitle(title);
        survey.setSurveyIdentifierId(1);
        survey.setSurveyCreatedAt(updatedAt);
        survey.setUpdatedAt(updatedAt);
        // The status string is what the caller passes: "Last Edited" for drafts, "Uploaded" for
        // history.
        survey.setReportStatus(status);
        survey.setCanSubmit(complete);
        return survey;
    }

    /**
     * Replaces any existing answers; one SurveyAnswer per value, in order, so question 5 gets two.
     */
    private static void answer(Question question, String... answers) {
        List<SurveyAnswer> list = new ArrayList<>();
        for (String answer : answers) {
            list.add(new SurveyAnswer(answer));
        }
        question.setAnswerList(list);
    }
}
