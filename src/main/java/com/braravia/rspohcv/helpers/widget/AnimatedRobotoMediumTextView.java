/*
 * Medium-weight text view that slides in and out using the slide_up and slide_down animation
 * resources, and keeps a boolean "animating" flag in a view tag. slideDown starts the down
 * animation and hides the view at once. slideUp runs only when the view is invisible and no
 * slide-up is in progress. The listeners set the flag true when a slide-up starts and clear it
 * when that slide-up ends or when a slide-down starts, so a slide-down lifts the block.
 * initAnimations runs in every constructor because isAnimating unboxes the tag and needs it
 * already set.
 */
package com.braravia.rspohcv.helpers.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.braravia.rspohcv.R;

public class AnimatedRobotoMediumTextView extends RobotoMediumTextView {

    /**
     * Tag key derived from a fixed string, so every instance stores its flag under the same key.
     */
    private final static int IS_ANIMATING_TAG_ID = "isAnimating".hashCode();

    private Animation slideUpAnimation;
    private Animation slideDownAnimation;

    public AnimatedRobotoMediumTextView(Context context) {
        super(context);
        this.initAnimations();
    }

    public AnimatedRobotoMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initAnimations();
    }

    public AnimatedRobotoMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initAnimations();
    }

    private void initAnimations() {
        slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);

        // Only the slide-up animation raises the flag, so only an unfinished slide-up makes
        // slideUp ignore calls.
        slideUpAnimation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                setAnimatingFlag(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setAnimatingFlag(false);
            }
        });

        slideDownAnimation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationStart(Animation animation) {
                setAnimatingFlag(false);
            }
        });

        // Seeds the tag with false so the unboxing cast in isAnimating has a value before any
        // animation has run.
        this.setAnimatingFlag(false);
    }

    public void slideDown() {
        // The view is marked INVISIBLE as soon as the animation starts, so a second call before it
        // finishes does nothing, and slideUp is allowed straight away.
        if (this.getVisibility() == View.VISIBLE) {
            this.startAnimation(slideDownAnimation);
            this.setVisibility(View.INVISIBLE);
        }
    }

    public void slideUp() {
        // A GONE view fails this check, so slideUp never shows it.
        if (this.getVisibility() == View.INVISIBLE && !isAnimating()) {
            this.startAnimation(slideUpAnimation);
            this.setVisibility(View.VISIBLE);
        }
    }

    private boolean isAnimating() {
        return (boolean)this.getTag(IS_ANIMATING_TAG_ID);
    }

    private void setAnimatingFlag(boolean isAnimating) {
        this.setTag(IS_ANIMATING_TAG_ID, isAnimating);
    }
}
