/*
 * Shows a farmer's draft field surveys in a vertical list, and keeps that list, the farmer record
 * and the cached user data in step when a draft is deleted. onAttach stores the host activity in a
 * static field, which deleteDraft and the cache loaders read. onCreateView finds the farmer in the
 * cache from the id and register number in its arguments, builds the list and adapter held on the
 * application object, and fills them from the cache. onResume rebuilds both from the cache each
 * time. deleteDraft removes one draft from that shared list, writes the farmer back into the
 * cached user and, for a rejected survey's draft, reloads the rejected list.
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
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.User;
import com.braravia.rspohcv.views.activity.NewSurveySetupActivity;
import com.braravia.rspohcv.views.activity.RSPOApplication;
import com.braravia.rspohcv.views.adapter.FieldReportRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class FieldReportDraftFragment extends BaseFragment {

    /**
     * Static so the static deleteDraft can reach the cache; it is set in onAttach, so deleteDraft
     * relies on an instance having been attached.
     */
    private static FragmentActivity context;
    /**
     * Public and static so deleteDraft, which has no instance, can switch the empty-state panel;
     * it is assigned in initializeComponents.
     */
    public static LinearLayout emptyDraftReportPanel;
    private RecyclerView draftFieldReportRecyclerView;
    private Farmer farmer;
    private View view;

    /**
     * A draft with a draft id is matched by that id, ignoring case; a draft without one is matched
     * by its survey id. Only the first match is removed. Example: a draft id of "abc" removes an
     * entry with "ABC" and lowers the farmer's draft count by one. No draft id and id 42 removes
     * the entry with id 42 and sets deleteFlag instead.
     */
    public static void deleteDraft(Farmer farmer, FieldSurvey lastDraftSurvey) {

        // Only drafts of rejected surveys (no draft id) affect the rejected list
        boolean deleteFlag = false;
        List<FieldSurvey> fieldSurveyCacheList = RSPOApplication.getInstance().draftFieldSurveyList;
        for (int i = 0; i < fieldSurveyCacheList.size(); i++) {

            FieldSurvey fieldSurveyCache = fieldSurveyCacheList.get(i);
            if (StringUtil.isNullOrEmpty(lastDraftSurvey.getSurveyDraftId())) {
                // An id of 0 never matches, so a draft with neither a draft id nor a survey id
                // removes nothing.
                if (lastDraftSurvey.getId() != 0 && fieldSurveyCache.getId() == lastDraftSurvey.getId()) {
                    deleteFlag = true;
                    // The loop breaks right after the removal, so the element that shifts into
                    // index i is never visited.
                    fieldSurveyCacheList.remove(i);

                    RSPOApplication.getInstance().draftFieldSurveyList = fieldSurveyCacheList;
                    RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter.notifyDataSetChanged();

                    emptyDraftReportPanel.setVisibility(RSPOApplication.getInstance().draftFieldSurveyList.size() > 0 ? View.GONE : View.VISIBLE);

                    farmer.setFieldSurveyList(fieldSurveyCacheList);
                    break;
                }
            } else {
                if (lastDraftSurvey.getSurveyDraftId().equalsIgnoreCase(fieldSurveyCache.getSurveyDraftId())) {
                    fieldSurveyCacheList.remove(i);

                    RSPOApplication.getInstance().draftFieldSurveyList = fieldSurveyCacheList;
                    RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter.notifyDataSetChanged();

                    emptyDraftReportPanel.setVisibility(RSPOApplication.getInstance().draftFieldSurveyList.size() > 0 ? View.GONE : View.VISIBLE);

                    // Only this branch lowers the draft count; a match by survey id leaves the
                    // count as it is.
                    farmer.setAmountOfDraftSurvey(farmer.getAmountOfDraftSurvey() - 1);
                    farmer.setFieldSurveyList(fieldSurveyCacheList);
                    break;
                }
            }
        }

        // Runs even when nothing was removed, so the cached entry for this farmer is overwritten
        // with the passed farmer either way.
        CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
        User userCache = cacheManagerUtil.getUserData(context);
        List<Farmer> farmersCache = userCache.getFarmerList();
        if (farmersCache != null && farmersCache.size() > 0) {
            for (int i = 0; i < farmersCache.size(); i++) {
                // Farmers are matched by register number, ignoring case, and only the first match
                // is replaced; with no match the cached list is saved unchanged.
                if (farmersCache.get(i).getRegisterNo().equalsIgnoreCase(farmer.getRegisterNo())) {
                    farmersCache.set(i, farmer);
                    break;
                }
            }
        }

        userCache.setFarmerList(farmersCache);
        cacheManagerUtil.saveUserData(context, userCache);

        // refreshPage reloads the drafts before it fetches, so a rejected survey that was hidden
        // because it had a draft is listed again.
        if (deleteFlag) {
            FieldReportRejectedFragment.refreshPage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_field_report_draft, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            int farmer_id = bundle.getInt("farmer_id", 0);
            String registerNo_id = bundle.getString("farmer_register_no", null);

            // When no farmer is found, initializeComponents is skipped, so this view gets no list,
            // adapter or click listener.
            this.farmer = getFarmerFromCache(context, farmer_id, registerNo_id);
            if (this.farmer == null) {
                return view;
            }

            initializeComponents();

            addDraftFieldSurveyListFromCache(this.farmer);
        }
        return view;
    }

    private void initializeComponents() {
        emptyDraftReportPanel = (LinearLayout) view.findViewById(R.id.panel_empty_draft);

        Button createNewRequestButton = view.findViewById(R.id.button_create_new_field_report);
        createNewRequestButton.setOnClickListener(view -> {
            startActivity(NewSurveySetupActivity.startActivity(context, farmer));
            context.overridePendingTransition(R.anim.enter, R.anim.exit);
        });

        // The adapter below is built on this same list object, so the later addAll shows up once
        // notifyDataSetChanged runs.
        RSPOApplication.getInstance().draftFieldSurveyList = new ArrayList<>();
        this.draftFieldReportRecyclerView = view.findViewById(R.id.recyclerView_field_report_draft);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        this.draftFieldReportRecyclerView.setLayoutManager(linearLayoutManager);
        RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter = new FieldReportRecyclerViewAdapter(context, RSPOApplication.getInstance().draftFieldSurveyList, false, true, this.farmer);
        this.draftFieldReportRecyclerView.setAdapter(RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter);
        RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter.notifyDataSetChanged();
    }

    private void addDraftFieldSurveyListFromCache(Farmer farmer) {
        List<FieldSurvey> draftFieldSurveyList = loadDraftFieldSurveyListFromCache(context, farmer);
        if (draftFieldSurveyList != null) {
            RSPOApplication.getInstance().draftFieldSurveyList.addAll(draftFieldSurveyList);
            RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter.notifyDataSetChanged();
            // The empty panel is shown only when the shared list has no drafts.
            emptyDraftReportPanel.setVisibility(RSPOApplication.getInstance().draftFieldSurveyList.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before onCreateView runs, which passes it to getFarmerFromCache.
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while the application object holds no draft adapter.
        if (RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter != null) {
            RSPOApplication.getInstance().draftFieldSurveyList = new ArrayList<>();

            // When the loader returns null, the new empty list stays on the application object,
            // but no new adapter is attached.
            List<FieldSurvey> draftFieldSurveyList = loadDraftFieldSurveyListFromCache(context, farmer);
            if (draftFieldSurveyList != null) {
                RSPOApplication.getInstance().draftFieldSurveyList.addAll(draftFieldSurveyList);
                // A new adapter is needed because the previous one still wraps the list that was
                // just replaced.
                RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter = new FieldReportRecyclerViewAdapter(context, RSPOApplication.getInstance().draftFieldSurveyList, false, true, farmer);
                draftFieldReportRecyclerView.setAdapter(RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter);
                RSPOApplication.getInstance().draftFieldReportRecyclerViewAdapter.notifyDataSetChanged();
                emptyDraftReportPanel.setVisibility(RSPOApplication.getInstance().draftFieldSurveyList.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }
}
