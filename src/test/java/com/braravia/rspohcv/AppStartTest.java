package com.braravia.rspohcv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.braravia.rspohcv.views.activity.SplashScreenActivity;

import org.junit.Test;

/** Issue 11: the app starts from its launcher and lands where its cache says. */
public class AppStartTest extends AppTestBase {

    @Test
    public void startWithoutUserLandsOnLanguagePage() {
        Activity splash = start(new Intent(app, SplashScreenActivity.class));
        passTime(1000);
        Activity startup = follow();
        assertEquals("StartupActivity", startup.getClass().getSimpleName());
        assertTrue(splash.isFinishing());
    }
}
