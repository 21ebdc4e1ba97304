/*
 * Checks start-up under Robolectric. The manifest's Application is RSPOApplication, has analytics
 * set and starts FinalizingOperationsService. With no cached user, the launcher ends on
 * StartupActivity's first page. With a cached user, it ends on HomeActivity with both question
 * sets cached.
 */
package com.braravia.rspohcv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.service.FinalizingOperationsService;
import com.braravia.rspohcv.views.activity.RSPOApplication;

import org.junit.Test;

/** The Application of the manifest starts, and the launcher lands where the cache says. */
public class AppStartTest extends AppTestBase {

    @Test
    public void applicationOfTheManifestStartsThroughToItsService() {
        assertTrue(app instanceof RSPOApplication);
        assertNotNull(((RSPOApplication) app).getFirebaseAnalytics());
        // getNextStartedService removes and returns the earliest service started, so this checks
        // that the first one is FinalizingOperationsService.
        assertEquals(FinalizingOperationsService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startWithoutUserLandsOnLanguagePage() {
        // launch starts the splash, lets 1000 ms pass and follows the activity it starts.
        Activity startup = launch();
        assertEquals("StartupActivity", startup.getClass().getSimpleName());
        ViewPager pager = startup.findViewById(R.id.viewPager_startup);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void startWithCachedUserFetchesBothQuestionSetsAndLandsOnHome() {
        // Stores a user with a backend-issued token and "en" as the language.
        cacheLoggedInUser("ana@example.com", "ABC123");
        Activity home = launch();
        assertEquals("HomeActivity", home.getClass().getSimpleName());
        // launch returns once HomeActivity is set up, so both sets must already be cached by then.
        assertTrue(CacheManagerUtil.getQuestion52Data(app).size() > 0);
        assertTrue(CacheManagerUtil.getQuestion73Data(app).size() > 0);
    }
}
