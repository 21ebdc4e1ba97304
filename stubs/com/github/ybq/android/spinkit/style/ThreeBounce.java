// Stand-in for SpinKit's ThreeBounce drawable (com.github.ybq:Android-SpinKit), which no registry
// here serves. A small drawable of three dots in a row in the colour set.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Three dots that grow and shrink one after the other. The bounce follows the drawable's level
 * (0..10000), which an indeterminate ProgressBar sweeps while it animates.
 */
public class ThreeBounce extends SpriteDrawable {

    private static final int DOT_COUNT = 3;
    /** Bounce cycles per sweep of the level from 0 to 10000. */
    private static final int CYCLES_PER_LEVEL_SWEEP = 3;

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        float slot = bounds.width() / (float) DOT_COUNT;
        float maxRadius = Math.min(slot, bounds.height()) / 2f * 0.8f;
        float phase = getLevel() / 10000f * CYCLES_PER_LEVEL_SWEEP;
        for (int i = 0; i < DOT_COUNT; i++) {
            // Each dot runs a sixth of a cycle behind the one on its left.
            double wave = Math.sin(2 * Math.PI * (phase - i / 6f));
            float scale = 0.3f + 0.7f * (float) Math.max(0, wave);
            float centerX = bounds.left + i * slot + slot / 2f;
            canvas.drawCircle(centerX, bounds.exactCenterY(), maxRadius * scale, paint);
        }
    }
}
