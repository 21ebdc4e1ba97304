/*
 * Drives the create-farmer form, opened from the farmer selection of a new field report, through
 * online, offline, error and network-failure cases. Each test caches a logged-in user first, then
 * opens Home, the selection screen and the form in that order, because each step reads what the
 * one before it left. Results are checked in three places: the requests the test backend logged,
 * the user cached by CacheManagerUtil, and the farmer chosen in the selection spinner. The helpers
 * at the bottom find views, dialogs and cached or backend farmers. They also pump the main looper,
 * so callbacks the app posts have run before a test asserts on them.
 */
package com.braravia.rspohcv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.AppTestBase;
import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: create a farmer from the farmer selection of a new field report. */
public class CreateFarmerJobsTest extends AppTestBase {

    // Job 9: online, empty fields are refused and the farmer is created on the backend, then chosen.
    @Test
    public void job9_createFarmerOnline() {
        // Seed the session before anything launches, so the screens opened afterwards read this
        // user from the cache.
        cacheLoggedInUser("ana@example.com", "ABC123");
        Activity setup = openFarmerSelection();
        View form = openCreateFarmer(setup);
        View create = form.findViewById(R.id.button_create);

        // Empty and blank fields: Create is dimmed and does nothing.
        create.performClick();
        // Whitespace-only values count as empty: the Create button stays at half alpha, which is
        // how the form shows it is disabled.
        type(form, " ", "  ", " ");
        assertEquals(0.5f, create.getAlpha(), 0);
        create.performClick();
        idle();
        assertTrue(backend.getRequests().stream().noneMatch(r -> r.startsWith("POST /api/farmers/create/")));

        // Lower-case input is normalised: the registration number field shows "KMP-0100" at once,
        // and the backend later receives the names as "Siti" and "Nur Aini".
        type(form, "siti", "nur aini", "kmp-0100");
        assertEquals("KMP-0100", ((EditText) form.findViewById(R.id.editText_registration_number)).getText().toString());
        // Ana has communal land, so a land type is needed too.
        assertEquals(0.5f, create.getAlpha(), 0);
        // Choosing a land type is the last missing input, so the alpha goes from 0.5 to 1 only
        // after this click.
        form.findViewById(R.id.panel_radioButton_individual).performClick();
        assertEquals(1f, create.getAlpha(), 0);
        create.performClick();
        // Success removes the form fragment, and newFarmerForm then returns null.
        waitUntil(() -> newFarmerForm(setup) == null);

        JsonObject created = backendFarmer("KMP-0100");
        assertEquals("Siti", created.get("first_name").getAsString());
        assertEquals("Nur Aini", created.get("last_name").getAsString());
        assertFalse(created.get("communal_land").getAsBoolean());
        // The cached farmer takes the id the backend assigned, so later requests can name it.
        assertEquals(created.get("id").getAsInt(), cachedFarmer("KMP-0100").getId());
        assertEquals("Siti Nur Aini", selectedFarmer(setup));
    }

