/*
 * Text view fixed to the bold Roboto font. The font is loaded from assets in every constructor
 * after the superclass has handled the layout attributes, so it replaces any typeface declared
 * there.
 */
package com.braravia.rspohcv.helpers.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RobotoBoldTextView extends AppCompatTextView {
    public RobotoBoldTextView(Context context) {
        super(context);
        this.setTypeFace(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
    }

    public RobotoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeFace(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
    }

    public RobotoBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeFace(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
    }

    /**
     * Uses super explicitly, so the constructors reach AppCompatTextView's setTypeface even if a
     * subclass overrides it.
     */
    private void setTypeFace(Typeface typeFace) {
        super.setTypeface(typeFace);
    }
}
