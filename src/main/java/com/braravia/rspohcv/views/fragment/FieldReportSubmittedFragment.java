/*
 * Shows a farmer's submitted field surveys, fetched page by page from the server, with
 * pull-to-refresh and loading more on scroll. onCreateView finds the farmer from the fragment
 * arguments, wires the views in initializeComponents, then requests page 1. The refresh and scroll
 * listeners call submittedSurveyListGetRequest again with the page they want. OkHttp delivers each
 * response on a background thread, and the result is applied on the UI thread: items go into the
 * application-wide submittedFieldSurveyList that the adapter is bound to, and either the list or
 * the empty panel is shown. Views, the activity and the paging flags are static, so the static
 * request method and its callbacks use whichever instance set them last. onAttach must run before
 * onCreateView, because both that method and the callbacks use the stored activity.
 */
package com.braravia.rspohcv.views.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.SentryUtils;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.FieldSurveyPage;
import com.braravia.rspohcv.viewmodels.model.ResponseMessage;
import com.braravia.rspohcv.viewmodels.service.OkHttpListener;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.RSPOApplication;
import com.braravia.rspohcv.views.adapter.FieldReportRecyclerViewAdapter;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class FieldReportSubmittedFragment extends BaseFragment {

    private View view;

    /**
     * Number of the page last asked for. It starts at 1 and goes back to 1 on refresh. The
     * response callback uses its own page parameter, not this field.
     */
    private int page = 1;

    private Farmer farmer;

    private static RecyclerView submittedFieldReportRecyclerView;
    private static SwipeRefreshLayout swipeRefreshLayout;

    private static FieldReportRecyclerViewAdapter fieldReportRecyclerViewAdapter;

    private static FragmentActivity context;

    private static LinearLayout dataLoadingPanel;
    private static LinearLayout emptySubmittedReportPanel;

    /**
     * Set from the response: true when the next-page URL is null or empty. It stops the scroll
     * listener from asking for more.
     */
    private static boolean isLastPage = false;
    /**
     * True only while a scroll-triggered load is running. The first request and the refresh
     * request never set it.
     */
    private static boolean isLoading = false;
    /**
     * Marks a failed scroll-triggered load, so the next scroll asks for the same page again
     * instead of the following one.
     */
    private static boolean pageFailed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_field_report_submitted, container, false);

        // The farmer is looked up by id (default 0) and register number (default null). Without
        // arguments, farmer stays null and the empty branch below runs.
        Bundle bundle = getArguments();
        if (bundle != null) {
            int id = bundle.getInt("farmer_id", 0);
            String registerNo = bundle.getString("farmer_register_no", null);
            farmer = getFarmerFromCache(context, id, registerNo);
        }

        initializeComponents();

        // With no farmer, no request is made: the loading panel is hidden and the empty panel is
        // shown directly.
        if(farmer == null) {
            dataLoadingPanel.setVisibility(View.GONE);
            submittedFieldReportRecyclerView.setVisibility(View.GONE);
            emptySubmittedReportPanel.setVisibility(View.VISIBLE);
        }else {
            submittedSurveyListGetRequest(farmer, page);
        }

        return view;
    }

    private void initializeComponents() {

        dataLoadingPanel = view.findViewById(R.id.panel_data_loading);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Refresh resets every paging flag, so the page-1 response clears the shared list before
        // adding items and scrolling can page again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            page = 1;
            isLastPage = false;
            isLoading = false;
            pageFailed = false;
            submittedSurveyListGetRequest(farmer, page);
        });

        // A fresh list is made each time the views are built. The adapter below gets this same
        // list instance, so items added in the response callback appear after
        // notifyDataSetChanged.
        RSPOApplication.getInstance().submittedFieldSurveyList = new ArrayList<>();

        emptySubmittedReportPanel = view.findViewById(R.id.panel_empty_submitted);
        submittedFieldReportRecyclerView = view.findViewById(R.id.recyclerView_field_report_submitted);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        submittedFieldReportRecyclerView.setLayoutManager(linearLayoutManager);
        fieldReportRecyclerViewAdapter = new FieldReportRecyclerViewAdapter(context, RSPOApplication.getInstance().submittedFieldSurveyList, false, false, farmer);
        submittedFieldReportRecyclerView.setAdapter(fieldReportRecyclerViewAdapter);
        fieldReportRecyclerViewAdapter.notifyDataSetChanged();

        submittedFieldReportRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Request the next page once the end of the list is reached and nothing else is loading
                if (!isLastPage && !isLoading && (linearLayoutManager.findLastVisibleItemPosition() >= linearLayoutManager.getItemCount() - 1 ) && !swipeRefreshLayout.isRefreshing()) {
                    // Pages after 1 append to the existing items. A page that failed is requested again.
                    page += pageFailed ? 0 : 1;
                    // Cleared after the page is chosen, so a failed page is retried once. For
                    // example, if page 2 fails, pageFailed becomes true and page stays 2; the next
                    // scroll asks for 2 again, then later scrolls go to 3.
                    pageFailed = false;
                    isLoading = true;
                    submittedSurveyListGetRequest(farmer, page);
                }

            }

        });

    }

    /**
     * Builds the request from the activity, farmer and page, then enqueues it asynchronously. If
     * the farmer is null, it only resets the UI through handleOnFailure and reports to Sentry. It
     * is public static and depends on the static views and activity having been set by an
     * attached, created instance.
     */
    public static void submittedSurveyListGetRequest(Farmer farmer, int page) {

        if(farmer == null) {
            handleOnFailure();
            SentryUtils.capture("Farmer is null in FieldReportSubmittedFragment");
            return;
        }

        Request request = OkHttpListener.getSubmittedSurveyList(context, farmer, page);

        OkHttpListener.getInstance().newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                handleOnFailure();

                SentryUtils.capture(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A token in the Authorization header is passed on before the status check, so it
                // is handled for any status code. The activity must be a BaseActivity for this
                // cast.
                String authStr = response.headers().get("Authorization");

                if (authStr != null) {
                    ((BaseActivity) context).handleRefreshToken(authStr);
                }

                if (response.isSuccessful()) {

                    // The body is read and parsed with Gson on the OkHttp thread. Only the view
                    // updates run on the UI thread.
                    String responseData = response.body().string();
                    Gson gson = new Gson();
                    final FieldSurveyPage fieldSurveyPage = gson.fromJson(responseData, FieldSurveyPage.class);

                    context.runOnUiThread(() -> {

                        if (context == null) return;

                        isLoading = false;

                        if (fieldSurveyPage != null) {

                            isLastPage = StringUtil.isNullOrEmpty(fieldSurveyPage.getNextPageUrl());

                            // Items are applied only when the page has some. Page 1 clears the
                            // shared list first, so a refresh replaces the contents instead of
                            // appending to them.
                            if (fieldSurveyPage.getFieldSurveyList() != null && fieldSurveyPage.getFieldSurveyList().size() > 0) {

                                if (page == 1) {
                                    RSPOApplication.getInstance().submittedFieldSurveyList.clear();
                                }

                                for (FieldSurvey fieldSurvey : fieldSurveyPage.getFieldSurveyList()) {

                                    // Every item from this endpoint is tagged "Submitted" before
                                    // it is added to the shared list.
                                    fieldSurvey.setReportStatus("Submitted");

                                    RSPOApplication.getInstance().submittedFieldSurveyList.add(fieldSurvey);
                                }

                                fieldReportRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        }

                        // Visibility depends on the whole shared list, not on this page. An empty
                        // later page therefore leaves the earlier items showing.
                        if (RSPOApplication.getInstance().submittedFieldSurveyList.size() > 0) {
                            submittedFieldReportRecyclerView.setVisibility(View.VISIBLE);
                            emptySubmittedReportPanel.setVisibility(View.GONE);
                        } else {
                            submittedFieldReportRecyclerView.setVisibility(View.GONE);
                            emptySubmittedReportPanel.setVisibility(View.VISIBLE);
                        }

                        // The refresh spinner and loading panel are hidden in every response
                        // branch and in handleOnFailure.
                        swipeRefreshLayout.setRefreshing(false);
                        dataLoadingPanel.setVisibility(View.GONE);

                    });

                    Log.i("### Success", "Submitted Survey List Success");
                } else if(response.code() == 500) {

                    // The body is not read in this branch, so the response is closed here. The
                    // list is hidden and a server-error dialog is shown, even if earlier pages had
                    // loaded.
                    response.close();

                    context.runOnUiThread(() -> {

                        if (context == null) return;

                        // Only a scroll-triggered load (isLoading true) is marked for retry. A
                        // failed first load or refresh leaves pageFailed unchanged.
                        if (isLoading) { isLoading = false; pageFailed = true; }

                        swipeRefreshLayout.setRefreshing(false);
                        dataLoadingPanel.setVisibility(View.GONE);
                        submittedFieldReportRecyclerView.setVisibility(View.GONE);
                        emptySubmittedReportPanel.setVisibility(View.VISIBLE);

                        ((BaseActivity) context).promptDialog(
                                context.getString(R.string.dialog_title_internal_server_error),
                                context.getString(R.string.dialog_desc_internal_server_error),
                                null,
                                null,
                                view1 -> ((BaseActivity) context).dismissDialog(),
                                null);
                    });

                } else {

                    // Other non-success codes are parsed into a ResponseMessage on the background
                    // thread, and the activity then handles it on the UI thread.
                    ResponseMessage message = AppUtil.parseResponseMessage(response);

                    context.runOnUiThread(() -> {

                        if (context == null) return;

                        if (isLoading) { isLoading = false; pageFailed = true; }

                        swipeRefreshLayout.setRefreshing(false);
                        dataLoadingPanel.setVisibility(View.GONE);
                        submittedFieldReportRecyclerView.setVisibility(View.GONE);
                        emptySubmittedReportPanel.setVisibility(View.VISIBLE);

                        ((BaseActivity) context).handleFailedRequest(message);
                    });
                }

            }

        });

    }

    /**
     * Used both for network failures and for a null farmer. It does the same UI reset as the error
     * branches but shows no dialog.
     */
    private static void handleOnFailure() {

        context.runOnUiThread(() -> {

            if (isLoading) { isLoading = false; pageFailed = true; }

            swipeRefreshLayout.setRefreshing(false);
            dataLoadingPanel.setVisibility(View.GONE);
            submittedFieldReportRecyclerView.setVisibility(View.GONE);
            emptySubmittedReportPanel.setVisibility(View.VISIBLE);

        });
    }

    @Override
    public void onAttach(Activity activity) {
        // The static activity is stored before super.onAttach. onCreateView, the listeners and the
        // request callbacks all read it.
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

}
