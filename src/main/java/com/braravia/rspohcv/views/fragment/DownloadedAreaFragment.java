/*
 * Lists the offline map tile regions held by the application, switching to an empty-state text
 * when there are none. The region list, adapter and both views are static, so updateTileRegionList
 * can be called without an instance to drop a deleted region by id and refresh the screen.
 * isActive is set on attach and cleared on detach so other code can tell whether this screen is
 * attached. onCreateView copies the application's tileRegions array into a fresh list that the
 * adapter shares.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.views.activity.RSPOApplication;
import com.braravia.rspohcv.views.adapter.TileRegionListViewAdapter;
import com.mapbox.common.TileRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DownloadedAreaFragment extends BaseFragment
{
    private static List<TileRegion> tileRegionList;
    private static TileRegionListViewAdapter tileRegionListViewAdapter;
    private static TextView emptyDownloadedAreaTextView;
    private static ListView downloadedAreaListView;
    public static boolean isActive = false;
    private View view;

    /**
     * Does nothing while the list is null or empty. A non-null regionId removes the first region
     * with that id; a null regionId only refreshes the adapter and the list or empty-text
     * visibility.
     */
    public static void updateTileRegionList(String regionId) {
        if (tileRegionList != null && !tileRegionList.isEmpty()) {

            // remove deleted region from tileregion
            if (regionId != null)
            {
                Iterator<TileRegion> tileRegionIterator = tileRegionList.iterator();
                while (tileRegionIterator.hasNext())
                {
                    TileRegion region = tileRegionIterator.next();
                    // A region whose id lookup throws is skipped and the search moves on to the
                    // next region.
                    try
                    {
                        if (regionId.equals(region.getId()))
                        {
                            tileRegionIterator.remove();
                            // Stops after the first match, so only one region is removed per call.
                            break;
                        }
                    }
                    catch (Throwable e)
                    {

                    }
                }
            }

            if (tileRegionListViewAdapter != null) {
                tileRegionListViewAdapter.notifyDataSetChanged();
            }

            if (downloadedAreaListView != null && emptyDownloadedAreaTextView != null) {
                if (!tileRegionList.isEmpty()) {
                    downloadedAreaListView.setVisibility(View.VISIBLE);
                    emptyDownloadedAreaTextView.setVisibility(View.GONE);
                } else {
                    downloadedAreaListView.setVisibility(View.GONE);
                    emptyDownloadedAreaTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isActive = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_downloaded_area, container, false);

        // A new list replaces the static one on every view creation; wrapping Arrays.asList in an
        // ArrayList makes removal possible without touching the application's array.
        tileRegionList = new ArrayList<>();

        if(RSPOApplication.getInstance().tileRegions != null && RSPOApplication.getInstance().tileRegions.length > 0)
        {
            tileRegionList = new ArrayList<>(Arrays.asList(RSPOApplication.getInstance().tileRegions));
        }

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            setupToolbar(fragmentActivity, view, getString(R.string.toolbar_title_downloaded_area), R.mipmap.img_icon_leftchev, 0, v -> fragmentActivity.onBackPressed(), null);
            initializeComponents(fragmentActivity);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /**
         * Pad the view by the system bar insets
         */
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            // Left, right and bottom are padded by the system bar insets; the top padding is set
            // to 0.
            Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBarInsets.left,
                    0,
                    systemBarInsets.right,
                    systemBarInsets.bottom
            );
            return windowInsets;
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isActive = false;
    }

    private void initializeComponents(FragmentActivity fragmentActivity)
    {
        emptyDownloadedAreaTextView = view.findViewById(R.id.textView_empty_downloaded_area);
        downloadedAreaListView = view.findViewById(R.id.listView_downloaded_area);

        // The adapter holds this same list instance, so removals made by updateTileRegionList show
        // up after its notifyDataSetChanged call.
        tileRegionListViewAdapter = new TileRegionListViewAdapter(fragmentActivity, tileRegionList);
        downloadedAreaListView.setAdapter(tileRegionListViewAdapter);
        tileRegionListViewAdapter.notifyDataSetChanged();

        // Shows the list when regions exist, otherwise the empty-state text; updateTileRegionList
        // applies the same rule after a removal.
        if (!tileRegionList.isEmpty())
        {
            downloadedAreaListView.setVisibility(View.VISIBLE);
            emptyDownloadedAreaTextView.setVisibility(View.GONE);
        }
        else
        {
            downloadedAreaListView.setVisibility(View.GONE);
            emptyDownloadedAreaTextView.setVisibility(View.VISIBLE);
        }
    }
}
