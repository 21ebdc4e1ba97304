/*
 * Shows a farmer's field survey history loaded from the local cache, with a button that opens new
 * survey setup. onCreateView finds the farmer from the arguments, builds the list in
 * initializeComponents, then fills it from the cache. The list and its adapter are stored on the
 * application object, where other code can reach them. onResume loads the cache again and binds a
 * new adapter, so the screen shows current data when it returns to view.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.views.activity.NewSurveySetupActivity;
import com.braravia.rspohcv.views.activity.RSPOApplication;
import com.braravia.rspohcv.views.adapter.FieldReportRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FieldReportUploadedFragment extends BaseFragment {

    private View view;

    private RecyclerView historyFieldReportRecyclerView;

    private Farmer farmer;

    private static FragmentActivity context;

    /**
     * Public and static, so it holds the panel of the instance that last built its views.
     */
    public static LinearLayout emptyHistoryReportPanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_field_report_uploaded, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            int id = bundle.getInt("farmer_id", 0);
            String registerNo = bundle.getString("farmer_register_no", null);
            farmer = getFarmerFromCache(context, id, registerNo);
        }

        initializeComponents();

        // With no farmer, the empty panel is shown and the cache is not read here.
        if(farmer == null) {
            emptyHistoryReportPanel.setVisibility(View.VISIBLE);
       }else {
            addHistoryFieldSurveyListFromCache(farmer);

        }

        return view;
    }

    private void initializeComponents() {

        emptyHistoryReportPanel = view.findViewById(R.id.panel_empty_history);

        Button createNewFieldReportButton = view.findViewById(R.id.button_create_new_field_report);
        // The lambda parameter hides the view field. The farmer, which may be null, is passed to
        // the setup screen, and the transition animation is set right after the start call.
        createNewFieldReportButton.setOnClickListener(view -> {

            startActivity(NewSurveySetupActivity.startActivity(context, farmer));
            context.overridePendingTransition(R.anim.enter, R.anim.exit);

        });

        // The list is replaced before the adapter is created, so the adapter is bound to this new
        // instance.
        RSPOApplication.getInstance().historyFieldSurveyList = new ArrayList<>();

        historyFieldReportRecyclerView = view.findViewById(R.id.recyclerView_field_report_history);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        historyFieldReportRecyclerView.setLayoutManager(linearLayoutManager);
        RSPOApplication.getInstance().historyFieldReportRecyclerViewAdapter = new FieldReportRecyclerViewAdapter(context, RSPOApplication.getInstance().historyFieldSurveyList, false, true, farmer);
        historyFieldReportRecyclerView.setAdapter(RSPOApplication.getInstance().historyFieldReportRecyclerViewAdapter);
        RSPOApplication.getInstance().historyFieldReportRecyclerViewAdapter.notifyDataSetChanged();

    }

    /**
     * Appends cached surveys to the shared list and updates the empty panel. When the cache
     * returns null, nothing changes, including the panel's visibility.
     */
    private void addHistoryFieldSurveyListFromCache(Farmer farmer) {

        List<FieldSurvey> historyFieldSurveyList = loadHistoryFieldSurveyListFromCache(context, farmer);

        if (historyFieldSurveyList != null) {

            RSPOApplication.getInstance().historyFieldSurveyList.addAll(historyFieldSurveyList);

            RSPOApplication.getInstance().historyFieldReportRecyclerViewAdapter.notifyDataSetChanged();

            emptyHistoryReportPanel.setVisibility(RSPOApplication.getInstance().historyFieldSurveyList.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is set in initializeComponents, which runs before the first onResume. The
        // cache is therefore read twice on first display, and this second read replaces the list.
        if (RSPOApplication.getInstance().historyFieldReportRecyclerViewAdapter != null) {

            RSPOApplication.getInstance().historyFieldSurveyList = new ArrayList<>();

            List<FieldSurvey> historyFieldSurveyList = loadHistoryFieldSurveyListFromCache(context, farmer);

            if (historyFieldSurveyList != null) {

                RSPOApplication.getInstance().historyFieldSurveyList.addAll(historyFieldSurveyList);

                // A new adapter is built because the old one still holds the previous list.
                // notifyDataSetChanged alone would not show the new list.
                RSPOApplication.getInstance().historyFieldReportRecyclerViewAdapter = new FieldReportRecyclerViewAdapter(context, RSPOApplication.getInstance().historyFieldSurveyList, false, true, farmer);
                historyFieldReportRecyclerView.setAdapter(RSPOApplication.getInstance().historyFieldReportRecyclerViewAdapter);

                RSPOApplication.getInstance().historyFieldReportRecyclerViewAdapter.notifyDataSetChanged();

                emptyHistoryReportPanel.setVisibility(RSPOApplication.getInstance().historyFieldSurveyList.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

}
