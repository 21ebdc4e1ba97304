package com.braravia.rspohcv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.braravia.rspohcv.AppTestBase;
import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.DateTimeUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.views.fragment.GroupReportCodeFragment;
import com.braravia.rspohcv.views.fragment.LanguageSelectionFragment;
import com.braravia.rspohcv.views.fragment.LoginFragment;
import com.braravia.rspohcv.views.fragment.ProfileSetupFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** Language, log in, first-time set-up, resume at launch (jobs 1-5) and their error paths. */
public class StartupJobsTest extends AppTestBase {

    private static final long DAY = 24L * 60 * 60 * 1000;

    // Job 1: select the language on first run.
    @Test
    public void job1_selectLanguageOnFirstRun() {
        Activity startup = launch();
        assertEquals(0, pager(startup).getCurrentItem());
        chooseLanguage(startup, "Español");

        assertEquals(1, pager(startup).getCurrentItem());
        assertTrue(backend.getRequests().contains("GET /api/languages"));
        assertEquals(5, CacheManagerUtil.getLanguageList(app).size());
        assertEquals("es", CacheManagerUtil.getLanguageCode(app));
        User user = CacheManagerUtil.getUserData(app);
        assertEquals("es", user.getLanguage());
        assertEquals(2, user.getLanguageId());
        assertEquals(new Locale("es"), Locale.getDefault());
        // The rebuilt Login page speaks the chosen language.
        assertEquals("Iniciar sesión", text(page(startup, LoginFragment.class), R.id.button_login));
    }

    // Job 2: log in with email and group code; both question sets are cached and Home opens.
    @Test
    public void job2_logInWithEmailAndCode() {
        Activity home = logIn(this, chooseLanguage(launch(), "English"), "ana@example.com", "abc123");

        assertEquals("HomeActivity", home.getClass().getSimpleName());
        User user = CacheManagerUtil.getUserData(app);
        assertEquals("Ana", user.getFirstName());
        assertEquals("ABC123", user.getCode());
        assertEquals("Siti Rahmawati", user.getGroupManager().getName());
        assertTrue(user.getHasCommunalLand());
        assertFalse(user.getToken().isEmpty());
        assertEquals(1, user.getLanguageId());
        assertFalse(CacheManagerUtil.getQuestion52Data(app).isEmpty());
        assertFalse(CacheManagerUtil.getQuestion73Data(app).isEmpty());
        assertTrue(backend.getRequests().contains("GET /api/questions/52/1/ana@example.com"));
    }

    // Job 2: a past user of the device (logged out earlier) gets their drafts back on logging in.
    @Test
    public void job2_pastUserOfDeviceRestoredByEmail() {
        User past = cacheLoggedInUser("ana@example.com", "ABC123");
        past.setFarmerList(new ArrayList<>(Arrays.asList(farmer("KMP-0001",
                survey("Draft plot", DateTimeUtil.getCurrentDateTime())))));
        CacheManagerUtil.saveUserData(app, past);
        CacheManagerUtil.clearCache(app);

        logIn(this, chooseLanguage(launch(), "Français"), "ANA@example.com", "ABC123");

        User user = CacheManagerUtil.getUserData(app);
        assertEquals("ana@example.com", user.getEmail());
        assertEquals("fr", user.getLanguage());
        Farmer farmer = user.getFarmerList().get(0);
        assertEquals("KMP-0001", farmer.getRegisterNo());
        assertEquals("Draft plot", farmer.getFieldSurveyList().get(0).getTitle());
    }

    // Job 3: first time, the group code is validated and the manager is shown on the profile page.
    @Test
    public void job3_firstTimeValidateGroupCode() {
        Activity startup = toProfilePage(chooseLanguage(launch(), "English"), "xyz789");

        assertEquals(3, pager(startup).getCurrentItem());
        View profile = page(startup, ProfileSetupFragment.class);
        assertEquals("Carlos Mendoza", text(profile, R.id.textView_group_manager));
        assertEquals("Palmas del Sur Group", text(profile, R.id.textView_company));
        User user = CacheManagerUtil.getUserData(app);
        assertEquals("XYZ789", user.getCode());
        assertEquals("Palmas del Sur Group", user.getGroupManager().getCompany());
    }

