/*
 * Text view that loads the medium Roboto font from assets and is the base of the animated variant.
 * Each constructor sets the font after the superclass has applied the XML attributes, replacing
 * any typeface declared there.
 */
package com.braravia.rspohcv.helpers.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RobotoMediumTextView extends AppCompatTextView {
    public RobotoMediumTextView(Context context) {
        super(context);
        this.setTypeFace(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"));
    }

    public RobotoMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeFace(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"));
    }

    public RobotoMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeFace(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"));
    }

    /**
     * Goes through super, so a subclass such as the animated view still gets this font even if it
     * overrides setTypeface.
     */
    private void setTypeFace(Typeface typeFace) {
        super.setTypeface(typeFace);
    }
}
