/*
 * Indeterminate progress bar whose spinner is replaced by a SpinKit three-bounce drawable tinted
 * white from the color_white resource. Every constructor stores the context first because init
 * reads it to look up the colour.
 */
package com.braravia.rspohcv.helpers.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.braravia.rspohcv.R;
import com.github.ybq.android.spinkit.style.ThreeBounce;

public class WhiteThreeBounceProgressBar extends ProgressBar {

    /**
     * Set in each constructor before init, which needs it to resolve the colour resource.
     */
    private final Context context;

    public WhiteThreeBounceProgressBar(Context context) {
        super(context);
        this.context = context;
        this.init();
    }

    public WhiteThreeBounceProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.init();
    }

    public WhiteThreeBounceProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.init();
    }

    private void init() {
        // Unlike the wave bars, no bounds are set here, so the drawable keeps whatever size the
        // progress bar gives it.
        ThreeBounce wave = new ThreeBounce();
        wave.setColor(ContextCompat.getColor(context, R.color.color_white));
        this.setIndeterminateDrawable(wave);
    }
}
