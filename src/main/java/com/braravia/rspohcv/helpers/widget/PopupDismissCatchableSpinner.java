package com.braravia.rspohcv.helpers.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner that tells its listeners when its popup opens and when it closes. The popup opens on
 * performClick; it has closed when the spinner's window gets the focus back.
 */
public class PopupDismissCatchableSpinner extends AppCompatSpinner {

    public interface OnPopupOpenListener {
        void onPopupOpened();
    }

    public interface OnPopupDismissListener {
        /**
         * @param dialog the popup's dialog, or null when the popup is a drop-down
         */
        void onPopupDismissed(DialogInterface dialog);
    }

    private final List<OnPopupOpenListener> popupOpenListeners = new ArrayList<>();
    private final List<OnPopupDismissListener> popupDismissListeners = new ArrayList<>();

    private boolean popupOpen = false;

    public PopupDismissCatchableSpinner(Context context) {
        super(context);
    }

    public PopupDismissCatchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupDismissCatchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addOnPopupOpenListener(OnPopupOpenListener listener) {
        popupOpenListeners.add(listener);
    }

    public void addOnPopupDismissListener(OnPopupDismissListener listener) {
        popupDismissListeners.add(listener);
    }

    @Override
    public boolean performClick() {
        popupOpen = true;
        for (OnPopupOpenListener listener : new ArrayList<>(popupOpenListeners)) {
            listener.onPopupOpened();
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (popupOpen && hasWindowFocus) {
            popupOpen = false;
            for (OnPopupDismissListener listener : new ArrayList<>(popupDismissListeners)) {
                listener.onPopupDismissed(null);
            }
        }
    }
}
