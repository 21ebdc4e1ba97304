/*
 * Lists the steps of a new expansion plot survey with their completion status. Titles come from
 * the row position, as general, hcv13, hcv4 and hcv56 for positions 0 to 3. Tapping a row logs an
 * analytics event and opens SurveyDetailActivity with that step's position and question list. The
 * result comes back to the hosting activity under Survey73Activity.REQUEST_SURVEY_DETAIL. The
 * click handler casts the context, so it must be a BaseActivity.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.viewmodels.model.ExpansionPlotStep;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.Survey73Activity;
import com.braravia.rspohcv.views.activity.SurveyDetailActivity;

import java.util.List;

public class NewExpansionPlotStepListViewAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Not final; the getter hands this same list out.
     */
    private List<ExpansionPlotStep> expansionPlotStepList;

    public NewExpansionPlotStepListViewAdapter( Context context, List<ExpansionPlotStep> expansionPlotStepList) {
        this.context = context;
        this.expansionPlotStepList = expansionPlotStepList;
    }

    private class ViewHolder {

        private LinearLayout expansionPlotStepPanel;

        private TextView expansionPlotStepTextView;
        private TextView expansionPlotStatusTextView;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder = new ViewHolder();
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is ignored.
        convertView = mInflater.inflate(R.layout.content_expansion_plot_step, null);

        final ExpansionPlotStep expansionPlotStep = expansionPlotStepList.get(position);

        holder.expansionPlotStepPanel = convertView.findViewById(R.id.panel_expansion_plot_step);
        holder.expansionPlotStepTextView = convertView.findViewById(R.id.textView_expansion_plot_step);
        holder.expansionPlotStatusTextView = convertView.findViewById(R.id.textView_expansion_plot_status);

        // The title depends on position, not on the step object; a fifth or later row keeps the
        // layout's default text.
        switch (position) {
            case 0:
                holder.expansionPlotStepTextView.setText(context.getString(R.string.general));
                break;

            case 1:
                holder.expansionPlotStepTextView.setText(context.getString(R.string.hcv13));
                break;

            case 2:
                holder.expansionPlotStepTextView.setText(context.getString(R.string.hcv4));
                break;

            case 3:
                holder.expansionPlotStepTextView.setText(context.getString(R.string.hcv56));
                break;

        }

        // Completed steps get the submitted color with the "complete" label; the rest get the
        // draft color with "incomplete".
        if (expansionPlotStep.isCompleted()) {

            holder.expansionPlotStatusTextView.setTextColor(ContextCompat.getColor(context, R.color.color_status_submitted));
            holder.expansionPlotStatusTextView.setText(context.getString(R.string.new_expansion_plot_status_complete));

        } else {

            holder.expansionPlotStatusTextView.setTextColor(ContextCompat.getColor(context, R.color.color_status_draft));
            holder.expansionPlotStatusTextView.setText(context.getString(R.string.new_expansion_plot_status_incomplete));

        }

        // position and expansionPlotStep are captured when the row is built, so the handler uses
        // this row's step even after a redraw.
        convertView.setOnClickListener(v -> {

            // Every tap uses the same analytics category with a different action for each
            // position; rows past 3 log nothing but still open the detail screen.
            if (position == 0) {
                ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_start_73_survey), context.getString(R.string.analytic_action_tap_general_detail));
            } else if (position == 1) {
                ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_start_73_survey), context.getString(R.string.analytic_action_tap_hcv_13));
            } else if (position == 2) {
                ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_start_73_survey), context.getString(R.string.analytic_action_tap_hcv_4));
            } else if (position == 3) {
                ((BaseActivity) context).trackAnalyticsEvent(context.getString(R.string.analytic_category_start_73_survey), context.getString(R.string.analytic_action_tap_hcv_56));
            }

            ((BaseActivity) context).startActivityForResult(SurveyDetailActivity.startActivityWith73(context, position, expansionPlotStep.getSurvey73QuestionList()), Survey73Activity.REQUEST_SURVEY_DETAIL);
        });

        return convertView;
    }

    @Override
    public int getCount() {

        return expansionPlotStepList.size();

    }

    @Override
    public Object getItem(int i) {

        return expansionPlotStepList.get(i);

    }

    @Override
    public long getItemId(int i) {

        // indexOf returns the first equal element, so equal duplicate steps share the earlier
        // index.
        return expansionPlotStepList.indexOf(getItem(i));

    }

    /**
     * Returns the held list itself, not a copy, so edits made through it change what the adapter
     * shows after it is notified.
     */
    public List<ExpansionPlotStep> getExpansionPlotStepList() { return this.expansionPlotStepList; }

}