    // Job 4: first time, set up the profile; the new data collector is logged in and Home opens.
    @Test
    public void job4_firstTimeProfileSetup() {
        Activity startup = toProfilePage(chooseLanguage(launch(), "English"), "XYZ789");
        View profile = page(startup, ProfileSetupFragment.class);
        type(profile, R.id.editText_first_name, "lucia");
        type(profile, R.id.editText_last_name, "garcia");
        type(profile, R.id.editText_email, "lucia@example.com");
        profile.findViewById(R.id.button_continue).performClick();
        Activity home = follow();

        assertEquals("HomeActivity", home.getClass().getSimpleName());
        User user = CacheManagerUtil.getUserData(app);
        assertEquals("Lucia", user.getFirstName());
        assertEquals("Garcia", user.getLastName());
        assertEquals("lucia@example.com", user.getEmail());
        assertEquals("Carlos Mendoza", user.getGroupManager().getName());
        assertFalse(user.getToken().isEmpty());
        assertFalse(CacheManagerUtil.getQuestion73Data(app).isEmpty());
        assertNotNull(backend.issueToken("lucia@example.com"));
    }

    // Job 5: a cached user that never finished logging in (no group manager) starts over.
    @Test
    public void job5_incompleteCachedUserResumesOnStartup() {
        User user = cacheLoggedInUser("ana@example.com", "ABC123");
        user.setGroupManager(null);
        CacheManagerUtil.saveUserData(app, user);

        Activity startup = launch();
        assertEquals("StartupActivity", startup.getClass().getSimpleName());
        assertEquals(0, pager(startup).getCurrentItem());
    }

    // Job 5: offline, a logged-in user goes Home straight away, without fetching questions.
    @Test
    public void job5_offlineResumeOpensHomeStraightAway() {
        cacheLoggedInUser("ana@example.com", "ABC123");
        setOnline(false);

        Activity home = launch();
        assertEquals("HomeActivity", home.getClass().getSimpleName());
        assertNull(CacheManagerUtil.getQuestion52Data(app));
        assertFalse(backend.getRequests().toString().contains("/api/questions/"));
    }

    // Job 5: uploaded history older than six months is pruned at launch, the rest is kept.
    @Test
    public void job5_prunesUploadedHistoryOlderThanSixMonths() {
        User user = cacheLoggedInUser("ana@example.com", "ABC123");
        user.setFarmerList(new ArrayList<>(Arrays.asList(
                farmer("KMP-0001", null, history("old A", 200), history("old B", 190), history("recent", 30)),
                farmer("KMP-0002", null, history("old C", 400)))));
        CacheManagerUtil.saveUserData(app, user);

        launch();
        List<Farmer> farmers = CacheManagerUtil.getUserData(app).getFarmerList();
        List<FieldSurvey> kept = farmers.get(0).getFieldSurveyUploadedList();
        assertEquals(1, kept.size());
        assertEquals("recent", kept.get(0).getTitle());
        assertTrue(farmers.get(1).getFieldSurveyUploadedList().isEmpty());
    }

    // Job 5 with the backend unreachable: the splash hands on to the question fetch, which fails;
    // the app must still leave the splash.
    @Test
    public void resumeWithBackendDownStillOpensHome() {
        cacheLoggedInUser("ana@example.com", "ABC123");
        backend.stop();

        Activity home = launch();
        assertEquals("HomeActivity", home.getClass().getSimpleName());
    }