    // Job 9: offline, the farmer is cached with id 0 and chosen; a second one with the same
    // registration number is refused.
    @Test
    public void job9_createFarmerOfflineRefusesDuplicate() {
        // The returned user is changed and then saved back, because the selection screen reads the
        // cached copy and not this object.
        User user = cacheLoggedInUser("budi@example.com", "ABC123");
        user.setHasCommunalLand(false);
        CacheManagerUtil.saveUserData(app, user);
        // With the app offline, the create has to go to the cache only.
        setOnline(false);
        Activity setup = openFarmerSelection();
        View form = openCreateFarmer(setup);
        // Budi has no communal land: no land type asked.
        assertEquals(View.GONE, form.findViewById(R.id.relative_farmer_communal).getVisibility());
        type(form, "Lina", "Marlina", "LOC-0001");
        form.findViewById(R.id.button_create).performClick();
        idle();

        assertNull(newFarmerForm(setup));
        // Id 0 marks a farmer that exists only on the device and has not yet been created on the
        // backend.
        assertEquals(0, cachedFarmer("LOC-0001").getId());
        assertEquals("Lina Marlina", selectedFarmer(setup));
        assertTrue(backend.getRequests().stream().noneMatch(r -> r.startsWith("POST /api/farmers/create/")));

        // Two seconds pass before each later tap so the app does not ignore it as a repeat of the
        // last one.
        passTime(2000);
        View again = openCreateFarmer(setup);
        // "loc-0001" is shown as "LOC-0001" by the form, so it collides with the farmer created
        // offline above.
        type(again, "Joko", "Widodo", "loc-0001");
        passTime(2000);
        again.findViewById(R.id.button_create).performClick();
        idle();
        assertEquals(app.getString(R.string.dialog_title_duplicate_reg_no), dialogTitle());
        // The refused duplicate leaves only the first offline farmer in the cache, and the form
        // stays open for a correction.
        assertEquals(1, CacheManagerUtil.getUserData(app).getFarmerList().size());
        assertNotNull(newFarmerForm(setup));
    }

    // Rule (job 9): the backend's error answers to a create: a duplicate registration number is
    // shown with the backend's message, a network failure lets the form be tried again.
    @Test
    public void createErrorAnswers() {
        cacheLoggedInUser("ana@example.com", "ABC123");
        Activity setup = openFarmerSelection();
        View form = openCreateFarmer(setup);
        // KMP-0001 already exists on the backend, so this create should come back as a duplicate.
        type(form, "Rahmat", "Hidayat", "kmp-0001");
        form.findViewById(R.id.panel_radioButton_communal).performClick();
        form.findViewById(R.id.button_create).performClick();
        // The dialog title is the backend's duplicate message; the progress dialog must be gone by
        // then, and the form stays open.
        waitUntil(() -> "Duplicate registration number".equals(dialogTitle()));
        assertFalse(progressShowing());
        assertNotNull(newFarmerForm(setup));
        promptDialog().findViewById(R.id.button_okay).performClick();

        // From here on, create requests fail at the network level rather than getting an answer.
        backend.dropRequests("/api/farmers/create/");
        type(form, "Rahmat", "Hidayat", "KMP-0200");
        passTime(2000);
        form.findViewById(R.id.button_create).performClick();
        // At least two create POSTs: the duplicate attempt above plus this retry.
        waitUntil(() -> backend.getRequests().stream().filter(r -> r.startsWith("POST /api/farmers/create/")).count() >= 2);
        waitUntil(() -> !progressShowing());
        assertNotNull(newFarmerForm(setup));
        // A failed create caches nothing, so the farmer can be created again later.
        assertNull(cachedFarmer("KMP-0200"));
    }

    // Rule (job 9): submitting for a farmer created offline, the backend does not know it
    // and creating it fails on the network: the spinner goes away.
    @Test
    public void createFarmerOnSubmitNetworkFailureEndsSpinner() {
        User user = cacheLoggedInUser("ana@example.com", "ABC123");
        // The only cached farmer has id 0, as if it had been created offline.
        user.setFarmerList(new ArrayList<>(Arrays.asList(HomeJobsTest.farmer(0, "Lina", "Marlina", "LOC-0001"))));
        CacheManagerUtil.saveUserData(app, user);
        Activity setup = openFarmerSelection();
        ((Spinner) setup.findViewById(R.id.spinner_select_farmer)).setSelection(1);
        setup.findViewById(R.id.panel_survey_52).performClick();
        idle();
        setup.findViewById(R.id.button_next).performClick();
        BaseDisplayActivity survey = (BaseDisplayActivity) follow();

        backend.dropRequests("/api/farmers/create/");
        // Called directly with the offline farmer, the cached question list and a timestamp
        // string, so the create request inside the existence check hits the dropped network.
        survey.checkFarmerExistencePostRequest(survey, cachedFarmer("LOC-0001"), CacheManagerUtil.getQuestion52Data(app), "2025-06-01 10:00:00");
        waitUntil(() -> backend.getRequests().stream().anyMatch(r -> r.startsWith("POST /api/farmers/create/")));
        waitUntil(() -> !progressShowing());
        // The failed create leaves the farmer unsynced, still with id 0.
        assertEquals(0, cachedFarmer("LOC-0001").getId());
    }

