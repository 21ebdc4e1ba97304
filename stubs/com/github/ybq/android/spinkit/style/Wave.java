// Stand-in for SpinKit's Wave drawable (com.github.ybq:Android-SpinKit), which no registry here
// serves. A small drawable of five vertical bars in the colour set.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Five vertical bars whose heights rise and fall one after the other. The wave follows the
 * drawable's level (0..10000), which an indeterminate ProgressBar sweeps while it animates.
 */
public class Wave extends SpriteDrawable {

    private static final int BAR_COUNT = 5;
    /** Wave cycles per sweep of the level from 0 to 10000. */
    private static final int CYCLES_PER_LEVEL_SWEEP = 3;

    private final RectF bar = new RectF();

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        float slot = bounds.width() / (float) BAR_COUNT;
        float barWidth = slot * 0.6f;
        float phase = getLevel() / 10000f * CYCLES_PER_LEVEL_SWEEP;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Each bar runs a tenth of a cycle behind the one on its left.
            double wave = Math.sin(2 * Math.PI * (phase - i * 0.1f));
            float scale = 0.4f + 0.6f * (float) Math.max(0, wave);
            float barHeight = bounds.height() * scale;
            float left = bounds.left + i * slot + (slot - barWidth) / 2f;
            float top = bounds.exactCenterY() - barHeight / 2f;
            bar.set(left, top, left + barWidth, top + barHeight);
            canvas.drawRect(bar, paint);
        }
    }
}