    // Job 2 errors: a bad email or a code that is not 6 characters is refused before any request.
    @Test
    public void loginRefusesBadEmailAndShortCode() {
        Activity startup = chooseLanguage(launch(), "English");
        View login = page(startup, LoginFragment.class);

        tryLogin(login, "ana@example", "ABC123");
        assertEquals("Invalid email", dialogTitleAndClose());
        passTime(2100);
        tryLogin(login, "ana@example.com", " ABC12 ");
        assertEquals("Invalid group code", dialogTitleAndClose());
        passTime(2100);
        tryLogin(login, "ana", "ABC");
        assertEquals("Invalid email", dialogTitleAndClose());
        assertEquals("Invalid group code", dialogTitleAndClose());

        assertFalse(backend.getRequests().toString().contains("/api/login"));
        assertEquals(1, pager(startup).getCurrentItem());
    }

    // Jobs 2 and 3 errors: a code the backend does not know is refused with its message.
    @Test
    public void unknownCodeIsRefusedByBackend() {
        Activity startup = chooseLanguage(launch(), "English");
        tryLogin(page(startup, LoginFragment.class), "ana@example.com", "XYZ789");
        assertEquals("Login failed", dialogTitleAndClose());
        assertEquals(1, pager(startup).getCurrentItem());

        toGroupCodePage(startup, "QQQ999");
        assertEquals("Invalid group code", dialogTitleAndClose());
        assertEquals(2, pager(startup).getCurrentItem());
        assertNull(CacheManagerUtil.getUserData(app).getGroupManager());
    }

