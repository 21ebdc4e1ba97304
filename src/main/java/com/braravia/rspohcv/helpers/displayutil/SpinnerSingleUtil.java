/*
 * Builds a single dropdown field for one survey Question and keeps the question's answer list in
 * step with the user's choice. createLayout inflates the row and fills an option list whose first
 * entry is the question text, used as a placeholder. It then wires the tap, popup and selection
 * handlers and calls setupData to restore any saved answer. A real selection replaces the answer
 * list with one SurveyAnswer; for one identifier the stored value is a rank word, which setupData
 * maps back to the option text. When the shared status is submitted or uploaded, the spinner is
 * locked and setupData shows the saved choice as plain text.
 */
package com.braravia.rspohcv.helpers.displayutil;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.helpers.widget.PopupDismissCatchableSpinner;
import com.braravia.rspohcv.viewmodels.model.DropdownAnswer;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Keeps view references from createLayout for later calls, so setupData, showWarningLayout and
 * hideWarningLayout must only run after createLayout has bound them.
 */
public class SpinnerSingleUtil {
    private Context mContext;

    private Question mQuestion;
    /**
     * Options shown by the spinner. Index 0 is the question text, so option indexes match adapter
     * positions, and setupData looks saved answers up here.
     */
    private List<String> optionList;

    private PopupDismissCatchableSpinner spinner;
    private TextView spinnerHintTextView;
    private AnimatedRobotoMediumTextView labelTextView;
    private TextView warningPalmPlantingTextView;

    public Question getmQuestion() {
        return mQuestion;
    }

    public void setmQuestion(Question mQuestion) {
        this.mQuestion = mQuestion;
    }

    public OnSpinnerSelectedListener getOnSpinnerSelectedListener() {
        return onSpinnerSelectedListener;
    }

    public void setOnSpinnerSelectedListener(OnSpinnerSelectedListener onSpinnerSelectedListener) {
        this.onSpinnerSelectedListener = onSpinnerSelectedListener;
    }

    /**
     * Called from the selection handler only for the definitions year_of_first_planting and
     * age_of_palm_trees, and receives the selected item's view.
     */
    private OnSpinnerSelectedListener onSpinnerSelectedListener;

    public interface OnSpinnerSelectedListener {
        void onItemSelected(View view);
    }

