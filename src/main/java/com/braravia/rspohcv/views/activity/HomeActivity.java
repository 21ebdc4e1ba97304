/*
 * Hosts the home screen. On create it asks once for location permission, fetches and caches
 * AwsModel details in the background, builds a five-item navigation drawer, and wires the two
 * action buttons and a preview list of farmers. Each onResume and each swipe-to-refresh reloads
 * that preview, through allFarmersGetRequest when online or from the cached User's farmer list
 * when offline. Drawer pages and the full farmer list open as fragments tagged "HOME" in the home
 * extension panel. The preview list, its adapter and its views are static, so updateFarmerList can
 * drop a farmer from the preview through the class itself.
 */
package com.braravia.rspohcv.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AmazonUtil;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.FragmentUtil;
import com.braravia.rspohcv.helpers.util.SentryUtils;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.viewmodels.model.AwsModel;
import com.braravia.rspohcv.viewmodels.model.DrawerItem;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.adapter.FarmerListViewAdapter;
import com.braravia.rspohcv.views.adapter.NavigationDrawerListViewAdapter;
import com.braravia.rspohcv.views.fragment.AboutRSPOFragment;
import com.braravia.rspohcv.views.fragment.FarmerListFragment;
import com.braravia.rspohcv.views.fragment.LanguageFragment;
import com.braravia.rspohcv.views.fragment.SettingsFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HomeActivity extends BaseActivity {
    /**
     * Wall-clock time in milliseconds of the last back press that showed the exit toast; it starts
     * at 0, so the first press can never exit.
     */
    private long mBackPressed;
    private static final int TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two back presses.
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout dataLoadingPanel;
    /**
     * Created once in initializeComponents and handed to FarmerListViewAdapter;
     * loadAllFarmersFromCache clears and refills this same instance rather than replacing it.
     */
    private static List<Farmer> farmerList;
    private static ExpandableHeightListView farmerListView;
    private static FarmerListViewAdapter farmerListViewAdapter;
    private static TextView fieldSurveyEmptyStateTextView;
    private static TextView seeAllTextView;
    private LinearLayout recentFieldReportButtonPanel;
    private AmazonUtil amazonUtil;
    // Navigation Drawer
    private DrawerLayout drawer;
    private List<DrawerItem> drawerItemList;
    private NavigationDrawerListViewAdapter navigationDrawerListViewAdapter;

    // Prevent double clicking
    private long lastClickTime = 0;

    /**
     * Shows the empty-state text and hides both the list and the "see all" link; it is static
     * because updateFarmerList calls it.
     */
    private static void showEmptyFarmerListLayout() {
        fieldSurveyEmptyStateTextView.setVisibility(View.VISIBLE);
        seeAllTextView.setVisibility(View.GONE);
        farmerListView.setVisibility(View.GONE);
    }

    /**
     * Removes the first preview entry whose register number matches the given farmer's, ignoring
     * case, then refreshes the adapter and switches to the empty state once nothing is left. The
     * break right after the removal stops the for-each loop from stepping on over the list it just
     * changed, which would throw ConcurrentModificationException. It needs initializeComponents to
     * have run, and farmer.getRegisterNo() must not be null.
     */
    public static void updateFarmerList(Farmer farmer) {
        for (Farmer farmerObject : farmerList) {
            if (farmer.getRegisterNo().equalsIgnoreCase(farmerObject.getRegisterNo())) {
                farmerList.remove(farmerObject);
                farmerListViewAdapter.notifyDataSetChanged();
                if (farmerList.size() == 0) {
                    showEmptyFarmerListLayout();
                }
                break;
            }
        }
    }

    @Override
    protected boolean shouldApplyInsets() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // getAwsDetails only enqueues the request, so the layout setup below is not held up by the
        // network.
        ensureInitialLocationPermission();
        getAwsDetails();
        initializeComponents();

        // Setup Toolbar
        setupToolbar(getString(R.string.app_name), R.mipmap.img_icon_sidemenu, 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu icon opens the drawer from the start edge; drawer is assigned in
                // initializeComponents, which runs before any tap can arrive.
                drawer.openDrawer(GravityCompat.START);
            }
        }, null);
    }

    /**
     * Asks only when no location permission is granted and none has been requested before; the
     * empty callback means the outcome is not acted on here.
     */
    private void ensureInitialLocationPermission() {
        if (hasAnyLocationPermission() || hasRequestedLocationPermission()) {
            return;
        }
        requestLocationPermission(() -> {
        });
    }

    /**
     * The drawer item order is fixed because the click handler maps positions 1 to 4 onto
     * Language, Settings, About and Logout, and onBackPressed treats index 0 as Home.
     */
    private void initializeComponents() {
        // Initialize Navigation Drawer
        drawerItemList = new ArrayList<>();
        // Only Home starts selected, matching the home screen that shows first.
        drawerItemList.add(new DrawerItem(getString(R.string.home_drawer_item_home), true, R.mipmap.img_icon_home, R.mipmap.img_icon_home_orange));
        drawerItemList.add(new DrawerItem(getString(R.string.home_drawer_item_language), false, R.mipmap.img_icon_language, R.mipmap.img_icon_language_orange));
        drawerItemList.add(new DrawerItem(getString(R.string.home_drawer_item_settings), false, R.mipmap.img_icon_settings, R.mipmap.img_icon_settings_orange));
        drawerItemList.add(new DrawerItem(getString(R.string.home_drawer_item_about), false, R.mipmap.img_icon_about, R.mipmap.img_icon_about_orange));
        drawerItemList.add(new DrawerItem(getString(R.string.home_drawer_item_logout), false, R.mipmap.img_icon_logout, R.mipmap.img_icon_logout_orange));

        // Initialize Others
        dataLoadingPanel = (LinearLayout) findViewById(R.id.panel_data_loading);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // A pull refresh takes the same path as onResume: a network fetch when connected,
        // otherwise the cached preview, which also stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (AppUtil.isNetworkConnected(HomeActivity.this)) {
                    allFarmersGetRequest(farmerList, farmerListViewAdapter, swipeRefreshLayout, dataLoadingPanel, fieldSurveyEmptyStateTextView,
                            farmerListView, seeAllTextView, recentFieldReportButtonPanel, false);
                } else {
                    HomeActivity.this.loadAllFarmersFromCache();
                }
            }
        });

        // Initialize Navigation Drawer
        drawer = (DrawerLayout) findViewById(R.id.drawerLayout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        // The drawer's user details and item list live in the navigation view's first header view,
        // not in its menu.
        View headerView = navigationView.getHeaderView(0);

        TextView textViewUser = (TextView) headerView.findViewById(R.id.textView_user);
        TextView textViewEmail = (TextView) headerView.findViewById(R.id.textView_email);
        TextView textViewGroupManager = (TextView) headerView.findViewById(R.id.textView_group_manager);
        TextView textViewCompany = (TextView) headerView.findViewById(R.id.textView_company);

        ExpandableHeightListView listView_drawerItem = (ExpandableHeightListView) headerView.findViewById(R.id.listView_navigation_drawer);
        navigationDrawerListViewAdapter = new NavigationDrawerListViewAdapter(this, drawerItemList);
        listView_drawerItem.setExpanded(true);
        listView_drawerItem.setAdapter(navigationDrawerListViewAdapter);
        navigationDrawerListViewAdapter.notifyDataSetChanged();
        // Marks only the tapped item selected, removes any "HOME" page, then opens the page for
        // that position. Position 0 opens nothing, so after the removal the plain home screen
        // shows. The drawer is closed at the end for every position.
        listView_drawerItem.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            for (DrawerItem drawerItem : drawerItemList) {
                drawerItem.setSelected(false);
            }
            drawerItemList.get(position).setSelected(true);
            navigationDrawerListViewAdapter.notifyDataSetChanged();

            // Clear all fragments
            Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("HOME");
            // Removes whatever page was last opened under the "HOME" tag before a new one is
            // opened under the same tag.
            if (homeFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left)
                        .remove(homeFragment)
                        .commit();
            }

            switch (position) {
                case 1: {
                    trackAnalyticsEvent(getString(R.string.analytic_category_navigation), getString(R.string.analytic_action_change_language));
                    FragmentUtil.openNewFragment(HomeActivity.this, new LanguageFragment(), R.anim.enter, R.anim.exit, R.id.panel_home_extension, "HOME");
                    break;
                }
                case 2: {
                    FragmentUtil.openNewFragment(HomeActivity.this, new SettingsFragment(), R.anim.enter, R.anim.exit, R.id.panel_home_extension, "HOME");
                    break;
                }
                case 3: {
                    trackAnalyticsEvent(getString(R.string.analytic_category_navigation), getString(R.string.analytic_action_view_about_rspo));
                    FragmentUtil.openNewFragment(HomeActivity.this, new AboutRSPOFragment(), R.anim.enter, R.anim.exit, R.id.panel_home_extension, "HOME");
                    break;
                }
                case 4: {
                    trackAnalyticsEvent(getString(R.string.analytic_category_navigation), getString(R.string.analytic_action_logout));
                    logout();
                    break;
                }
            }

            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        // Header and welcome text come from the cached user. With no cached user the views keep
        // their layout text, and the group manager lines are filled only when a manager is set.
        User user = CacheManagerUtil.getInstance().getUserData(this);
        if (user != null) {
            textViewUser.setText(user.getFullName());
            textViewEmail.setText(user.getEmail());
            if (user.getGroupManager() != null) {
                textViewGroupManager.setText(user.getGroupManager().getName());
                textViewCompany.setText(user.getGroupManager().getCompany());
            }
        }

        TextView textViewWelcome = (TextView) findViewById(R.id.textView_welcome);
        if (user != null && user.getFirstName() != null) {
            textViewWelcome.setText(String.format(getString(R.string.home_welcome_title), user.getFirstName()));
        }

        Button buttonCreateNewFieldReport = (Button) findViewById(R.id.button_create_new_field_report);
        buttonCreateNewFieldReport.setOnClickListener((view) -> {
            // Both buttons share lastClickTime, so a tap on either one blocks both for 2000 ms; a
            // tap at 10000 ms ignores further taps until 12000 ms.
            if ((SystemClock.elapsedRealtime() - lastClickTime) < 2000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            trackAnalyticsEvent(getString(R.string.analytic_category_home), getString(R.string.analytic_action_tap_start_survey));
            // Passes null as the farmer, so the setup screen starts with no farmer chosen.
            startActivity(NewSurveySetupActivity.startActivity(this, null));
            overridePendingTransition(R.anim.enter, R.anim.exit);
        });

        Button buttonManageMap = (Button) findViewById(R.id.button_manage_map);
        buttonManageMap.setOnClickListener((view) -> {
            if ((SystemClock.elapsedRealtime() - lastClickTime) < 2000) {
                return;
            }
            trackAnalyticsEvent(getString(R.string.analytic_category_home), getString(R.string.analytic_action_tap_manage_map));
            lastClickTime = SystemClock.elapsedRealtime();
            startActivity(new Intent(HomeActivity.this, ManageMapActivity.class));
            overridePendingTransition(R.anim.enter, R.anim.exit);
        });

        recentFieldReportButtonPanel = (LinearLayout) findViewById(R.id.buttonPanel_recent_field_survey);
        // Recreated here, so each new HomeActivity resets the shared static preview and builds its
        // adapter on the fresh list.
        farmerList = new ArrayList<>();
        seeAllTextView = (TextView) findViewById(R.id.textView_see_all);
        fieldSurveyEmptyStateTextView = (TextView) findViewById(R.id.textView_empty_state_field_survey);
        farmerListView = (ExpandableHeightListView) findViewById(R.id.listView_farmer);
        farmerListViewAdapter = new FarmerListViewAdapter(this, farmerList);
        farmerListView.setExpanded(true);
        farmerListView.setAdapter(farmerListViewAdapter);
        farmerListViewAdapter.notifyDataSetChanged();
        farmerListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            trackAnalyticsEvent(getString(R.string.analytic_category_home), getString(R.string.analytic_action_tap_farmer_name));
            Intent intent = new Intent(HomeActivity.this, FieldSurveysActivity.class);
            intent.putExtra("farmer_id", farmerList.get(position).getId());
            // The preview holds the first cached farmers, so the position is the cached one
            intent.putExtra("farmer_position", position);
            startActivity(intent);
            overridePendingTransition(R.anim.enter, R.anim.exit);
        });
        // A long press asks for confirmation before deleting. A farmer with id 0 is deleted from
        // the cache only, and the preview is then reloaded from the cache. Any other id needs a
        // connection for deleteFarmerGetRequest; without one, a no-internet dialog is shown
        // instead. Returning true consumes the long press, so the normal item click does not also
        // fire.
        farmerListView.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            promptButtonsDialog(getString(R.string.dialog_title_delete_farmer), getString(R.string.dialog_desc_delete_farmer),
                    getString(R.string.yes), getString(R.string.no), (View confirmButton) -> {
                        dismissDialog();
                        // The position is read when the dialog is confirmed, so it indexes the
                        // list as it stands at that moment.
                        Farmer farmer = farmerList.get(position);
                        if (farmer.getId() == 0) {
                            deleteCachedFarmer(farmer);
                            loadAllFarmersFromCache();
                        } else {
                            if (AppUtil.isNetworkConnected(HomeActivity.this)) {
                                deleteFarmerGetRequest(farmerList.get(position), farmerList, farmerListViewAdapter, fieldSurveyEmptyStateTextView, seeAllTextView, false);
                            } else {
                                promptDialog(getString(R.string.dialog_title_no_internet), getString(R.string.dialog_desc_no_internet),
                                        null, null, (View cancelButton) -> {
                                            dismissDialog();
                                        }, null);
                            }
                        }
                    }, null);
            return true;
        });
    }

    /**
     * Hides the empty state and shows the list. The "see all" link and a clickable panel that
     * opens FarmerListFragment appear only when the given list has more than two farmers, because
     * the preview holds at most two. With three farmers the panel opens the full list; with two
     * its click listener is cleared.
     */
    private void showFarmerListLayout(List<Farmer> farmerList) {
        fieldSurveyEmptyStateTextView.setVisibility(View.GONE);
        if (farmerList.size() > 2) {
            seeAllTextView.setVisibility(View.VISIBLE);
            recentFieldReportButtonPanel.setOnClickListener((View view) -> {
                trackAnalyticsEvent(getString(R.string.analytic_category_home), getString(R.string.analytic_action_see_all_farmer));
                FragmentUtil.openNewFragment(this, new FarmerListFragment(), R.anim.enter, R.anim.exit, R.id.panel_home_extension, "HOME");
            });
        } else {
            seeAllTextView.setVisibility(View.GONE);
            recentFieldReportButtonPanel.setOnClickListener(null);
        }
        farmerListView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from another screen refreshes the preview.
        if (AppUtil.isNetworkConnected(this)) {
            allFarmersGetRequest(farmerList, farmerListViewAdapter, swipeRefreshLayout, dataLoadingPanel, fieldSurveyEmptyStateTextView,
                    farmerListView, seeAllTextView, recentFieldReportButtonPanel, false);
        } else {
            HomeActivity.this.loadAllFarmersFromCache();
        }
    }

    /**
     * Fetches the details asynchronously, with the callback running on an OkHttp background
     * thread, and saves the parsed AwsModel through CacheManagerUtil. A failed call, a non-success
     * code, an empty body or unparseable JSON is only logged, and nothing is saved.
     */
    private void getAwsDetails() {
        Request request = OkHttpListener.getAmazonDetails(HomeActivity.this);
        OkHttpListener.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("### Failure", "Amazon Details Retrieval Failed - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (!response.isSuccessful() || responseBody == null) {
                    Log.i("### Failure", "Amazon Details Retrieval Failed - " + response.code());
                    // The body is not read on this path, so closing the response is what releases
                    // the connection.
                    response.close();
                    return;
                }
                AwsModel awsModel;
                try {
                    // string() reads the whole body; a body of JSON null yields a null model,
                    // which the check below skips.
                    awsModel = new Gson().fromJson(responseBody.string(), AwsModel.class);
                } catch (JsonParseException e) {
                    Log.i("### Failure", "Amazon Details Retrieval Failed - " + e.getMessage());
                    return;
                }
                if (awsModel != null) {
                    CacheManagerUtil.saveAwsDetails(HomeActivity.this, awsModel);
                }
            }
        });
    }

    /**
     * Rebuilds the preview from the cached user's farmer list by copying at most its first two
     * farmers into farmerList. Five cached farmers give two rows with "see all"; one gives a
     * single row and no link; none, or no cached user, gives the empty state. It also hides the
     * loading panel and stops the refresh spinner, so it ends both the first load and an offline
     * pull refresh.
     */
    private void loadAllFarmersFromCache() {
        farmerList.clear();
        // Load all Farmers from session
        User cachedUser = CacheManagerUtil.getInstance().getUserData(this);
        List<Farmer> declaredFarmerList = cachedUser != null ? cachedUser.getFarmerList() : null;
        if (declaredFarmerList != null && declaredFarmerList.size() > 0) {
            for (int i = 0; i < (declaredFarmerList.size() > 2 ? 2 : declaredFarmerList.size()); i++) {
                farmerList.add(declaredFarmerList.get(i));
            }
            farmerListViewAdapter.notifyDataSetChanged();
            // The whole cached list decides "see all", as online
            showFarmerListLayout(declaredFarmerList);
        } else {
            showEmptyFarmerListLayout();
        }
        dataLoadingPanel.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in stages: first close an open drawer; otherwise remove the "HOME" page
        // and mark Home selected again; otherwise start the double-press exit.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Home extension stack
            Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("HOME");
            if (homeFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.left_to_right, R.anim.right_to_left)
                        .remove(homeFragment)
                        .commit();
                for (DrawerItem drawerItem : drawerItemList) {
                    drawerItem.setSelected(false);
                }
                drawerItemList.get(0).setSelected(true);
                navigationDrawerListViewAdapter.notifyDataSetChanged();
            } else {
                // Double tap back button to exit application
                showTapTwiceExitToast();
            }
        }
    }

    /**
     * A second press within TIME_INTERVAL of the toast exits: super.onBackPressed and
     * finishAffinity finish this activity and those below it with the same affinity. Presses at
     * 5000 ms and then 6500 ms exit, since 7000 > 6500. Presses at 5000 ms and then 7000 ms only
     * show the toast again.
     */
    private void showTapTwiceExitToast() {
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();
            finishAffinity();
        } else {
            // A failure while building or showing the custom toast is reported through
            // SentryUtils. The press time is still recorded, so the next press within two seconds
            // still exits.
            try {
                LayoutInflater inflater = getLayoutInflater();
                View customToastView = inflater.inflate(R.layout.custom_toast,
                        (ViewGroup) findViewById(R.id.custom_toast_container));
                TextView toastText = (TextView) customToastView.findViewById(R.id.text);
                toastText.setText(getString(R.string.exit_application));

                Toast toast = new Toast(getApplicationContext());
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(customToastView);
                toast.show();
            } catch (Exception e) {
                SentryUtils.capture(e);
            }
            // Keeps track on when back button last pressed
            mBackPressed = System.currentTimeMillis();
        }
    }
}
