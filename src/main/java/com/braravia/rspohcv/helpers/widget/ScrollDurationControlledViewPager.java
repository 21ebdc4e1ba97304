package com.braravia.rspohcv.helpers.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager whose page changes (setCurrentItem, swipes) scroll over a fixed, longer duration,
 * through its own Scroller set into ViewPager's private scroller field.
 */
public class ScrollDurationControlledViewPager extends ViewPager {

    /**
     * Duration in milliseconds of every page scroll.
     */
    private static final int SCROLL_DURATION = 600;

    public ScrollDurationControlledViewPager(Context context) {
        super(context);
        setDurationScroller();
    }

    public ScrollDurationControlledViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDurationScroller();
    }

    /**
     * If the field cannot be reached the pager keeps its own scroller and timing.
     */
    private void setDurationScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, new DurationScroller(getContext()));
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
    }

    private static class DurationScroller extends Scroller {

        DurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
        }
    }
}
