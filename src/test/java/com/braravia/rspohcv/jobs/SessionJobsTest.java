package com.braravia.rspohcv.jobs;

import static com.braravia.rspohcv.jobs.StartupJobsTest.chooseLanguage;
import static com.braravia.rspohcv.jobs.StartupJobsTest.logIn;
import static com.braravia.rspohcv.jobs.StartupJobsTest.pager;
import static com.braravia.rspohcv.jobs.StartupJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.AppTestBase;
import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.Language;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.views.activity.SplashScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Change language, log out, forced log out, exit (jobs 28, 33-35) and their error paths. */
public class SessionJobsTest extends AppTestBase {

    @After
    public void resetScreenStatics() throws Exception {
        // Also after: the language page stays attached to the Home these tests leave behind.
        freshProcess();
    }

    // Job 28: change the language from the drawer; both sets are fetched again and Home reopens.
    // Each new Home shows the language just chosen, also after the first-run page's.
    @Test
    public void job28_changeLanguageWhileLoggedIn() {
        Activity home = logIn(this, chooseLanguage(launch(), "Español"), "ana@example.com", "ABC123");
        String token = CacheManagerUtil.getUserData(app).getToken();

        tapDrawerItem(home, 1);
        tapLanguage(home, "English");
        Activity newHome = follow();

        assertTrue(home.isFinishing());
        assertEquals("HomeActivity", newHome.getClass().getSimpleName());
        assertEquals("en", CacheManagerUtil.getLanguageCode(app));
        User user = CacheManagerUtil.getUserData(app);
        assertEquals(1, user.getLanguageId());
        assertEquals("en", user.getLanguage());
        assertEquals(token, user.getToken());
        assertTrue(backend.getRequests().contains("GET /api/questions/73/1/ana@example.com"));
        assertEquals("Name of the new planting area", CacheManagerUtil.getQuestion52Data(app).get(0).getQuestion());
        assertEquals("Create new field report", text(newHome.getWindow().getDecorView(), R.id.button_create_new_field_report));

        tapDrawerItem(newHome, 1);
        tapLanguage(newHome, "Español");
        assertEquals("Crear nuevo informe de campo", text(follow().getWindow().getDecorView(), R.id.button_create_new_field_report));
    }

    // Job 33: log out from the drawer; only what the startup pages read back stays cached.
    @Test
    public void job33_logOutFromDrawer() {
        Activity home = logIn(this, chooseLanguage(launch(), "English"), "ana@example.com", "ABC123");

        tapDrawerItem(home, 4);
        Activity startup = follow();

        assertEquals("StartupActivity", startup.getClass().getSimpleName());
        waitUntil(() -> pager(startup).getCurrentItem() == 1);
        User user = CacheManagerUtil.getUserData(app);
        assertNull(user.getEmail());
        assertNull(user.getToken());
        assertEquals("en", user.getLanguage());
        assertEquals(1, user.getLanguageId());
        assertEquals("en", CacheManagerUtil.getLanguageCode(app));
        assertEquals(5, CacheManagerUtil.getLanguageList(app).size());
        assertNull(CacheManagerUtil.getQuestion52Data(app));
        assertEquals("ana@example.com", CacheManagerUtil.getPastUserData(app).get(0).getEmail());
        // The kept user is enough to log in again from the Login page.
        passTime(1000);
        assertEquals("HomeActivity", logIn(this, startup, "budi@example.com", "ABC123").getClass().getSimpleName());
    }

    // Job 34: an expired token at launch: the dialog's OK logs out to the Login page.
    @Test
    public void job34_forcedLogOutOnTokenError() {
        User user = cacheLoggedInUser("ana@example.com", "ABC123");
        backend.expireToken(user.getToken());

        start(new Intent(app, SplashScreenActivity.class));
        passTime(1000);
        assertEquals("Session expired: token_expired", dialogTextAndClose());
        Activity startup = follow();

        assertEquals("StartupActivity", startup.getClass().getSimpleName());
        assertEquals(1, pager(startup).getCurrentItem());
        assertNull(CacheManagerUtil.getUserData(app).getToken());
    }

    // Job 34 on another path: the data collector is gone while Home is open (language change).
    @Test
    public void removedUserIsLoggedOutFromHome() {
        Activity home = logIn(this, chooseLanguage(launch(), "English"), "ana@example.com", "ABC123");
        backend.removeDataCollector("ana@example.com");

        tapDrawerItem(home, 1);
        tapLanguage(home, "Français");
        assertEquals("User not found: user_not_found", dialogTextAndClose());

        assertEquals("StartupActivity", follow().getClass().getSimpleName());
        assertNull(CacheManagerUtil.getUserData(app).getEmail());
    }

    // Job 35: on Home, back closes the drawer first, then needs two presses within 2 s to exit.
    @Test
    public void job35_exitWithDoubleBackPress() throws InterruptedException {
        cacheLoggedInUser("ana@example.com", "ABC123");
        Activity home = launch();
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);

        home.onBackPressed();
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            passTime(16); // the drawer slides shut frame by frame
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getLatestToast());

        home.onBackPressed();
        assertEquals("Press back again to exit",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        Thread.sleep(2100); // too slow: the 2 s window is read from the wall clock
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the drawer with the toolbar's menu icon and taps an item (1 Language ... 4 Log out). */
    private static void tapDrawerItem(Activity home, int position) {
        home.findViewById(R.id.toolbar_left_icon).performClick();
        passTime(500);
        ListView items = home.findViewById(R.id.listView_navigation_drawer);
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        passTime(500);
    }

    /** Taps a row of the drawer's language page. */
    private static void tapLanguage(Activity home, String languageName) {
        View page = ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("HOME").getView();
        ListView languages = page.findViewById(R.id.listView_language);
        for (int i = 0; i < languages.getCount(); i++) {
            if (((Language) languages.getItemAtPosition(i)).getLanguageName().equals(languageName)) {
                languages.performItemClick(languages.getChildAt(i), i, languages.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no language " + languageName);
    }

    /** "Title: text" of the app's dialog on screen, after pressing its OK button. */
    private static String dialogTextAndClose() {
        waitUntil(() -> promptDialog() != null);
        Dialog dialog = promptDialog();
        String shown = ((TextView) dialog.findViewById(R.id.dialog_title)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.dialog_content)).getText();
        dialog.findViewById(R.id.button_okay).performClick();
        return shown;
    }
}
