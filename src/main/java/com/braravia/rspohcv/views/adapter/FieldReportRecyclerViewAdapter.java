/*
 * Binds each FieldSurvey in the list to a row that shows its title, its survey kind and a status
 * line. The status line joins a status label with the survey's UTC updated-at time, shown in the
 * device's zone. Rows whose status is "Last Edited" or "Uploaded" get a submit icon. After a
 * debounce, a network check and a completeness check, the icon puts the survey and farmer into
 * SingletonUtil and starts an upload or a farmer-existence request on the hosting activity.
 * Tapping any row logs an analytics event picked by a status code from 1 to 4, then opens the
 * detail screen for that survey kind. The handlers cast the context to BaseActivity and
 * BaseDisplayActivity, so it has to be an instance of those.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.AppUtil;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;
import com.braravia.rspohcv.views.activity.Survey73Activity;
import com.braravia.rspohcv.views.activity.SurveyDetailActivity;
import com.braravia.rspohcv.views.fragment.FieldReportDraftFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FieldReportRecyclerViewAdapter extends RecyclerView.Adapter<FieldReportRecyclerViewAdapter.ViewHolder> {
    /**
     * Shared by every row's submit icon, so one accepted click blocks submits on all rows for 2000
     * ms. For example, a click at elapsed time 10000 ms is accepted, a click at 11500 ms is
     * ignored because 1500 < 2000, and a click at 12000 ms is accepted.
     */
    private long lastClickTime = 0;
    private final Context context;
    private final List<FieldSurvey> fieldSurveyList;
    private final boolean isNew;
    /**
     * Passed unchanged to both detail-screen starters when a row is tapped.
     */
    private final boolean isDraft;
    /**
     * May be null. Submit then stops after its checks without storing or sending anything, and
     * detail screens receive null.
     */
    private final Farmer farmer;
    /**
     * Scratch value that each bind resets to 0 and sets to 1 (Last Edited), 2 (Rejected), 3
     * (Submitted) or 4 (Uploaded). It stays 0 when the report status is empty or matches none of
     * these, and tapping such a row then logs no event.
     */
    private int status;

    public FieldReportRecyclerViewAdapter(Context context, List<FieldSurvey> fieldSurveyList, boolean isNew, boolean isDraft, Farmer farmer) {
        this.context = context;
        this.fieldSurveyList = fieldSurveyList;
        this.isNew = isNew;
        this.isDraft = isDraft;
        this.farmer = farmer;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_field_report_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binds nothing when the list is null or empty.
        if (fieldSurveyList != null && fieldSurveyList.size() > 0) {
            final FieldSurvey fieldSurvey = fieldSurveyList.get(position);

            if (fieldSurvey != null) {
                holder.reportTitleTextView.setText(fieldSurvey.getTitle());
                // Any identifier other than SURVEY_IDENTIFIER_ID_52, including unknown ones, gets
                // the 7_3 label.
                holder.reportTypeTextView.setText(fieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52 ?
                        context.getString(R.string.survey_setup_option_5_2) : context.getString(R.string.survey_setup_option_7_3));

                String startDateDisplay = null;
                try {
                    // The stored value is read as "yyyy-MM-dd HH:mm:ss" in UTC and rewritten as
                    // "dd MMM, hh:mma" in the device zone. For example, a stored 23:30 read on a
                    // UTC+8 device shows as 07:30AM on the following day.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    if (!StringUtil.isNullOrEmpty(fieldSurvey.getUpdatedAt())) {
                        Date date = simpleDateFormat.parse(fieldSurvey.getUpdatedAt());
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);

                        SimpleDateFormat newSdf = new SimpleDateFormat("dd MMM, hh:mma", Locale.getDefault());
                        newSdf.setTimeZone(TimeZone.getDefault());
                        startDateDisplay = newSdf.format(date);
                    }
                } catch (ParseException pe) {
                    // On a parse failure, startDateDisplay stays null and is still passed to
                    // concatenateStrings below.
                    pe.printStackTrace();
                }

                // Holders are recycled, so the icon and both listeners are cleared first. Without
                // this, a row that once held a "Last Edited" survey would keep its submit and
                // delete actions after being rebound to a survey with another status.
                status = 0;
                holder.submitImageView.setVisibility(View.GONE);
                holder.submitImageView.setOnClickListener(null);
                holder.fieldReportDetailsPanel.setOnLongClickListener(null);
                if (!StringUtil.isNullOrEmpty(fieldSurvey.getReportStatus())) {
                    // Status names are matched ignoring case, so "last edited" and "LAST EDITED"
                    // both select status 1.
                    if (fieldSurvey.getReportStatus().equalsIgnoreCase("Last Edited")) {
                        status = 1;
                        holder.reportStatusTextView.setTextColor(ContextCompat.getColor(context, R.color.color_status_draft));
                        holder.reportStatusTextView.setText(StringUtil.concatenateStrings(context.getString(R.string.report_status_last_edited),
                                startDateDisplay));
                        holder.submitImageView.setVisibility(View.VISIBLE);
                        holder.submitImageView.setOnClickListener(v -> {
                            // Debounce: the click is ignored unless at least 2000 ms have passed
                            // since the last accepted click on any row. The timestamp is updated
                            // only after the analytics event is logged.
                            if ((SystemClock.elapsedRealtime() - lastClickTime) >= 2000L) {
                                ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_farmer_survey_list),
                                        context.getString(R.string.analytic_action_submit_survey));
                                lastClickTime = SystemClock.elapsedRealtime();

                                // Without a network, a dismiss-only dialog is shown and nothing is
                                // stored or sent.
                                if (!AppUtil.isNetworkConnected(context)) {
                                    ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_no_internet),
                                            context.getString(R.string.dialog_desc_no_internet),
                                            null, null, view -> ((BaseActivity) context).dismissDialog(), null);
                                    return;
                                }

                                // Looked up when the click happens, using the position captured at
                                // bind time.
                                FieldSurvey fieldSurveyUpload = fieldSurveyList.get(position);
                                // A survey whose isCanSubmit is false is never uploaded; the user
                                // sees the not-complete dialog instead.
                                if (!fieldSurveyUpload.isCanSubmit()) {
                                    ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_not_complete),
                                            context.getString(R.string.dialog_desc_not_complete),
                                            null, null, view -> ((BaseActivity) context).dismissDialog(), null);
                                    return;
                                }

                                if (farmer != null) {
                                    // Stores the survey, farmer, status code 1 and survey
                                    // identifier in the shared singleton before any request
                                    // starts. The Uploaded branch stores 4 here instead.
                                    SingletonUtil.getInstance().setFieldSurvey(fieldSurveyUpload);
                                    SingletonUtil.getInstance().setFarmer(farmer);
                                    SingletonUtil.getInstance().setStatus(1);
                                    SingletonUtil.getInstance().setSurveyIdentifierId(fieldSurveyUpload.getSurveyIdentifierId());

                                    // A farmer id of 0 sends the survey's question list and start
                                    // date to checkFarmerExistencePostRequest. Any other id
                                    // uploads images directly, using the method that matches the
                                    // survey identifier.
                                    if (farmer.getId() != 0) {
                                        if (fieldSurveyUpload.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52) {
                                            ((BaseDisplayActivity) context).uploadImages52ToAmazon(context,
                                                    fieldSurveyUpload.getSurveyInfo().getQuestionAndAnswerList(), fieldSurvey.getStartDate());
                                        } else {
                                            ((BaseDisplayActivity) context).uploadImages73ToAmazon(context,
                                                    fieldSurveyUpload.getSurveyInfo().getQuestionAndAnswerList(), fieldSurvey.getStartDate());
                                        }
                                    } else {
                                        ((BaseDisplayActivity) context).checkFarmerExistencePostRequest(context, farmer,
                                                fieldSurveyUpload.getSurveyInfo().getQuestionAndAnswerList(), fieldSurveyUpload.getStartDate());
                                    }
                                }
                            }
                        });
                        // Only "Last Edited" rows get a delete prompt on long press. "Yes" logs
                        // the delete event, closes the dialog and calls
                        // FieldReportDraftFragment.deleteDraft for this farmer and survey.
                        // Returning true marks the long press as handled, so the row's click
                        // action does not also fire.
                        holder.fieldReportDetailsPanel.setOnLongClickListener(v -> {
                            ((BaseActivity) context).promptButtonsDialog(context.getString(R.string.dialog_title_delete_survey),
                                    context.getString(R.string.dialog_desc_delete_survey),
                                    context.getString(R.string.yes), context.getString(R.string.no), view -> {
                                        ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_farmer_survey_list),
                                                context.getString(R.string.analytic_action_delete_draft));
                                        ((BaseActivity) context).dismissDialog();
                                        FieldReportDraftFragment.deleteDraft(farmer, fieldSurvey);
                                    }, view -> ((BaseActivity) context).dismissDialog());
                            return true;
                        });
                    } else if (fieldSurvey.getReportStatus().equalsIgnoreCase("Rejected")) {
                        // Rejected rows show their label in the rejected colour, with no submit
                        // icon and no long-press delete.
                        status = 2;
                        holder.reportStatusTextView.setTextColor(ContextCompat.getColor(context, R.color.color_status_rejected));
                        holder.reportStatusTextView.setText(StringUtil.concatenateStrings(context.getString(R.string.report_status_rejected),
                                startDateDisplay));
                        holder.submitImageView.setVisibility(View.GONE);
                    } else if (fieldSurvey.getReportStatus().equalsIgnoreCase("Submitted")) {
                        // Submitted rows show their label in the submitted colour, with no submit
                        // icon and no long-press delete.
                        status = 3;
                        holder.reportStatusTextView.setTextColor(ContextCompat.getColor(context, R.color.color_status_submitted));
                        holder.reportStatusTextView.setText(StringUtil.concatenateStrings(context.getString(R.string.report_status_submitted),
                                startDateDisplay));
                        holder.submitImageView.setVisibility(View.GONE);
                    } else if (fieldSurvey.getReportStatus().equalsIgnoreCase("Uploaded")) {
                        // Uploaded rows share the submitted colour but can be sent again.
                        status = 4;
                        holder.reportStatusTextView.setTextColor(ContextCompat.getColor(context, R.color.color_status_submitted));
                        holder.reportStatusTextView.setText(StringUtil.concatenateStrings(context.getString(R.string.report_status_uploaded),
                                startDateDisplay));
                        holder.submitImageView.setVisibility(View.VISIBLE);
                        // Same flow as the Last Edited submit (debounce, network check,
                        // completeness check, singleton, then upload or existence check), except
                        // that status 4 is stored and no long-press delete is attached.
                        holder.submitImageView.setOnClickListener(v -> {
                            if ((SystemClock.elapsedRealtime() - lastClickTime) >= 2000L) {
                                ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_farmer_survey_list),
                                        context.getString(R.string.analytic_action_submit_survey));
                                lastClickTime = SystemClock.elapsedRealtime();

                                if (!AppUtil.isNetworkConnected(context)) {
                                    ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_no_internet),
                                            context.getString(R.string.dialog_desc_no_internet),
                                            null, null, view -> ((BaseActivity) context).dismissDialog(), null);
                                    return;
                                }

                                FieldSurvey fieldSurveyUpload = fieldSurveyList.get(position);
                                if (!fieldSurveyUpload.isCanSubmit()) {
                                    ((BaseActivity) context).promptDialog(context.getString(R.string.dialog_title_not_complete),
                                            context.getString(R.string.dialog_desc_not_complete),
                                            null, null, view -> ((BaseActivity) context).dismissDialog(), null);
                                    return;
                                }

                                if (farmer != null) {
                                    SingletonUtil.getInstance().setFieldSurvey(fieldSurveyUpload);
                                    SingletonUtil.getInstance().setFarmer(farmer);
                                    SingletonUtil.getInstance().setStatus(4);
                                    SingletonUtil.getInstance().setSurveyIdentifierId(fieldSurveyUpload.getSurveyIdentifierId());

                                    if (farmer.getId() != 0) {
                                        if (fieldSurveyUpload.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52) {
                                            ((BaseDisplayActivity) context).uploadImages52ToAmazon(context,
                                                    fieldSurveyUpload.getSurveyInfo().getQuestionAndAnswerList(), fieldSurvey.getStartDate());
                                        } else {
                                            ((BaseDisplayActivity) context).uploadImages73ToAmazon(context,
                                                    fieldSurveyUpload.getSurveyInfo().getQuestionAndAnswerList(), fieldSurvey.getStartDate());
                                        }
                                    } else {
                                        ((BaseDisplayActivity) context).checkFarmerExistencePostRequest(context, farmer,
                                                fieldSurveyUpload.getSurveyInfo().getQuestionAndAnswerList(), fieldSurveyUpload.getStartDate());
                                    }
                                }
                            }
                        });
                    }
                }

                // Status of this item, kept apart from later bindings of other items
                final int itemStatus = status;
                // Replaced on every bind, so it always acts on the survey bound most recently.
                holder.fieldReportDetailsPanel.setOnClickListener(v -> {
                    if (itemStatus == 1) {
                        ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_farmer_survey_list),
                                context.getString(R.string.analytic_action_view_drafted_survey));
                    } else if (itemStatus == 2) {
                        ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_farmer_survey_list),
                                context.getString(R.string.analytic_action_view_rejected_survey));
                    } else if (itemStatus == 3) {
                        ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_farmer_survey_list),
                                context.getString(R.string.analytic_action_view_submitted_survey));
                    } else if (itemStatus == 4) {
                        ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_farmer_survey_list),
                                context.getString(R.string.analytic_action_view_history_survey));
                    }
                    // For 52 surveys, the question list falls back to an empty list when the
                    // survey info or its list is null, so the detail screen never receives null.
                    // For 73 surveys the survey itself is passed. For any other identifier, only
                    // the analytics event runs.
                    if (fieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_52) {
                        List questionAndAnswerList = new ArrayList<>();
                        if (fieldSurvey.getSurveyInfo() != null && fieldSurvey.getSurveyInfo().getQuestionAndAnswerList() != null) {
                            questionAndAnswerList = fieldSurvey.getSurveyInfo().getQuestionAndAnswerList();
                        }
                        context.startActivity(SurveyDetailActivity.startActivityWith52(context, farmer, itemStatus, questionAndAnswerList,
                                fieldSurvey, fieldSurvey.getStartDate(), isDraft));
                    } else if (fieldSurvey.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73) {
                        context.startActivity(Survey73Activity.startActivity(context, farmer, itemStatus,
                                fieldSurvey, fieldSurvey.getStartDate(), isDraft));
                    }
                });
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the survey's hashCode widened to long, so surveys with equal hash codes share
        // an id.
        return fieldSurveyList.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        // Row count equals list size, so onBindViewHolder only sees positions that exist in the
        // list.
        return fieldSurveyList.size();
    }

    /**
     * Looks up the five row views once per inflated row, and bindings reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView submitImageView;
        private final LinearLayout fieldReportDetailsPanel;
        private final TextView reportTitleTextView;
        private final TextView reportTypeTextView;
        private final TextView reportStatusTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            submitImageView = itemView.findViewById(R.id.imageView_submit);
            fieldReportDetailsPanel = itemView.findViewById(R.id.panel_field_report_details);
            reportTitleTextView = itemView.findViewById(R.id.textView_report_title);
            reportTypeTextView = itemView.findViewById(R.id.textView_report_type);
            reportStatusTextView = itemView.findViewById(R.id.textView_report_status);
        }
    }
}
