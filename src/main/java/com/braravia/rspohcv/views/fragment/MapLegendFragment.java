/*
 * Shows a map legend screen, all of which comes from its layout. The host activity is stored in
 * onAttach, onCreateView inflates the layout and sets up a toolbar whose down-chevron goes back,
 * and onViewCreated pads the view for the system bars.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;

/**
 * This class controls the Map Legend screen. This shows the details of the representation of the map.
 */

public class MapLegendFragment extends BaseFragment {

    // Fragment parameters
    private FragmentActivity context;

    // *********************************************************************************************
    // ****************************************  CREATE SECTION  **********************************

    // Default constructor.
    public MapLegendFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_legend, container, false);

        // The toolbar gets the legend title, a down-chevron on one side and 0 for the other icon;
        // tapping the chevron runs the host's back handling to close the screen.
        setupToolbar(context, view,
                getString(R.string.toolbar_title_map_legend),
                R.mipmap.img_icon_downchev,
                0,
                v -> context.onBackPressed(),
                null);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pad the view for the system bars, leaving the top without padding

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Left, right and bottom padding follow the system bar insets while the top stays 0;
            // the insets are returned unconsumed so child views still receive them.
            v.setPadding(insets.left, 0, insets.right, insets.bottom);

            return windowInsets;
        });
    }
}
