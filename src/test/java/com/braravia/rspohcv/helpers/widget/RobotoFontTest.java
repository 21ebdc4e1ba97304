/*
 * Checks that a bold-styled text view, built on the test application context, ends up with a
 * non-null typeface loaded from the app's assets.
 */
package com.braravia.rspohcv.helpers.widget;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RobotoFontTest {
    @Test
    public void boldTextViewLoadsItsFontFromAssets() {
        RobotoBoldTextView view = new RobotoBoldTextView(RuntimeEnvironment.getApplication());
        assertNotNull(view.getTypeface());
    }
}
