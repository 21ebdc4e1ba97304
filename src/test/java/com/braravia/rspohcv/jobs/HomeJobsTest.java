/*
 * Robolectric tests that drive the home screen and the screens it opens: the farmer lists, the
 * drawer's Settings and About pages, and the guidance PDF viewer. Each test puts a logged-in user
 * in the cache through CacheManagerUtil and launches the activity. It then acts through clicks,
 * long presses, drawer item clicks or a reflective refresh call. Finally it checks the views, the
 * user data read back from the cache, and the requests and farmers the shared backend object
 * holds. The private helpers at the end hide the steps the tests repeat: confirming prompt
 * dialogs, finding the fragment shown under the tag "HOME", and reading row names and cached
 * register numbers.
 */
package com.braravia.rspohcv.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravia.rspohcv.AppTestBase;
import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.Map;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.views.activity.PdfDocumentViewerActivity;
import com.braravia.rspohcv.views.fragment.AboutRSPOFragment;
import com.braravia.rspohcv.views.fragment.FarmerListFragment;
import com.braravia.rspohcv.views.fragment.SettingsFragment;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Home, farmers, settings, about and guidance PDFs (jobs 6-8, 29-31). */
public class HomeJobsTest extends AppTestBase {

    // Job 6: Home shows the welcome, the two most recent farmers merged into the cache, "see all", pull to refresh.
    @Test
    public void job6_homeShowsWelcomeAndTwoRecentFarmers() {
        // The user is cached before launch, so the screen starts from it; cachedRegisterNos and
        // cachedFarmer later read this same cache back.
        cacheLoggedInUser("ana@example.com", "ABC123");
        Activity home = launch();
        ListView farmers = home.findViewById(R.id.listView_farmer);
        waitUntil(() -> farmers.getAdapter().getCount() == 2);

        List<String> texts = visibleTexts(home.getWindow().getDecorView());
        assertTrue(texts.contains("Welcome, Ana"));
        assertTrue(texts.containsAll(Arrays.asList("See all", "Rahmat Hidayat", "13 field reports", "Dewi Lestari", "2 field reports")));
        assertEquals(Arrays.asList("KMP-0001", "KMP-0002", "PLW-0003"), cachedRegisterNos());

        // The group manager rejects Dewi's submitted report; a pull to refresh brings the count.
        backend.rejectSurvey(15, "Photos missing");
        pullToRefresh(home.findViewById(R.id.swipeRefreshLayout));
        waitUntil(() -> cachedFarmer("KMP-0002").getNumberOfRejectedSurvey() == 2);
        // pullToRefresh set the refreshing flag to true itself, so this checks that the screen
        // clears it when the refresh ends.
        assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        // Still three entries: the refreshed list is merged into the cache by register number
        // rather than appended again.
        assertEquals(3, cachedRegisterNos().size());
    }

