/*
 * Indeterminate progress bar that shows a white SpinKit Wave drawable in place of the default
 * spinner. Each constructor saves the context before calling init, since init uses it to read the
 * color_white resource.
 */
package com.braravia.rspohcv.helpers.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.braravia.rspohcv.R;
import com.github.ybq.android.spinkit.style.Wave;

public class WhiteWaveProgressBar extends ProgressBar {

    /**
     * Assigned before init in every constructor, because init resolves the colour through it.
     */
    private final Context context;

    public WhiteWaveProgressBar(Context context) {
        super(context);
        this.context = context;
        this.init();
    }

    public WhiteWaveProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.init();
    }

    public WhiteWaveProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.init();
    }

    private void init() {
        Wave wave = new Wave();
        // Starts the drawable with a 100 by 100 pixel box, the same as the orange wave bar.
        wave.setBounds(0, 0, 100, 100);
        wave.setColor(ContextCompat.getColor(context, R.color.color_white));
        this.setIndeterminateDrawable(wave);
    }
}