    // Job 4 errors: an empty (or blank) field keeps Continue off; a bad or taken email is refused.
    @Test
    public void profileSetupRefusesEmptyFieldsAndBadEmail() {
        Activity startup = toProfilePage(chooseLanguage(launch(), "English"), "ABC123");
        View profile = page(startup, ProfileSetupFragment.class);
        View continueButton = profile.findViewById(R.id.button_continue);
        type(profile, R.id.editText_first_name, "Budi");
        type(profile, R.id.editText_last_name, "   ");
        type(profile, R.id.editText_email, "budi@example.com");
        assertFalse(continueButton.performClick());
        ((EditText) profile.findViewById(R.id.editText_email)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(promptDialog());

        type(profile, R.id.editText_last_name, "Santoso");
        type(profile, R.id.editText_email, "budi-at-example");
        continueButton.performClick();
        assertEquals("Invalid email", dialogTitleAndClose());

        // budi@example.com already has an account: the backend refuses, the cached profile is blanked.
        type(profile, R.id.editText_email, "budi@example.com");
        passTime(2100);
        continueButton.performClick();
        assertEquals("Email already registered", dialogTitleAndClose());
        assertEquals("", CacheManagerUtil.getUserData(app).getEmail());
        assertEquals(3, pager(startup).getCurrentItem());
    }

    // Jobs 1 and 2 errors: no network on the language page, and the backend down at log-in.
    @Test
    public void networkDownOnStartupPages() {
        setOnline(false);
        Activity offline = launch();
        assertEquals("No internet connection", dialogTitleAndClose());
        assertEquals(0, ((ListView) offline.findViewById(R.id.listView_language)).getChildCount());

        setOnline(true);
        Activity startup = chooseLanguage(launch(), "English");
        backend.stop();
        tryLogin(page(startup, LoginFragment.class), "ana@example.com", "ABC123");
        waitUntil(() -> !progressShowing());
        assertNull(promptDialog());
        assertEquals(1, pager(startup).getCurrentItem());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---------------------------------------------------------------------------------------------
    // Driving the startup pages as a user does (also used by SessionJobsTest)

    /** On the language page: waits for the list, taps the language, Continue; lands on Login. */
    static Activity chooseLanguage(Activity startup, String languageName) {
        ListView languages = startup.findViewById(R.id.listView_language);
        waitUntil(() -> languages.getAdapter() != null && languages.getChildCount() > 0);
        passTime(2100); // the Continue button ignores taps within 2 s of the last one
        tapRow(languages, languageName);
        page(startup, LanguageSelectionFragment.class)
                .findViewById(R.id.button_continue).performClick();
        waitUntil(() -> pager(startup).getCurrentItem() == 1);
        passTime(1000);
        return startup;
    }

    /** On the Login page: types email and code, taps Log in, follows to Home. */
    static Activity logIn(AppTestBase test, Activity startup, String email, String code) {
        tryLogin(page(startup, LoginFragment.class), email, code);
        return test.follow();
    }

    private static void tryLogin(View login, String email, String code) {
        type(login, R.id.editText_email, email);
        type(login, R.id.editText_group_code, code);
        login.findViewById(R.id.button_login).performClick();
    }

    /** From the Login page: the first-time link, then the code typed box by box and Continue. */
    private static void toGroupCodePage(Activity startup, String code) {
        if (pager(startup).getCurrentItem() == 1) {
            page(startup, LoginFragment.class).findViewById(R.id.textView_link_first_time_login).performClick();
            waitUntil(() -> pager(startup).getCurrentItem() == 2);
        }
        View groupCode = page(startup, GroupReportCodeFragment.class);
        int[] boxes = {R.id.editText_report_code_char_1, R.id.editText_report_code_char_2, R.id.editText_report_code_char_3,
                R.id.editText_report_code_char_4, R.id.editText_report_code_char_5, R.id.editText_report_code_char_6};
        for (int i = 0; i < 6; i++) {
            type(groupCode, boxes[i], code.substring(i, i + 1));
        }
        passTime(2100);
        groupCode.findViewById(R.id.button_continue).performClick();
    }

    private static Activity toProfilePage(Activity startup, String code) {
        toGroupCodePage(startup, code);
        waitUntil(() -> pager(startup).getCurrentItem() == 3);
        passTime(1000);
        return startup;
    }

    static ViewPager pager(Activity startup) {
        return startup.findViewById(R.id.viewPager_startup);
    }

    /** The view of the pager's current instance of a page. */
    static View page(Activity startup, Class<? extends Fragment> type) {
        View view = null;
        for (Fragment fragment : ((FragmentActivity) startup).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null) {
                view = fragment.getView();
            }
        }
        assertNotNull("no page " + type.getSimpleName(), view);
        return view;
    }

    /** Taps a language row as a finger does (the rows answer touches, not clicks). */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.textView_option);
            if (row.getText().toString().equals(text)) {
                long now = SystemClock.uptimeMillis();
                row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void type(View parent, int id, String text) {
        EditText editText = parent.findViewById(id);
        editText.requestFocus();
        editText.setText(text);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The title of the app's dialog on screen, after pressing its OK button. */
    static String dialogTitleAndClose() {
        waitUntil(() -> promptDialog() != null);
        Dialog dialog = promptDialog();
        String title = ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
        dialog.findViewById(R.id.button_okay).performClick();
        waitUntil(() -> true);
        return title;
    }

    private static boolean progressShowing() {
        for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.dialog_title) == null) {
                return true;
            }
        }
        return false;
    }

    private static Farmer farmer(String registerNo, FieldSurvey draft, FieldSurvey... history) {
        Farmer farmer = new Farmer();
        farmer.setRegisterNo(registerNo);
        farmer.setFieldSurveyList(draft == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(draft)));
        farmer.setFieldSurveyUploadedList(new ArrayList<>(Arrays.asList(history)));
        return farmer;
    }

    private static FieldSurvey history(String title, int daysAgo) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return survey(title, format.format(new Date(System.currentTimeMillis() - daysAgo * DAY)));
    }

    private static FieldSurvey survey(String title, String updatedAt) {
        FieldSurvey survey = new FieldSurvey();
        survey.setTitle(title);
        survey.setUpdatedAt(updatedAt);
        return survey;
    }
}
