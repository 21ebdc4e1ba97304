/*
 * Lists a farmer's rejected field surveys, fetched from the server page by page, and leaves out
 * those that already have a local draft. Its state is held in static fields: the host activity,
 * views, farmer, cached drafts and paging flags. This lets the static refreshPage, also called
 * from FieldReportDraftFragment.deleteDraft, reload without an instance. onCreateView finds the
 * farmer and builds the list, adapter and scroll listener. onResume resets them and calls
 * refreshPage for page 1, and scrolling to the end requests the next page. Each response is
 * applied on the UI thread, where it updates the shared list on the application object, the paging
 * flags and whether the list or the empty panel shows.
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
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class FieldReportRejectedFragment extends BaseFragment {
    /**
     * Set in onAttach and used by every static method and network callback, for the UI thread, the
     * cache and the BaseActivity casts. The host activity must therefore be a BaseActivity.
     */
    private static FragmentActivity context;
    private View view;
    private static RecyclerView rejectedFieldReportRecyclerView;
    public static LinearLayout emptyRejectedReportPanel;
    private static LinearLayout dataLoadingPanel;
    private static SwipeRefreshLayout swipeRefreshLayout;

    private static Farmer farmer;

    /**
     * The farmer's drafts from the cache. isRejectedInDraft reads them to drop rejected surveys
     * already being edited, and both refreshPage and onCreateView reload them.
     */
    private static List<FieldSurvey> draftFieldSurveyList;

    /**
     * The one-based number of the last page requested. isLoading is true while a scroll-triggered
     * page is in flight. pageFailed makes the next scroll retry the same page. isLastPage stops
     * scroll requests once the server returns no next page URL.
     */
    private static int page = 1;
    private static boolean isLoading = false;
    private static boolean pageFailed = false;
    private static boolean isLastPage = false;

    /**
     * The list is cleared only when the page 1 response arrives, so the current items stay visible
     * while the refresh runs.
     */
    protected static void refreshPage() {
        page = 1;
        isLastPage = false;
        isLoading = false;
        pageFailed = false;

        draftFieldSurveyList = loadDraftFieldSurveyListFromCache(context, farmer);

        rejectedSurveyListGetRequest(farmer, page);
    }

    /**
     * Used for a missing farmer and for a network failure. It stops both progress indicators and
     * shows the empty panel in place of the list.
     */
    private static void handleOnFailure() {
        context.runOnUiThread(() -> {
            // Only a scroll-triggered load, which sets isLoading, is marked failed; a failed
            // refresh leaves pageFailed false because refreshPage cleared isLoading.
            if (isLoading) { isLoading = false; pageFailed = true; }

            // Hide Load Progress Indicator
            swipeRefreshLayout.setRefreshing(false);
            dataLoadingPanel.setVisibility(View.GONE);

            rejectedFieldReportRecyclerView.setVisibility(View.GONE);
            emptyRejectedReportPanel.setVisibility(View.VISIBLE);
        });
    }

    /**
     * The page parameter shadows the static field, and the callback compares the two to drop stale
     * responses. OkHttp runs the callbacks on a background thread, so all view work is posted with
     * runOnUiThread.
     */
    private static void rejectedSurveyListGetRequest(Farmer farmer, int page) {
        if (farmer == null) {
            handleOnFailure();
            SentryUtils.capture("Farmer is null in FieldReportRejectedFragment");
            return;
        }

        okhttp3.OkHttpClient client = OkHttpListener.getInstance();
        Request request = OkHttpListener.getRejectedSurveyList(
                context,
                farmer,
                page
        );

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleOnFailure();
                SentryUtils.capture(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any response carrying an Authorization header hands it to the activity as a new
                // token, before the status is checked.
                String refreshToken = response.headers().get("Authorization");
                if (refreshToken != null) {
                    ((BaseActivity) context).handleRefreshToken(refreshToken);
                }

                if (response.isSuccessful()) {
                    // The body is read and parsed on the background thread, and only the parsed
                    // page is passed to the UI thread.
                    FieldSurveyPage responseMessage = new Gson().fromJson(response.body().string(), FieldSurveyPage.class);

                    context.runOnUiThread(() -> {
                        if (context == null) {
                            return;
                        }

                        // A response for a page other than the current one is stale after a
                        // refresh, so it is dropped.
                        if (page != FieldReportRejectedFragment.page) {
                            return;
                        }

                        // A failed page clears isLoading too, and the next scroll requests it
                        // again.
                        isLoading = false;

                        if (responseMessage != null) {
                            // A null or empty next page URL marks this page as the last, so later
                            // scrolls request nothing.
                            isLastPage = StringUtil.isNullOrEmpty(responseMessage.getNextPageUrl());

                            // Page 1 replaces the list instead of adding to it. Example: after
                            // three pages are loaded, a refresh's page 1 clears all three pages'
                            // items before adding its own.
                            if (page == 1) {
                                RSPOApplication.getInstance().rejectedFieldSurveyList.clear();
                            }
                            if (responseMessage.getFieldSurveyList() != null && responseMessage.getFieldSurveyList().size() > 0) {
                                for (FieldSurvey fieldSurvey : responseMessage.getFieldSurveyList()) {
                                    // Each kept survey is labelled "Rejected". Example: a draft
                                    // with id 7 and no draft id keeps rejected survey 7 out of the
                                    // list.
                                    if (!isRejectedInDraft(fieldSurvey)) {
                                        fieldSurvey.setReportStatus("Rejected");
                                        RSPOApplication.getInstance().rejectedFieldSurveyList.add(fieldSurvey);
                                    }
                                }

                                // The adapter is notified only when the page had surveys, but the
                                // visibility below is updated either way.
                                RSPOApplication.getInstance().rejectedFieldReportRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        }

                        if (RSPOApplication.getInstance().rejectedFieldSurveyList.size() > 0) {
                            rejectedFieldReportRecyclerView.setVisibility(View.VISIBLE);
                            emptyRejectedReportPanel.setVisibility(View.GONE);
                        } else {
                            rejectedFieldReportRecyclerView.setVisibility(View.GONE);
                            emptyRejectedReportPanel.setVisibility(View.VISIBLE);
                        }

                        // Hide Load Progress Indicator
                        swipeRefreshLayout.setRefreshing(false);
                        dataLoadingPanel.setVisibility(View.GONE);
                    });
                    Log.i("### Success", "Rejected Survey List Success");
                } else if (response.code() == 500) {
                    response.close();
                    context.runOnUiThread(() -> {
                        if (context == null) {
                            return;
                        }

                        if (isLoading) { isLoading = false; pageFailed = true; }

                        swipeRefreshLayout.setRefreshing(false);
                        dataLoadingPanel.setVisibility(View.GONE);

                        rejectedFieldReportRecyclerView.setVisibility(View.GONE);
                        emptyRejectedReportPanel.setVisibility(View.VISIBLE);

                        ((BaseActivity) context).promptDialog(
                                context.getString(R.string.dialog_title_internal_server_error),
                                context.getString(R.string.dialog_desc_internal_server_error),
                                null,
                                null,
                                view -> {
                                    ((BaseActivity) context).dismissDialog();
                                },
                                null);
                    });
                } else {
                    // Other error statuses are parsed into a ResponseMessage on the background
                    // thread, before the UI work is posted.
                    ResponseMessage errorMessage = AppUtil.parseResponseMessage(response);
                    context.runOnUiThread(() -> {
                        if (context == null) {
                            return;
                        }

                        if (isLoading) { isLoading = false; pageFailed = true; }

                        swipeRefreshLayout.setRefreshing(false);
                        dataLoadingPanel.setVisibility(View.GONE);

                        rejectedFieldReportRecyclerView.setVisibility(View.GONE);
                        emptyRejectedReportPanel.setVisibility(View.VISIBLE);

                        // Let the activity handle the failed request
                        ((BaseActivity) context).handleFailedRequest(errorMessage);
                    });
                }
            }
        });
    }

    /**
     * Only drafts without a draft id are compared, by survey id; a draft with its own draft id
     * never hides a rejected survey. With no drafts loaded, this returns false.
     */
    private static boolean isRejectedInDraft(FieldSurvey rejectedSurvey) {
        if (draftFieldSurveyList != null && draftFieldSurveyList.size() > 0) {
            for (FieldSurvey draftSurvey : draftFieldSurveyList) {
                if (StringUtil.isNullOrEmpty(draftSurvey.getSurveyDraftId())) {
                    if (draftSurvey.getId() == rejectedSurvey.getId()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_field_report_rejected, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            int farmer_id = bundle.getInt("farmer_id", 0);
            String registerNo_id = bundle.getString("farmer_register_no", null);

            farmer = getFarmerFromCache(context, farmer_id, registerNo_id);
            if (farmer != null) {
                draftFieldSurveyList = loadDraftFieldSurveyListFromCache(context, farmer);
            }
        }

        // Initialize Components
        initializeComponents();

        // When Farmer is null, show the empty rejected field reports panel
        if (farmer == null) {
            // The loading panel is hidden here. onResume still calls refreshPage, where the null
            // farmer goes to handleOnFailure and is reported to Sentry.
            dataLoadingPanel.setVisibility(View.GONE);

            rejectedFieldReportRecyclerView.setVisibility(View.GONE);
            emptyRejectedReportPanel.setVisibility(View.VISIBLE);

            return view;
        }

        // onResume, which follows, fetches the first page
        return view;
    }

    private void initializeComponents() {
        dataLoadingPanel = view.findViewById(R.id.panel_data_loading);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh uses the same static refreshPage, so it resets paging and reloads page
        // 1.
        swipeRefreshLayout.setOnRefreshListener(FieldReportRejectedFragment::refreshPage);

        emptyRejectedReportPanel = view.findViewById(R.id.panel_empty_rejected);

        rejectedFieldReportRecyclerView = view.findViewById(R.id.recyclerView_field_report_rejected);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rejectedFieldReportRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter wraps this same list object, so surveys added in the response callback
        // appear after notifyDataSetChanged.
        RSPOApplication.getInstance().rejectedFieldSurveyList = new ArrayList<>();
        RSPOApplication.getInstance().rejectedFieldReportRecyclerViewAdapter = new FieldReportRecyclerViewAdapter(context, RSPOApplication.getInstance().rejectedFieldSurveyList, false, true, farmer);
        rejectedFieldReportRecyclerView.setAdapter(RSPOApplication.getInstance().rejectedFieldReportRecyclerViewAdapter);
        RSPOApplication.getInstance().rejectedFieldReportRecyclerViewAdapter.notifyDataSetChanged();

        rejectedFieldReportRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!isLastPage && !isLoading) {
                    // The next page is requested once the last item is visible. Nothing is
                    // requested while a pull-to-refresh runs.
                    if (linearLayoutManager.findLastVisibleItemPosition() >= (linearLayoutManager.getItemCount() - 1) && !swipeRefreshLayout.isRefreshing()) {
                        // The page is advanced, unless the last one failed, and isLoading set
                        // before the call, so further scroll events do nothing until a response
                        // arrives.
                        page += pageFailed ? 0 : 1;
                        // Example: page 2 fails, so pageFailed is true and page stays 2. The next
                        // scroll adds 0, requests page 2 again and clears the flag here, so a
                        // second failure flags it again.
                        pageFailed = false;
                        isLoading = true;

                        rejectedSurveyListGetRequest(farmer, page);
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before onCreateView needs it for the cache lookup.
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("####k", "onResume");

        // Starts over with a fresh, empty list and adapter, then fetches the first page with the
        // drafts reloaded, on the first resume and on every return.
        if (RSPOApplication.getInstance().rejectedFieldReportRecyclerViewAdapter != null) {
            RSPOApplication.getInstance().rejectedFieldSurveyList = new ArrayList<>();
            RSPOApplication.getInstance().rejectedFieldReportRecyclerViewAdapter = new FieldReportRecyclerViewAdapter(context, RSPOApplication.getInstance().rejectedFieldSurveyList, false, true, farmer);
            rejectedFieldReportRecyclerView.setAdapter(RSPOApplication.getInstance().rejectedFieldReportRecyclerViewAdapter);
            RSPOApplication.getInstance().rejectedFieldReportRecyclerViewAdapter.notifyDataSetChanged();

            // The list was just replaced and is empty, so this always shows the empty panel until
            // the refreshPage response arrives.
            if (RSPOApplication.getInstance().rejectedFieldSurveyList.size() > 0) {
                rejectedFieldReportRecyclerView.setVisibility(View.VISIBLE);
                emptyRejectedReportPanel.setVisibility(View.GONE);
            } else {
                rejectedFieldReportRecyclerView.setVisibility(View.GONE);
                emptyRejectedReportPanel.setVisibility(View.VISIBLE);
            }
            refreshPage();
        }
    }
}
