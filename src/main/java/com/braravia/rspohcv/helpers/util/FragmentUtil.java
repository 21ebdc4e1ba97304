package com.braravia.rspohcv.helpers.util;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Opens a fragment over a container of the current activity.
 */
public class FragmentUtil {

    /**
     * Adds the fragment to the container under the tag, with the given animations. It goes on no
     * back stack: screens close it themselves through findFragmentByTag and remove.
     *
     * @param context the FragmentActivity that holds the container
     */
    public static void openNewFragment(Context context, Fragment fragment, int enterAnim, int exitAnim, int containerViewId, String tag) {
        ((FragmentActivity) context).getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim)
                .add(containerViewId, fragment, tag)
                .commit();
    }
}
