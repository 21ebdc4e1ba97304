/*
 * Lists the steps of a single expansion plot with each step's name and status, coloring the status
 * by matching it against the incomplete and complete strings. Tapping a step sorts the full
 * question list into four groups by question title and stores the 1-based step in RSPOApplication.
 * It then opens ExpansionDetailsFragment with a Bundle that carries the flags, the plot position,
 * the step, a toolbar title and that step's questions as a Gson JSON array. The fragment goes into
 * R.id.panel_expansion_details through FragmentUtil under a tag that contains the step number.
 */
package com.braravia.rspohcv.views.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.FragmentUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.ExpansionPlotStep;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.views.activity.RSPOApplication;
import com.braravia.rspohcv.views.fragment.ExpansionDetailsFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

class ExpansionPlotStepListViewAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Index of the owning plot in the parent adapter's list, forwarded to the details fragment as
     * "expansion_plot_position".
     */
    private final int expansionPlotPosition;
    private final List<ExpansionPlotStep> expansionPlotStepList;
    private final List<Question> fullQuestionList;
    private final boolean isNew;
    private final boolean isDraft;

    ExpansionPlotStepListViewAdapter(Context context, int expansionPlotPosition, List<ExpansionPlotStep> expansionPlotStepList, List<Question> questionList, boolean isNew, boolean isDraft) {
        this.context = context;
        this.expansionPlotPosition = expansionPlotPosition;
        this.expansionPlotStepList = expansionPlotStepList;
        this.fullQuestionList = questionList;
        this.isNew = isNew;
        this.isDraft = isDraft;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.content_expansion_plot_step, null);

        ExpansionPlotStep expansionPlotStep = expansionPlotStepList.get(position);

        viewHolder.expansionPlotStepPanel = convertView.findViewById(R.id.panel_expansion_plot_step);
        viewHolder.expansionPlotStepTextView = convertView.findViewById(R.id.textView_expansion_plot_step);
        viewHolder.expansionPlotStatusTextView = convertView.findViewById(R.id.textView_expansion_plot_status);

        viewHolder.expansionPlotStepTextView.setText(expansionPlotStep.getExpansionPlotStepName());
        viewHolder.expansionPlotStatusTextView.setText(expansionPlotStep.getExpansionPlotStepStatus());
        // Status is compared case-insensitively with resource strings and must be non-null here
        // because equalsIgnoreCase is called on it; any other status keeps the layout's default
        // text color.
        if (expansionPlotStep.getExpansionPlotStepStatus().equalsIgnoreCase(context.getString(R.string.new_expansion_plot_status_incomplete))) {
            viewHolder.expansionPlotStatusTextView.setTextColor(ContextCompat.getColor(context, R.color.color_status_draft));
        } else if (expansionPlotStep.getExpansionPlotStepStatus().equalsIgnoreCase(context.getString(R.string.new_expansion_plot_status_complete))) {
            viewHolder.expansionPlotStatusTextView.setTextColor(ContextCompat.getColor(context, R.color.color_status_submitted));
        }

        // position + 1 turns the 0-based row index into a 1-based step number, so the first row
        // opens step 1.
        viewHolder.expansionPlotStepPanel.setOnClickListener(view -> showExpansionDetailsForm(expansionPlotPosition, position + 1));

        return convertView;
    }

    @Override
    public int getCount() {
        return expansionPlotStepList.size();
    }

    @Override
    public Object getItem(int position) {
        return expansionPlotStepList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return expansionPlotStepList.indexOf(getItem(position));
    }

    private class ViewHolder {
        private LinearLayout expansionPlotStepPanel;
        private TextView expansionPlotStepTextView;
        private TextView expansionPlotStatusTextView;
    }

    /**
     * Groups the questions by step, records the step and opens the details fragment for the tapped
     * plot and step.
     */
    private void showExpansionDetailsForm(int expansionPlotPosition, int step) {
        List<Question> expansionStepOneQuestionList = new ArrayList<>();
        List<Question> expansionStepTwoQuestionList = new ArrayList<>();
        List<Question> expansionStepThreeQuestionList = new ArrayList<>();
        List<Question> expansionStepFourQuestionList = new ArrayList<>();

        // Titles must equal "Step 1" to "Step 4", ignoring case; questions with other, null or
        // empty titles are dropped, and a null or empty full list leaves all four groups empty.
        if (fullQuestionList != null && fullQuestionList.size() > 0) {
            for (Question question : fullQuestionList) {
                if (!StringUtil.isNullOrEmpty(question.getTitle())) {
                    if (question.getTitle().equalsIgnoreCase("Step 1")) {
                        expansionStepOneQuestionList.add(question);
                    } else if (question.getTitle().equalsIgnoreCase("Step 2")) {
                        expansionStepTwoQuestionList.add(question);
                    } else if (question.getTitle().equalsIgnoreCase("Step 3")) {
                        expansionStepThreeQuestionList.add(question);
                    } else if (question.getTitle().equalsIgnoreCase("Step 4")) {
                        expansionStepFourQuestionList.add(question);
                    }
                }
            }
        }

        // The step is kept in the shared application instance as well as in the bundle, so code
        // reading RSPOApplication sees the last tapped step.
        RSPOApplication.getInstance().step = step;
        ExpansionDetailsFragment expansionDetailsFragment = new ExpansionDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isNew", isNew);
        bundle.putBoolean("isDraft", isDraft);
        bundle.putInt("expansion_plot_position", expansionPlotPosition);
        bundle.putInt("step", step);
        // The format receives the step and a fixed total of 4, so tapping the second row fills the
        // title with 2 and 4.
        bundle.putString("toolbar_title", String.format(context.getString(R.string.toolbar_title_expansion_details), step, 4));

        // Only steps 1 to 4 put a "question" entry; a fifth or later step row opens the fragment
        // without that key.
        switch (step) {
            case 1:
                // Each group is copied to a sized Question array before serializing, so the bundle
                // holds a JSON array, and an empty group becomes "[]".
                bundle.putString("question", new Gson().toJson(expansionStepOneQuestionList.toArray(new Question[expansionStepOneQuestionList.size()])));
                break;
            case 2:
                bundle.putString("question", new Gson().toJson(expansionStepTwoQuestionList.toArray(new Question[expansionStepTwoQuestionList.size()])));
                break;
            case 3:
                bundle.putString("question", new Gson().toJson(expansionStepThreeQuestionList.toArray(new Question[expansionStepThreeQuestionList.size()])));
                break;
            case 4:
                bundle.putString("question", new Gson().toJson(expansionStepFourQuestionList.toArray(new Question[expansionStepFourQuestionList.size()])));
                break;
            default:
                break;
        }

        expansionDetailsFragment.setArguments(bundle);
        // The tag embeds the step, so the third step is opened under "EXPANSION_DETAILS_STEP_3".
        FragmentUtil.openNewFragment(context, expansionDetailsFragment, R.anim.enter, R.anim.exit, R.id.panel_expansion_details, "EXPANSION_DETAILS_STEP_" + step);
    }
}