    // Job 6: a data collector without farmers sees the empty state.
    @Test
    public void job6_homeShowsEmptyStateWithoutFarmers() {
        cacheLoggedInUser("maria@example.com", "XYZ789");
        Activity home = launch();
        // Waiting on the farmer request as well as the loading panel means the empty state is
        // checked after the fetch was sent, not on the initial layout.
        waitUntil(() -> backend.getRequests().stream().anyMatch(r -> r.startsWith("GET /api/farmers/"))
                && home.findViewById(R.id.panel_data_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.textView_empty_state_field_survey).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.listView_farmer).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.textView_see_all).getVisibility());
    }

    // Job 7: "see all" lists every farmer, online from the backend and offline from the cache.
    @Test
    public void job7_listAllFarmersOnlineAndOffline() {
        cacheLoggedInUser("ana@example.com", "ABC123");
        Activity home = launch();
        waitUntil(() -> ((ListView) home.findViewById(R.id.listView_farmer)).getAdapter().getCount() == 2);
        passTime(2000);
        home.findViewById(R.id.buttonPanel_recent_field_survey).performClick();
        View list = openedFragment(home, FarmerListFragment.class).getView();
        // Three rows, against two on the home list: the full list holds every farmer.
        waitUntil(() -> rowNames(list.findViewById(R.id.listView_farmer)).size() == 3);
        assertEquals(Arrays.asList("Rahmat Hidayat", "Dewi Lestari", "Wayan Sudarma"), rowNames(list.findViewById(R.id.listView_farmer)));

        home.onBackPressed();
        idle();
        // The offline pass refreshes and reopens the list without waiting, so the same three names
        // must come from the cache alone.
        setOnline(false);
        pullToRefresh(home.findViewById(R.id.swipeRefreshLayout));
        home.findViewById(R.id.buttonPanel_recent_field_survey).performClick();
        View offlineList = openedFragment(home, FarmerListFragment.class).getView();
        assertEquals(Arrays.asList("Rahmat Hidayat", "Dewi Lestari", "Wayan Sudarma"), rowNames(offlineList.findViewById(R.id.listView_farmer)));
    }

    // Job 8: delete farmers by long press -> Yes: one known to the backend, one created offline, and offline the no-internet dialog.
    @Test
    public void job8_deleteFarmer() {
        User user = cacheLoggedInUser("ana@example.com", "ABC123");
        // Id 0 with a local register number marks a farmer created offline; the user is saved
        // again so the launch sees it.
        user.setFarmerList(new ArrayList<>(Arrays.asList(farmer(0, "Lina", "Marlina", "LOC-0001"))));
        CacheManagerUtil.saveUserData(app, user);
        Activity home = launch();
        ListView farmers = home.findViewById(R.id.listView_farmer);
        // Four cached farmers means three from the backend plus the local one, while the home list
        // still shows two.
        waitUntil(() -> cachedRegisterNos().size() == 4 && farmers.getAdapter().getCount() == 2);

        // The offline farmer goes from the cache only; the backend is not asked.
        longPressAndConfirm(farmers, 0);
        // Row 0 was the offline farmer Lina, so LOC-0001 is gone and the three backend farmers
        // remain.
        assertEquals(Arrays.asList("KMP-0001", "KMP-0002", "PLW-0003"), cachedRegisterNos());
        assertFalse(backend.getRequests().stream().anyMatch(r -> r.contains("/delete/")));

        // Rahmat (id 1) is deleted on the backend and from the cache; the other farmers stay cached.
        assertEquals("Rahmat Hidayat", ((Farmer) farmers.getAdapter().getItem(0)).getFullName());
        longPressAndConfirm(farmers, 0);
        waitUntil(() -> !cachedRegisterNos().contains("KMP-0001"));
        assertEquals(Arrays.asList("KMP-0002", "PLW-0003"), cachedRegisterNos());
        // The backend started with three farmers for this account; two remain after the delete.
        assertEquals(2, backend.getFarmers("ana@example.com").size());
        assertFalse(rowNames(farmers).contains("Rahmat Hidayat"));

        // Offline, a farmer known to the backend is not deleted.
        setOnline(false);
        longPressAndConfirm(farmers, 0);
        assertEquals(getString(R.string.dialog_title_no_internet), dialogTitle());
        // The cache and the backend both still hold two farmers, so nothing was removed after the
        // no-internet dialog.
        assertEquals(2, cachedRegisterNos().size());
        assertEquals(2, backend.getFarmers("ana@example.com").size());
    }

    // Job 29: Settings in the drawer shows the size of the local map cache and clears it.
    @Test
    public void job29_settingsShowsAndClearsMapCache() throws Exception {
        cacheLoggedInUser("ana@example.com", "ABC123");
        // The map cache sits under the app's external files directory in a geoJson folder.
        File geoJson = new File(app.getExternalFilesDir("/") + "/geoJson");
        geoJson.mkdirs();
        Files.write(new File(geoJson, "kampar.geojson").toPath(), new byte[1500]);
        Files.write(new File(geoJson, "siak.geojson").toPath(), new byte[1000]);
        CacheManagerUtil.saveMapData(app, new Map[0]);
        Activity home = launch();

        openDrawerItem(home, 2);
        View settings = openedFragment(home, SettingsFragment.class).getView();
        ListView rows = settings.findViewById(R.id.listView_settings);
        assertEquals(Arrays.asList("Clear local cache", "2.5 kB"), visibleTexts(rows.getChildAt(0)));

        shadowOf(rows).performItemClick(0);
        promptDialog().findViewById(R.id.button_yes).performClick();
        // The clear runs after Yes, so the looper is drained before the folder, the map data and
        // the "0 B" size are checked.
        idle();
        assertFalse(geoJson.exists());
        assertNull(CacheManagerUtil.getMapData(app));
        assertEquals(Arrays.asList("Clear local cache", "0 B"), visibleTexts(rows.getChildAt(0)));
    }

    // Job 30: About shows the app's version and build and opens the privacy policy PDF.
    @Test
    public void job30_aboutShowsVersionAndOpensPrivacyPolicy() throws Exception {
        cacheLoggedInUser("ana@example.com", "ABC123");
        Activity home = launch();
        openDrawerItem(home, 3);
        View about = openedFragment(home, AboutRSPOFragment.class).getView();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The expected text is built from the installed package info, so the test holds for any
        // version name and code.
        assertEquals("Version " + info.versionName + " Build " + info.getLongVersionCode(),
                ((TextView) about.findViewById(R.id.textView_version_build)).getText().toString());

        about.findViewById(R.id.textView_privacy_policy).performClick();
        Activity viewer = follow();
        assertEquals(PdfDocumentViewerActivity.class, viewer.getClass());
        assertEquals("privacy_policy.pdf", viewer.getIntent().getStringExtra("filename"));
        assertEquals("Privacy policy", ((TextView) viewer.findViewById(R.id.toolbar_title)).getText().toString());
        // The viewer copies the PDF from the assets into the cache directory under its filename;
        // the bytes must equal the English asset.
        assertArrayEquals(asset("guidance/en/privacy_policy.pdf"), Files.readAllBytes(new File(app.getCacheDir(), "privacy_policy.pdf").toPath()));
    }

    // Job 31: guidance PDFs open in the user's language, from the "HCV Scenarios.pdf" help and a question's tooltip icon.
    @Test
    public void job31_guidancePdfsOpenInUsersLanguage() throws Exception {
        User user = cacheLoggedInUser("ana@example.com", "ABC123");
        // The language is set on the user, with its id, and also saved as a separate language
        // code; the guidance paths expected below all lie under "es".
        user.setLanguage("es");
        user.setLanguageId(2);
        CacheManagerUtil.saveUserData(app, user);
        CacheManagerUtil.saveLanguageCode(app, "es");
        Activity home = launch();
        passTime(2000);
        home.findViewById(R.id.button_create_new_field_report).performClick();
        Activity setup = follow();
        waitUntil(() -> setup.findViewById(R.id.panel_data_loading).getVisibility() == View.GONE);

        setup.findViewById(R.id.textView_instruction_choose_survey).performClick();
        assertGuidanceShown(follow(), "HCV Scenarios.pdf", "guidance/es/HCV Scenarios.pdf");

        // A 5.2 report for Rahmat: the tooltip icon on a question row opens its PDF.
        ((Spinner) setup.findViewById(R.id.spinner_select_farmer)).setSelection(1);
        setup.findViewById(R.id.panel_survey_52).performClick();
        idle();
        setup.findViewById(R.id.button_next).performClick();
        Activity survey = follow();
        // rowOf climbs from the label to the row that holds the tooltip icon.
        View row = rowOf(survey.getWindow().getDecorView(), "Other notes on the area");
        row.findViewById(R.id.imageView_tooltip).performClick();
        assertGuidanceShown(follow(), "HCV Scenarios.pdf", "guidance/es/HCV Scenarios.pdf");
    }

    // Rule (job 6): the backend's list merges into the cache by register number, ignoring case:
    // counts are updated, local data and farmers created offline are kept, unknown farmers appended.
    @Test
    public void mergeByRegisterNumberKeepsLocalFarmersAndAppendsNew() {
        User user = cacheLoggedInUser("ana@example.com", "ABC123");
        // The lower-case register number checks that matching ignores case; the one local field
        // survey checks that local data survives.
        Farmer rahmat = farmer(1, "Rahmat", "Hidayat", "kmp-0001");
        rahmat.setFieldSurveyList(new ArrayList<>(Arrays.asList(new FieldSurvey())));
        user.setFarmerList(new ArrayList<>(Arrays.asList(rahmat, farmer(0, "Lina", "Marlina", "LOC-0001"))));
        CacheManagerUtil.saveUserData(app, user);
        Activity home = launch();
        waitUntil(() -> cachedRegisterNos().size() == 4);

        // Cached farmers keep their order and their own register number spelling; the backend's
        // unknown farmers come after them.
        assertEquals(Arrays.asList("kmp-0001", "LOC-0001", "KMP-0002", "PLW-0003"), cachedRegisterNos());
        Farmer merged = cachedFarmer("kmp-0001");
        // The counts come from the backend (13 surveys, 1 rejected), while the local survey list
        // keeps its single entry.
        assertEquals(13, merged.getAmountOfSurvey());
        assertEquals(1, merged.getNumberOfRejectedSurvey());
        assertEquals(1, merged.getFieldSurveyList().size());
        assertEquals(Arrays.asList("Rahmat Hidayat", "Lina Marlina"), rowNames(home.findViewById(R.id.listView_farmer)));
    }

    // Rule (jobs 6, 18): of two farmers created offline (both id 0), Home opens the one tapped.
    @Test
    public void homeOpensTheTappedOfflineFarmer() {
        User user = cacheLoggedInUser("ana@example.com", "ABC123");
        // Both farmers have id 0, so an id lookup could not tell them apart; tapping position 1
        // must open Joko, not Lina.
        user.setFarmerList(new ArrayList<>(Arrays.asList(farmer(0, "Lina", "Marlina", "LOC-0001"), farmer(0, "Joko", "Widodo", "LOC-0002"))));
        CacheManagerUtil.saveUserData(app, user);
        // Going offline before launch keeps the backend from changing the cached list.
        setOnline(false);
        Activity home = launch();
        shadowOf((ListView) home.findViewById(R.id.listView_farmer)).performItemClick(1);
        Activity reports = follow();
        assertEquals("Joko Widodo", ((TextView) reports.findViewById(R.id.toolbar_title)).getText().toString());
    }

    // Rule (job 8): offline, deleting a farmer created offline from the full list removes that farmer only.
    @Test
    public void deleteOfflineFarmerFromFullListOffline() {
        User user = cacheLoggedInUser("ana@example.com", "ABC123");
        user.setFarmerList(new ArrayList<>(Arrays.asList(farmer(1, "Rahmat", "Hidayat", "KMP-0001"),
                farmer(0, "Lina", "Marlina", "LOC-0001"), farmer(0, "Joko", "Widodo", "LOC-0002"))));
        CacheManagerUtil.saveUserData(app, user);
        setOnline(false);
        Activity home = launch();
        home.findViewById(R.id.buttonPanel_recent_field_survey).performClick();
        ListView list = openedFragment(home, FarmerListFragment.class).getView().findViewById(R.id.listView_farmer);
        assertEquals(3, list.getAdapter().getCount());

        // Position 2 is Joko; Lina shares his id 0 and must stay.
        longPressAndConfirm(list, 2);
        assertEquals(Arrays.asList("Rahmat Hidayat", "Lina Marlina"), rowNames(list));
        assertEquals(Arrays.asList("KMP-0001", "LOC-0001"), cachedRegisterNos());
        assertTrue(backend.getRequests().stream().noneMatch(r -> r.contains("/delete/")));
    }

    // Rule (job 8): the backend's error answers to a delete: a farmer already gone stays cached
    // behind the backend's message; an expired session logs the user out.
    @Test
    public void deleteErrorAnswers() {
        cacheLoggedInUser("ana@example.com", "ABC123");
        Activity home = launch();
        ListView farmers = home.findViewById(R.id.listView_farmer);
        waitUntil(() -> farmers.getAdapter().getCount() == 2);

        // Farmer 1 is Rahmat, row 0; deleting him elsewhere first makes the app's delete hit a
        // farmer the backend no longer has.
        deleteOnOtherDevice(1);
        longPressAndConfirm(farmers, 0);
        waitUntil(() -> "Farmer not found".equals(dialogTitle()));
        assertEquals(Arrays.asList("KMP-0001", "KMP-0002", "PLW-0003"), cachedRegisterNos());
        // dialogTitle reads the current prompt, so this dialog is dismissed before the next wait
        // looks for the token dialog.
        promptDialog().findViewById(R.id.button_okay).performClick();

        // Expiring the cached token makes the next delete, on Dewi in row 1, fail with the
        // invalid-token answer.
        backend.expireToken(CacheManagerUtil.getUserData(app).getToken());
        longPressAndConfirm(farmers, 1);
        waitUntil(() -> getString(R.string.dialog_title_invalid_token).equals(dialogTitle()));
        promptDialog().findViewById(R.id.button_okay).performClick();
        assertEquals("StartupActivity", follow().getClass().getSimpleName());
        User loggedOut = CacheManagerUtil.getUserData(app);
        // Either the user data is removed or its token is cleared; both count as logged out.
        assertTrue(loggedOut == null || loggedOut.getToken() == null);
    }

    // ---------------------------------------------------------------------------------------------

    /** The user's pull-down on a SwipeRefreshLayout: its refresh listener runs. */
    private static void pullToRefresh(SwipeRefreshLayout layout) {
        // The listener is read from the private field mListener, since the library offers no way
        // to fire a refresh directly.
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // The refreshing flag is set first, as a real pull would, so the screen's refresh
            // handling has a flag to clear.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // If the field is not found, the test fails at once instead of going on with no
            // refresh.
            throw new AssertionError(e);
        }
        // Runs the work the refresh posted to the main thread before the caller checks results.
        idle();
    }

    /** Long press on a farmer row, then Yes in the delete dialog. */
    private static void longPressAndConfirm(ListView list, int position) {
        // getChildAt indexes visible rows only, so the adapter position is shifted by the first
        // visible position; e.g. position 2 with row 0 first visible is child 2. The long press
        // must report that it was handled.
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        // The delete dialog is shown through the looper, so it is drained before promptDialog
        // looks for it.
        idle();
        promptDialog().findViewById(R.id.button_yes).performClick();
        // Lets the delete that Yes started run before the caller's assertions.
        idle();
    }

    /**
     * The drawer entries are a ListView inside the NavigationView's first header view, so they are
     * clicked by list position.
     */
    private static void openDrawerItem(Activity home, int position) {
        View header = ((NavigationView) home.findViewById(R.id.navigationView)).getHeaderView(0);
        shadowOf((ListView) header.findViewById(R.id.listView_navigation_drawer)).performItemClick(position);
    }

    /**
     * The one-element array lets the lambda keep the fragment it found. Every screen opened here
     * is found under the tag "HOME", so the wait also checks the type and that the view exists.
     */
    private static <T extends Fragment> T openedFragment(Activity home, Class<T> type) {
        Fragment[] fragment = new Fragment[1];
        waitUntil(() -> (fragment[0] = ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("HOME")) != null
                && type.isInstance(fragment[0]) && fragment[0].getView() != null);
        return type.cast(fragment[0]);
    }

    /**
     * Names are read from the adapter's items, not the row views, so rows off screen are included;
     * each item must be a Farmer.
     */
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Farmer) list.getAdapter().getItem(i)).getFullName());
        }
        return names;
    }

    /**
     * Returns null when no prompt dialog is open, so it can be polled inside waitUntil.
     */
    private String dialogTitle() {
        Dialog dialog = promptDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    private String getString(int id) {
        return app.getString(id);
    }

    /**
     * Returns an empty list when the cached user has no farmer list.
     */
    private List<String> cachedRegisterNos() {
        List<String> registerNos = new ArrayList<>();
        List<Farmer> farmers = CacheManagerUtil.getUserData(app).getFarmerList();
        if (farmers != null) {
            for (Farmer farmer : farmers) {
                registerNos.add(farmer.getRegisterNo());
            }
        }
        return registerNos;
    }

    private Farmer cachedFarmer(String registerNo) {
        for (Farmer farmer : CacheManagerUtil.getUserData(app).getFarmerList()) {
            if (farmer.getRegisterNo().equals(registerNo)) {
                return farmer;
            }
        }
        return null;
    }

    /**
     * Builds a bare farmer; the tests use id 0 for farmers created offline.
     */
    static Farmer farmer(int id, String firstName, String lastName, String registerNo) {
        Farmer farmer = new Farmer();
        farmer.setId(id);
        farmer.setFirstName(firstName);
        farmer.setLastName(lastName);
        farmer.setRegisterNo(registerNo);
        return farmer;
    }

    /**
     * "isGuidance" defaults to false, so a missing extra fails the check; the bytes copied to the
     * cache directory must equal the asset.
     */
    private void assertGuidanceShown(Activity viewer, String filename, String asset) throws Exception {
        assertEquals(PdfDocumentViewerActivity.class, viewer.getClass());
        assertEquals(filename, viewer.getIntent().getStringExtra("filename"));
        assertTrue(viewer.getIntent().getBooleanExtra("isGuidance", false));
        assertArrayEquals(asset(asset), Files.readAllBytes(new File(app.getCacheDir(), filename).toPath()));
    }

    /** The question row holding the label text: its nearest parent with a tooltip icon. */
    private static View rowOf(View root, String label) {
        // findViewById also checks the view itself and its children, so the climb stops at the
        // first ancestor whose subtree holds a tooltip icon.
        View view = find(root, label);
        while (view.findViewById(R.id.imageView_tooltip) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Depth-first, in child order; the first TextView whose characters equal the text wins, and
     * null means no match.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The same account deletes the farmer from another device. */
    private void deleteOnOtherDevice(int farmerId) {
        // A GET sent straight to the backend with the cached token, so the app is not involved;
        // anything but 200 fails the test.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    backend.getBaseUrl() + "/api/farmers/" + farmerId + "/delete/1").openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + CacheManagerUtil.getUserData(app).getToken());
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper's tasks that are due now, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole asset; try-with-resources closes the stream even when reading fails.
     */
    private byte[] asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }
}