    /**
     * Returns the inflated row for the caller to add to its own layout. The context is cast to
     * BaseActivity for keyboard hiding, the tooltip viewer and position lookup, so it must be one.
     */
    public View createLayout(Context context, Question question) {
        this.mContext = context;
        this.mQuestion = question;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout spinnerContentPanel = (LinearLayout) inflater.inflate(R.layout.content_field_item_spinner, null);
        labelTextView = (AnimatedRobotoMediumTextView) spinnerContentPanel.findViewById(R.id.textView_label);
        RelativeLayout spinnerPanel = (RelativeLayout) spinnerContentPanel.findViewById(R.id.panel_spinner);
        spinnerHintTextView = (TextView) spinnerContentPanel.findViewById(R.id.textView_spinner_hint);
        warningPalmPlantingTextView = (TextView) spinnerContentPanel.findViewById(R.id.txt_warning_palm_planting);
        spinner = (PopupDismissCatchableSpinner) spinnerContentPanel.findViewById(R.id.spinner);
        ImageView tooltipImageView = (ImageView) spinnerContentPanel.findViewById(R.id.imageView_tooltip);

        // Special case for survey 73 when the first dropdown entry is the expansion-slot marker.
        // The answer is fixed to "1", every part of the row is hidden, and the method returns
        // before any listener is attached or setupData runs. The dropdown list needs at least one
        // entry for this check.
        if (mQuestion.getSurveyIdentifierId() == BaseDisplayActivity.SURVEY_IDENTIFIER_ID_73 && mQuestion.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("number of expansion slot")) {
            mQuestion.setAnswerList(new ArrayList<SurveyAnswer>());
            mQuestion.getAnswerList().add(new SurveyAnswer("1"));
            spinner.setVisibility(View.GONE);
            labelTextView.setVisibility(View.GONE);
            spinnerHintTextView.setVisibility(View.GONE);
            spinnerPanel.setVisibility(View.GONE);
            tooltipImageView.setVisibility(View.GONE);
            spinnerContentPanel.setVisibility(View.GONE);
            return spinnerContentPanel;
        } else {
            // The spinner stays hidden until the panel is tapped or setupData restores an answer;
            // the hint text view stands in its place.
            spinner.setVisibility(View.GONE);
            labelTextView.setText(mQuestion.getQuestion());
            spinnerHintTextView.setText(mQuestion.getQuestion());
            if (!StringUtil.isNullOrEmpty(mQuestion.getTooltip())) {
                tooltipImageView.setVisibility(View.VISIBLE);
                tooltipImageView.setOnClickListener(v -> {
                    ((BaseActivity) mContext).startPdfDocumentViewerActivity(mQuestion.getTooltip(), true);
                });
            } else {
                tooltipImageView.setVisibility(View.GONE);
            }
            List<DropdownAnswer> dropdownAnswerList = mQuestion.getDropdownAnswerList();
            optionList = new ArrayList<>();
            // Position 0 is the question text used as a placeholder; the adapter disables it so it
            // cannot be picked.
            optionList.add(mQuestion.getQuestion());
            // This marker option generates the last 101 years. Each year is inserted at index 1,
            // pushing earlier ones down, so the list reads newest first. With current year Y, the
            // loop adds Y-100 first and ends with the placeholder, then Y, Y-1, ..., Y-100.
            if (dropdownAnswerList.get(0).getAnswer().equalsIgnoreCase("100 years")) {
                int year = Calendar.getInstance().get(Calendar.YEAR);
                int year100YearAgo = year - 100;
                for (int i = year100YearAgo; i <= year; i++) {
                    optionList.add(1, String.valueOf(i));
                }
            } else if (dropdownAnswerList.get(0).getAnswer().equalsIgnoreCase("number of expansion slot")){
                for (int i = 1; i < 6; i++) {
                    optionList.add(String.valueOf(i));
                }
            } else {
                // Otherwise the dropdown answers are listed in stored order, so option index k+1
                // holds dropdown entry k.
                for (DropdownAnswer dropdownAnswer: dropdownAnswerList) {
                    optionList.add(dropdownAnswer.getAnswer());
                }
            }
            // Disables the placeholder row and draws it in the hint colour so it reads as a prompt
            // rather than a choice.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.content_spinner_item, optionList) {
                @Override
                public boolean isEnabled(int position) {
                    if (position == 0) {
                        return false;
                    } else {
                        return true;
                    }
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    if (position == 0) {
                        tv.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                    } else {
                        tv.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_general));
                    }
                    return view;
                }
            };
            adapter.setDropDownViewResource(R.layout.content_spinner_item_selected);
            spinner.setAdapter(adapter);
            // Submitted or uploaded surveys are read-only: no listeners are attached, and
            // setupData later swaps the spinner for a text view showing the saved choice.
            if (SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED || SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED) {
                spinner.setEnabled(false);
                spinner.setClickable(false);
                spinner.setFocusable(false);
            } else {
                // Tapping the panel reveals the hidden spinner and opens its popup
                // programmatically.
                spinnerPanel.setOnClickListener(v -> {
                    ((BaseActivity) mContext).hideKeyboard(false);
                    labelTextView.slideUp();
                    spinner.setVisibility(View.VISIBLE);
                    spinner.performClick();
                });
                // While only the placeholder is selected, opening the popup lifts the label and
                // hides the hint so the two do not overlap.
                spinner.addOnPopupOpenListener(() -> {
                    ((BaseActivity) mContext).hideKeyboard(false);
                    if (spinner.getSelectedItemPosition() == 0) {
                        labelTextView.slideUp();
                        spinnerHintTextView.setVisibility(View.INVISIBLE);
                    }
                });
                // If the popup closes with nothing chosen, the row goes back to its collapsed hint
                // state.
                spinner.addOnPopupDismissListener(dialog -> {
                    if (spinner.getSelectedItemPosition() == 0) {
                        labelTextView.slideDown();
                        spinner.setVisibility(View.GONE);
                        spinnerHintTextView.setVisibility(View.VISIBLE);
                    }
                });
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (view != null) {
                            TextView selectedSpinnerTextView = view.findViewById(R.id.textView_selected_spinner);
                            String selectedSpinnerText = (String) parent.getItemAtPosition(position);
                            if (position > 0) {
                                labelTextView.setVisibility(View.VISIBLE);
                                spinnerHintTextView.setVisibility(View.INVISIBLE);
                                // Each real selection replaces the whole answer list with a single
                                // answer holding the option text.
                                List<SurveyAnswer> answerList = new ArrayList<>();
                                answerList.add(new SurveyAnswer(selectedSpinnerText));
                                mQuestion.setAnswerList(answerList);
                                if(mQuestion.getDefinition() != null){
                                    if (mQuestion.getDefinition().length() > 0){
                                        // Only these two definitions notify the listener.
                                        // onSpinnerSelectedListener is dereferenced without a
                                        // check, so it has to be set beforehand for such
                                        // questions.
                                        if(mQuestion.getDefinition().equalsIgnoreCase("year_of_first_planting") || mQuestion.getDefinition().equalsIgnoreCase("age_of_palm_trees")) {
                                            onSpinnerSelectedListener.onItemSelected(view);
                                        }
                                    }
                                }

                                if(mQuestion.getIdentifier() != null){
                                    // For this identifier the stored answer is a rank, not the
                                    // option text. The chosen text's index in the dropdown list
                                    // maps 0 to High, 1 to Medium and any later index to Low; for
                                    // example, picking the second dropdown entry stores "Medium".
                                    // If the text matches no entry, the option text is kept.
                                    if (mQuestion.getIdentifier().equalsIgnoreCase("hcv_1_3_probability_9")){
                                        for (int i = 0; i< mQuestion.getDropdownAnswerList().size(); i++) {
                                            if (Objects.equals(mQuestion.getDropdownAnswerList().get(i).getAnswer(), String.valueOf(mQuestion.getAnswerList().get(0).getAnswer()))) {
                                                if (i == 0) {
                                                    mQuestion.getAnswerList().get(0).setAnswer("High");
                                                    break;
                                                } else if (i == 1) {
                                                    mQuestion.getAnswerList().get(0).setAnswer("Medium");
                                                    break;
                                                } else {
                                                    mQuestion.getAnswerList().get(0).setAnswer("Low");
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Choosing the placeholder restores the hint and hides the
                                // selected-row text, but leaves the question's answer list as it
                                // was.
                                labelTextView.slideDown();
                                spinnerHintTextView.setVisibility(View.VISIBLE);
                                selectedSpinnerTextView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }

        setupData();

        return spinnerContentPanel;
    }
    /**
     * Restores a saved answer into the spinner. It does nothing when there are no answers or when
     * the first dropdown entry is the expansion-slot marker.
     */
    public void setupData(){
        if (mQuestion.getAnswerList() != null && mQuestion.getAnswerList().size() > 0 && !(mQuestion.getDropdownAnswerList().get(0).getAnswer().equalsIgnoreCase("number of expansion slot"))) {
            // Each non-null answer selects its position in turn, so with several answers the last
            // one decides the choice shown.
            for (SurveyAnswer answer: mQuestion.getAnswerList()) {
                if (answer != null) {
                        labelTextView.slideUp();
                        spinnerHintTextView.setVisibility(View.INVISIBLE);
                        Log.d("SAOFIJAsofijasofd", answer.getAnswer());
                        // Reverses the rank mapping made on selection: High, Medium and Low are
                        // rewritten in place to dropdown entries 0, 1 and 2 so the spinner can
                        // find the option text. Low needs at least three dropdown entries. Unlike
                        // the selection handler, the identifier is matched case-sensitively here.
                        if (mQuestion.getIdentifier() != null) {
                            if (Objects.equals(mQuestion.getIdentifier(), "hcv_1_3_probability_9")) {
                                if (Objects.equals(answer.getAnswer(), "High")) {
                                    answer.setAnswer(mQuestion.getDropdownAnswerList().get(0).getAnswer());
                                } else if (Objects.equals(answer.getAnswer(), "Medium")) {
                                    answer.setAnswer(mQuestion.getDropdownAnswerList().get(1).getAnswer());
                                } else if (Objects.equals(answer.getAnswer(), "Low")) {
                                    answer.setAnswer(mQuestion.getDropdownAnswerList().get(2).getAnswer());
                                }
                            }
                        }
                        // The lookup uses optionList rather than the dropdown list, so the
                        // returned index already accounts for the placeholder at position 0.
                        spinner.setSelection(((BaseActivity) mContext).getSelectedItemSpinnerPosition(optionList, answer.getAnswer()));
                    spinner.setVisibility(View.VISIBLE);
                }
            }
            // In read-only mode the hint text view shows the selected item in black and the
            // spinner is hidden. This runs only when an answer was restored.
            if (SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED || SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED) {
                spinnerHintTextView.setText(spinner.getSelectedItem().toString());
                spinnerHintTextView.setTextColor(mContext.getResources().getColor(R.color.color_black));
                spinnerHintTextView.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flags the question incomplete and colours the label with the rejected-status colour. The
     * palm-planting warning text appears only for age_of_palm_trees, and getDefinition must be
     * non-null here.
     */
    public void showWarningLayout(){
        mQuestion.setCompleted(false);

        labelTextView.setVisibility(View.VISIBLE);
        labelTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_status_rejected));

        if (mQuestion.getDefinition().equalsIgnoreCase("age_of_palm_trees")) {
            warningPalmPlantingTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes showWarningLayout: marks the question completed, restores the general text colour and
     * hides the palm-planting warning for age_of_palm_trees.
     */
    public void hideWarningLayout(){
        mQuestion.setCompleted(true);

        labelTextView.setVisibility(View.VISIBLE);
        labelTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_text_general));

        if (mQuestion.getDefinition().equalsIgnoreCase("age_of_palm_trees")) {
            warningPalmPlantingTextView.setVisibility(View.GONE);
        }
    }
}
