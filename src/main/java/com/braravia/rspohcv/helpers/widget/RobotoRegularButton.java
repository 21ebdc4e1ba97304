/*
 * AppCompat button that uses the regular Roboto font from the app's assets. setFontType runs at
 * the end of each constructor, after the XML attributes are applied, so the asset font replaces
 * any typeface given in the layout.
 */
package com.braravia.rspohcv.helpers.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class RobotoRegularButton extends AppCompatButton {
    public RobotoRegularButton(Context context) {
        super(context);
        setFontType(context);
    }

    public RobotoRegularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFontType(context);
    }

    public RobotoRegularButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFontType(context);
    }

    /**
     * Creates a fresh Typeface from the asset for each button and keeps no shared instance.
     */
    private void setFontType(Context context) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        setTypeface(typeface);
    }
}