    // ---------------------------------------------------------------------------------------------

    /** Home -> "Create new field report" -> the farmer selection, loaded. */
    private Activity openFarmerSelection() {
        // Home is launched, and two seconds pass before the tap so the app does not ignore it.
        Activity home = launch();
        passTime(2000);
        home.findViewById(R.id.button_create_new_field_report).performClick();
        Activity setup = follow();
        // The loading panel disappears once the selection screen has its data, and only then are
        // its views usable.
        waitUntil(() -> setup.findViewById(R.id.panel_data_loading).getVisibility() == View.GONE);
        return setup;
    }

    /** "Create new farmer" -> the form's view. */
    private static View openCreateFarmer(Activity setup) {
        // Opening the form is asynchronous, so the wait ends once the fragment tagged NEW_FARMER
        // is added and has a view.
        setup.findViewById(R.id.textView_create_new_farmer).performClick();
        waitUntil(() -> newFarmerForm(setup) != null);
        return newFarmerForm(setup);
    }

    /**
     * Returns null while the fragment is missing or already detached, which is how the tests see
     * the form as closed.
     */
    private static View newFarmerForm(Activity setup) {
        Fragment form = ((FragmentActivity) setup).getSupportFragmentManager().findFragmentByTag("NEW_FARMER");
        return form == null || !form.isAdded() ? null : form.getView();
    }

    /**
     * Fills all three fields, then runs queued looper tasks so the text watchers have updated the
     * Create button before any assertion.
     */
    private static void type(View form, String firstName, String lastName, String registerNo) {
        ((EditText) form.findViewById(R.id.editText_first_name)).setText(firstName);
        ((EditText) form.findViewById(R.id.editText_last_name)).setText(lastName);
        ((EditText) form.findViewById(R.id.editText_registration_number)).setText(registerNo);
        idle();
    }

    /**
     * Fails the test if the spinner is still at position 0, and otherwise returns the shown label,
     * the farmer's full name.
     */
    private static String selectedFarmer(Activity setup) {
        Spinner spinner = setup.findViewById(R.id.spinner_select_farmer);
        assertNotEquals(0, spinner.getSelectedItemPosition());
        return (String) spinner.getSelectedItem();
    }

    /**
     * Any ProgressDialog among the dialogs shown so far that is still showing counts, so a spinner
     * left open after an error is caught.
     */
    private static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no prompt dialog is up; otherwise the text of its title view.
     */
    private static String dialogTitle() {
        Dialog dialog = promptDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    /**
     * Runs every task already queued on the main looper without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks in the farmer list the backend holds for the given account and matches the
     * registration number exactly; a miss fails the test with a message naming it.
     */
    private JsonObject backendFarmer(String registerNo) {
        for (JsonObject farmer : backend.getFarmers("ana@example.com")) {
            if (registerNo.equals(farmer.get("register_no").getAsString())) {
                return farmer;
            }
        }
        throw new AssertionError("no farmer " + registerNo + " on the backend");
    }

    /**
     * A null cached list is treated as empty; a miss returns null, which tests use to assert that
     * nothing was cached. Matching is exact and case-sensitive.
     */
    private Farmer cachedFarmer(String registerNo) {
        List<Farmer> farmers = CacheManagerUtil.getUserData(app).getFarmerList();
        for (Farmer farmer : farmers == null ? new ArrayList<Farmer>() : farmers) {
            if (farmer.getRegisterNo().equals(registerNo)) {
                return farmer;
            }
        }
        return null;
    }
}
