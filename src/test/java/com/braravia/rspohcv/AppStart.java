package com.braravia.rspohcv;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.robolectric.Shadows;

/**
 * The app's start under Robolectric, the host: with the stand-in servers up, launch
 * SplashScreenActivity, let its delay pass, follow each activity it starts, and print where it
 * lands. Run by the README's start command; not part of the test suite.
 */
public class AppStart extends AppTestBase {

    /** OkHttp's request log, kept quiet; held so that the level stays set. */
    private static final Logger OKHTTP_LOG = Logger.getLogger("okhttp3");

    @Test
    public void start() {
        OKHTTP_LOG.setLevel(Level.WARNING);
        Activity screen = launch();
        Intent next;
        while ((next = nextStarted()) != null) {
            screen = start(next);
        }
        TextView title = screen.findViewById(R.id.toolbar_title);
        System.out.println("Activity: " + screen.getClass().getName());
        System.out.println("Toolbar title: " + (title == null ? "" : title.getText()));
        System.out.println("Visible texts: " + visibleTexts(screen.getWindow().getDecorView()));
    }

    /** The next activity started within two seconds of letting the app run, or null. */
    private Intent nextStarted() {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            passTime(100);
            Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }
}
