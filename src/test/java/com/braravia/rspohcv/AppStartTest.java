package com.braravia.rspohcv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.braravia.rspohcv.helpers.util.CacheManagerUtil;

import org.junit.Test;

/** Issue 11: the app starts from its launcher and lands where its cache says. */
public class AppStartTest extends AppTestBase {

    @Test
    public void startWithoutUserLandsOnLanguagePage() {
        Activity startup = launch();
        assertEquals("StartupActivity", startup.getClass().getSimpleName());
        ViewPager pager = startup.findViewById(R.id.viewPager_startup);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void startWithCachedUserFetchesBothQuestionSetsAndLandsOnHome() {
        cacheLoggedInUser("ana@example.com", "ABC123");
        Activity home = launch();
        assertEquals("HomeActivity", home.getClass().getSimpleName());
        assertTrue(CacheManagerUtil.getQuestion52Data(app).size() > 0);
        assertTrue(CacheManagerUtil.getQuestion73Data(app).size() > 0);
    }
}
