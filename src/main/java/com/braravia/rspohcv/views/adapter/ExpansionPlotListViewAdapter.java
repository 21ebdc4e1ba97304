/*
 * Builds one row per expansion plot, showing the plot name, an optional rejected-reason line and a
 * nested list of that plot's steps drawn by ExpansionPlotStepListViewAdapter. Rejected reasons
 * come from the expansion slot list of the application-wide current field survey. That list is
 * read once in the constructor and matched to plots by index. The isNew and isDraft flags are
 * passed unchanged to every nested step adapter. Each getView call inflates a new row instead of
 * reusing convertView.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.viewmodels.model.ExpansionPlot;
import com.braravia.rspohcv.viewmodels.model.ExpansionSlot;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.views.activity.RSPOApplication;

import java.util.List;

public class ExpansionPlotListViewAdapter extends BaseAdapter {
    private final Context context;
    private final List<ExpansionPlot> expansionPlot;
    private final List<Question> fullQuestionList;
    private final boolean isNew;
    private final boolean isDraft;

    /**
     * Stays null when any link in the current survey chain is null, which makes getView hide every
     * rejected reason; the reference is taken once, so a survey later replaced in RSPOApplication
     * is not seen here.
     */
    private List<ExpansionSlot> expansionSlotList;

    public ExpansionPlotListViewAdapter(Context context, List<ExpansionPlot> expansionPlot, List<Question> fullQuestionList, boolean isNew, boolean isDraft) {
        this.context = context;
        this.expansionPlot = expansionPlot;
        this.fullQuestionList = fullQuestionList;
        this.isNew = isNew;
        this.isDraft = isDraft;

        // Every link from the survey down to its slot list is checked in turn because any of them
        // may be null.
        if (RSPOApplication.getInstance().currentFieldSurvey != null
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo() != null
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getSurvey() != null
                && RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getSurvey().getExpansionSlotList() != null) {
            expansionSlotList = RSPOApplication.getInstance().currentFieldSurvey.getSurveyInfo().getSurvey().getExpansionSlotList();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is filled but never attached with setTag, and convertView is overwritten by a
        // fresh inflate below, so no row view is recycled.
        final ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.content_expansion_plot, null);

        viewHolder.expansionRejectedReasonTextView = convertView.findViewById(R.id.textView_rejected_reason);

        // The reason shows only for new or draft surveys and only when a slot exists at the same
        // index as the plot; with 3 plots and 2 slots, the plot at position 2 fails the size check
        // and its reason stays hidden.
        if ((isNew || isDraft)
                && expansionSlotList != null
                && expansionSlotList.size() > position
                && expansionSlotList.get(position) != null
                && !StringUtil.isNullOrEmpty(expansionSlotList.get(position).getRejectedReason())) {
            viewHolder.expansionRejectedReasonTextView.setText(expansionSlotList.get(position).getRejectedReason());
            viewHolder.expansionRejectedReasonTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.expansionRejectedReasonTextView.setVisibility(View.GONE);
        }

        viewHolder.expansionPlotTitleTextView = convertView.findViewById(R.id.textView_expansion_plot_title);
        viewHolder.expansionPlotTitleTextView.setText(expansionPlot.get(position).getExpansionPlotName());

        viewHolder.expansionPlotStepListView = convertView.findViewById(R.id.listView_expansion_plot_step);
        // The nested adapter is given this plot's position so a tapped step knows its parent plot;
        // the whole question list goes in unfiltered and is split by step only when a step is
        // tapped.
        viewHolder.expansionPlotStepListViewAdapter = new ExpansionPlotStepListViewAdapter(context,
                position,
                expansionPlot.get(position).getExpansionPlotStepList(),
                fullQuestionList,
                isNew,
                isDraft);
        viewHolder.expansionPlotStepListView.setExpanded(true);
        viewHolder.expansionPlotStepListView.setAdapter(viewHolder.expansionPlotStepListViewAdapter);
        viewHolder.expansionPlotStepListViewAdapter.notifyDataSetChanged();

        return convertView;
    }

    @Override
    public int getCount() {
        return expansionPlot.size();
    }

    @Override
    public Object getItem(int position) {
        return expansionPlot.get(position);
    }

    @Override
    public long getItemId(int position) {
        // List.indexOf returns the first equal element, so if two plots compare equal, the later
        // one gets the earlier one's id.
        return expansionPlot.indexOf(getItem(position));
    }

    private class ViewHolder {
        private TextView expansionPlotTitleTextView;
        private ExpandableHeightListView expansionPlotStepListView;
        private ExpansionPlotStepListViewAdapter expansionPlotStepListViewAdapter;

        private TextView expansionRejectedReasonTextView;
    }
}
