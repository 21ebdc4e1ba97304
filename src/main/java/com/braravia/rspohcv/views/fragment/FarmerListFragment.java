/*
 * Shows a list of farmers and lets the user open or delete them. The list comes from a network
 * request run by the hosting activity, or from the user data cache when the device is offline.
 * onAttach stores the activity before onCreateView builds the toolbar and calls
 * initializeComponents, which creates the list, adapter and views before the first load uses them.
 * The same farmerList instance is bound to the adapter and handed to the activity's request
 * methods, so every load fills it in place. Deleting a farmer goes through the cache or the
 * network depending on its id.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.FieldSurveysActivity;
import com.braravia.rspohcv.views.adapter.FarmerListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FarmerListFragment extends BaseFragment {

    private View view;

    /**
     * Set in onAttach and cast to BaseActivity for every load, delete and dialog call, so the host
     * activity has to be a BaseActivity.
     */
    private FragmentActivity context;
    private LinearLayout dataLoadingPanel;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FarmerListViewAdapter farmerListViewAdapter;

    /**
     * Shared with the adapter. Loaders change its contents rather than replacing it, then notify
     * the adapter.
     */
    private List<Farmer> farmerList;

    private TextView emptyStateTextView;
    private long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_farmer_list, container, false);

        setupToolbar(context, view, getString(R.string.toolbar_title_field_surveys), R.mipmap.img_icon_leftchev, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore repeated taps within two seconds
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                    return;
                }

                // Only accepted taps are stamped, so ignored taps don't stretch the window. For
                // example, a tap at 10000 ms goes back, one at 11500 ms is ignored, and one at
                // 12100 ms is accepted.
                lastClickTime = SystemClock.elapsedRealtime();
                context.onBackPressed();
            }
        }, null);
        initializeComponents();

        // Runs after initializeComponents so the request receives a non-null list, adapter and
        // views.
        if(AppUtil.isNetworkConnected(context)) {
            ((BaseActivity) context).allFarmersGetRequest(farmerList, farmerListViewAdapter, swipeRefreshLayout, dataLoadingPanel, emptyStateTextView, null, null, null, true);
        } else {
            loadAllFarmerListFromCache();
        }

        return view;
    }

    private void initializeComponents() {
        dataLoadingPanel = view.findViewById(R.id.panel_data_loading);
        emptyStateTextView = view.findViewById(R.id.textView_empty_state_field_survey);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh takes the same online/offline choice as the first load.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (AppUtil.isNetworkConnected(context)) {
                ((BaseActivity) context).allFarmersGetRequest(farmerList, farmerListViewAdapter, swipeRefreshLayout, dataLoadingPanel, emptyStateTextView, null, null, null, true);
            } else {
                loadAllFarmerListFromCache();
            }
        });

        farmerList = new ArrayList<>();
        ListView farmerListView = view.findViewById(R.id.listView_farmer);
        // The adapter holds this exact list, so clear/addAll followed by notifyDataSetChanged is
        // enough to redraw.
        farmerListViewAdapter = new FarmerListViewAdapter(context, farmerList);
        farmerListView.setAdapter(farmerListViewAdapter);
        farmerListViewAdapter.notifyDataSetChanged();

        // position indexes farmerList directly because the adapter shows that same list in order.
        farmerListView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(context, FieldSurveysActivity.class);
            intent.putExtra("farmer_id", farmerList.get(position).getId());
            intent.putExtra("farmer_position", position);

            startActivity(intent);
            context.overridePendingTransition(R.anim.enter, R.anim.exit);
        });

        // Returning true consumes the long press, so the item click that opens surveys doesn't
        // also fire.
        farmerListView.setOnItemLongClickListener((parent, view12, position, id) -> {
            ((BaseActivity) context).promptButtonsDialog(getString(R.string.dialog_title_delete_farmer),
                    getString(R.string.dialog_desc_delete_farmer),
                    context.getString(R.string.yes),
                    context.getString(R.string.no),
                    v -> {
                        ((BaseActivity) FarmerListFragment.this.context).dismissDialog();

                        // The position captured at long-press time is read only when Yes is
                        // tapped.
                        Farmer farmer = farmerList.get(position);
                        // A farmer with id 0 exists only in the local cache
                        if(farmer.getId() == 0) {
                            ((BaseActivity) FarmerListFragment.this.context).deleteCachedFarmer(farmer);
                            loadAllFarmerListFromCache();
                        } else {
                            // Farmers with a non-zero id are deleted through a request. Offline,
                            // only an info dialog is shown and nothing is removed.
                            if (!AppUtil.isNetworkConnected(FarmerListFragment.this.context)) {
                                ((BaseActivity) FarmerListFragment.this.context).promptDialog(FarmerListFragment.this.context.getString(R.string.dialog_title_no_internet),
                                        FarmerListFragment.this.context.getString(R.string.dialog_desc_no_internet),
                                        null, null, v1 -> ((BaseActivity) FarmerListFragment.this.context).dismissDialog(), null);
                            } else {
                                ((BaseActivity) FarmerListFragment.this.context).deleteFarmerGetRequest(farmer, farmerList, farmerListViewAdapter, emptyStateTextView, null, true);
                            }
                        }
                    }, null);
            return true;
        });
    }

    private void loadAllFarmerListFromCache() {
        // Cleared first so that rows from an earlier network load don't stay mixed with the cached
        // ones.
        farmerList.clear();
        CacheManagerUtil.getInstance();
        // With no cached list, the list stays empty but the empty-state and loading views keep
        // their previous visibility.
        if(CacheManagerUtil.getUserData(context).getFarmerList() != null) {
            farmerList.addAll(CacheManagerUtil.getUserData(context).getFarmerList());
            // For example, three cached farmers hide the empty-state text, while zero shows it.
            emptyStateTextView.setVisibility(farmerList.size() > 0 ? View.GONE : View.VISIBLE);

            dataLoadingPanel.setVisibility(View.GONE);
        }
        farmerListViewAdapter.notifyDataSetChanged();

        // Stops the spinner that a swipe started, since the offline path finishes without a
        // request.
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onAttach(Activity activity) {
        this.context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        farmerList = null;
    }
}
