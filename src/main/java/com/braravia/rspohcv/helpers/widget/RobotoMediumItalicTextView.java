/*
 * Text view set to the medium italic Roboto font held in assets. Every constructor applies it
 * after the superclass has processed the layout attributes, so it overrides any typeface chosen in
 * XML.
 */
package com.braravia.rspohcv.helpers.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RobotoMediumItalicTextView extends AppCompatTextView {
    public RobotoMediumItalicTextView(Context context) {
        super(context);
        this.setTypeFace(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-MediumItalic.ttf"));
    }

    public RobotoMediumItalicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeFace(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-MediumItalic.ttf"));
    }

    public RobotoMediumItalicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeFace(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-MediumItalic.ttf"));
    }

    /**
     * The explicit super call keeps the constructors on AppCompatTextView's setter even if a
     * subclass overrides setTypeface.
     */
    private void setTypeFace(Typeface typeFace) {
        super.setTypeface(typeFace);
    }
}
