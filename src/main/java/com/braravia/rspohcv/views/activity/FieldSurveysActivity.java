/*
 * Shows one farmer's field reports in four pager tabs: draft, rejected, submitted and history.
 * onCreate resolves the farmer from intent extras against the cached user data, first by id and
 * then by list position. The resolved name titles the toolbar, and the farmer, which may still be
 * null, goes to the pager adapter. Components are set up before tabs because tab views can only be
 * replaced once the pager has created the tabs.
 */
package com.braravia.rspohcv.views.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.SentryUtils;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.views.adapter.FieldReportViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class FieldSurveysActivity extends BaseDisplayActivity {

    private Farmer farmer;
    private String farmerName;
    private TabLayout fieldReportTabLayout;
    /**
     * Page titles handed to the adapter; the array length also sets the pager's offscreen limit.
     */
    private final CharSequence[] tabFragmentArray = new CharSequence[]{"DRAFT", "REJECTED", "SUBMITTED", "HISTORY"};
    public static final String TAG = "FieldSurveysActivity";
    /**
     * Static, so it is shared by every instance; it is true only between onStart and onStop.
     */
    public static boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_field_surveys);

        // Look up the farmer given in the intent among the cached farmers
        List<Farmer> farmerList =
                CacheManagerUtil.getInstance().getUserData(this).getFarmerList();

        // Kept as the title when there are no extras, no id match and no usable position.
        farmerName = "Unknown Farmer";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("farmer_id")) {
            int farmerId = bundle.getInt("farmer_id");
            // Id 0 is shared by every farmer created offline, so only the position tells them apart
            if (farmerList != null && farmerId != 0) {
                for (Farmer farmer : farmerList)
                    if (farmer != null && farmer.getId() == farmerId) {
                        this.farmer = farmer;
                        farmerName = farmer.getFullName();
                        break;
                    }

            }
            // Also reached when the id is 0, because the id search is skipped. For example, id 0
            // with position 2 in a list of five picks the third cached farmer.
            if (this.farmer == null) {
                SentryUtils.addBreadcrumb("No Farmer object with ID " + farmerId + " was found.");
                if(bundle.containsKey("farmer_position")) {
                    int position = bundle.getInt("farmer_position");
                    // A position equal to or above the size, such as 5 in a list of five, leaves
                    // the farmer null and keeps the default name.
                    if (farmerList != null && position < farmerList.size()) {
                        this.farmer = farmerList.get(position);
                        if (this.farmer != null)
                            farmerName = this.farmer.getFullName();
                    }
                }

            }
        }

        // Configure the toolbar
        setupToolbar(farmerName,  R.mipmap.img_icon_leftchev, 0, view -> {
            // Skips the back press while already finishing; any exception from it is reported to
            // Sentry instead of crashing.
            if (!FieldSurveysActivity.this.isFinishing()) {
                try {

                    onBackPressed();
                } catch (Exception e) {
                    SentryUtils.capture(e);
                }
            }

        }, null);

        // Order matters: setupTabs reads tabs that exist only after initializeComponents links the
        // tab layout to the adapter-backed pager.
        initializeComponents();
        setupTabs();
    }

    private void initializeComponents() {

        this.fieldReportTabLayout = findViewById(R.id.tabLayout_field_report);
        ViewPager vpFieldReport = findViewById(R.id.viewPager_field_report);

        fieldReportTabLayout.setupWithViewPager(vpFieldReport);
        // A limit of 4 keeps every page's fragment alive, so switching tabs does not rebuild them.
        vpFieldReport.setOffscreenPageLimit(tabFragmentArray.length);
        FieldReportViewPagerAdapter adapter = new FieldReportViewPagerAdapter(getSupportFragmentManager(), tabFragmentArray, farmer);
        vpFieldReport.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces each tab's view with an inflated TextView titled from string resources; getTabAt
     * assumes the adapter created at least four tabs.
     */
    private void setupTabs() {
        // Draft
        TextView tabTextView0 = (TextView) LayoutInflater.from(this).inflate(R.layout.content_tab, null);
        tabTextView0.setText(getString(R.string.report_status_draft));
        fieldReportTabLayout.getTabAt(0).setCustomView(tabTextView0);
        // Rejected
        TextView tabTextView1 = (TextView) LayoutInflater.from(this).inflate(R.layout.content_tab, null);
        tabTextView1.setText(getString(R.string.report_status_rejected));
        fieldReportTabLayout.getTabAt(1).setCustomView(tabTextView1);
        // Submitted
        TextView tabTextView2 = (TextView) LayoutInflater.from(this).inflate(R.layout.content_tab, null);
        tabTextView2.setText(getString(R.string.report_status_submitted));
        fieldReportTabLayout.getTabAt(2).setCustomView(tabTextView2);
        // History
        TextView tabTextView3 = (TextView) LayoutInflater.from(this).inflate(R.layout.content_tab, null);
        tabTextView3.setText(getString(R.string.report_status_history));
        fieldReportTabLayout.getTabAt(3).setCustomView(tabTextView3);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }
}
