/*
 * Builds a two-dropdown month and year field for one survey Question, storing the month in answer
 * slot 0 and the year in slot 1. createLayout inflates the row and fills both option lists behind
 * a placeholder entry. Unless the shared status is submitted or uploaded, it wires the tap, popup
 * and selection handlers, then calls setupData to restore saved values. setupData either selects
 * the saved month and year or resets both spinners to their hints, and in read-only mode replaces
 * each spinner with its selected text. The row can start hidden and be toggled later with
 * showSpinner and hideSpinner, which need createLayout to have run first.
 */
package com.braravia.rspohcv.helpers.displayutil;

import android.content.Context;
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
import com.braravia.rspohcv.helpers.widget.PopupDismissCatchableSpinner;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SpinnerTwoUtil {
    private Context mContext;

    private Question mQuestion;
    /**
     * When true, createLayout still builds and restores everything but returns the row hidden;
     * showSpinner reveals it.
     */
    private boolean mIsHidden;

    private LinearLayout spinnerContentPanel;
    private RelativeLayout spinner1Panel;
    private PopupDismissCatchableSpinner spinner1;
    private TextView spinner1HintTextView;
    private RelativeLayout spinner2Panel;
    private PopupDismissCatchableSpinner spinner2;
    private TextView spinner2HintTextView;
    /**
     * Option lists kept for setupData, which looks saved answers up in them. Index 0 of each is
     * the placeholder label.
     */
    private List<String> monthList;
    private List<String> yearList;

    public Question getmQuestion() {
        return mQuestion;
    }

    public void setmQuestion(Question mQuestion) {
        this.mQuestion = mQuestion;
    }

    /**
     * The context must be a BaseActivity, since it is cast for keyboard hiding, the tooltip viewer
     * and position lookup.
     */
    public View createLayout(Context context, Question question, boolean isHidden) {
        this.mContext = context;
        this.mQuestion = question;
        this.mIsHidden = isHidden;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        spinnerContentPanel = (LinearLayout) inflater.inflate(R.layout.content_field_item_two_spinners, null);
        TextView questionTextView = (TextView) spinnerContentPanel.findViewById(R.id.textView_question);
        spinner1Panel = (RelativeLayout) spinnerContentPanel.findViewById(R.id.panel_spinner1);
        spinner2Panel = (RelativeLayout) spinnerContentPanel.findViewById(R.id.panel_spinner2);
        spinner1HintTextView = (TextView) spinnerContentPanel.findViewById(R.id.textView_spinner1_hint);
        spinner2HintTextView = (TextView) spinnerContentPanel.findViewById(R.id.textView_spinner2_hint);
        spinner1 = (PopupDismissCatchableSpinner) spinnerContentPanel.findViewById(R.id.spinner1);
        spinner2 = (PopupDismissCatchableSpinner) spinnerContentPanel.findViewById(R.id.spinner2);
        ImageView tooltipImageView = (ImageView) spinnerContentPanel.findViewById(R.id.imageView_tooltip);

        // Both spinners start hidden behind hint text views that show the month and year labels.
        spinner1.setVisibility(View.GONE);
        spinner2.setVisibility(View.GONE);
        questionTextView.setText(mQuestion.getQuestion());
        spinner1HintTextView.setText(mContext.getString(R.string.month));
        spinner2HintTextView.setText(mContext.getString(R.string.year));

        if (!StringUtil.isNullOrEmpty(mQuestion.getTooltip())) {
            tooltipImageView.setVisibility(View.VISIBLE);
            tooltipImageView.setOnClickListener(v -> {
                ((BaseActivity) mContext).startPdfDocumentViewerActivity(mQuestion.getTooltip(), true);
            });
        } else {
            tooltipImageView.setVisibility(View.GONE);
        }

        // Month options are the month label as placeholder, then the months string array in
        // resource order, so the first month sits at position 1.
        monthList = new ArrayList<>();
        monthList.add(mContext.getString(R.string.month));
        monthList.addAll(Arrays.asList(mContext.getResources().getStringArray(R.array.months)));
        // Position 0 is disabled and drawn in the hint colour so the placeholder cannot be chosen.
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(mContext, R.layout.content_spinner_item, monthList) {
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
        monthAdapter.setDropDownViewResource(R.layout.content_spinner_item_selected);
        spinner1.setAdapter(monthAdapter);

        // Year options skip the current and next year. With current year Y, the loop covers Y+2 up
        // to Y+21, giving 20 years after the placeholder.
        yearList = new ArrayList<>();
        yearList.add(mContext.getString(R.string.year));
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = currentYear + 2; i < currentYear + 22; i ++) {
            yearList.add(String.valueOf(i));
        }
        // The same placeholder rules as the month adapter apply: position 0 is disabled and
        // hint-coloured.
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(mContext, R.layout.content_spinner_item, yearList) {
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
        yearAdapter.setDropDownViewResource(R.layout.content_spinner_item_selected);
        spinner2.setAdapter(yearAdapter);

        // Read-only surveys get disabled spinners and no listeners; setupData then shows the saved
        // values as text.
        if (SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED || SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED) {
            spinner1.setEnabled(false);
            spinner1.setClickable(false);
            spinner1.setFocusable(false);

            spinner2.setEnabled(false);
            spinner2.setClickable(false);
            spinner2.setFocusable(false);
        } else {
            // Tapping a panel reveals its hidden spinner and opens the popup. Dismissing with only
            // the placeholder selected hides the spinner again and brings back its hint.
            spinner1Panel.setOnClickListener(v -> {
                ((BaseActivity) mContext).hideKeyboard(false);
                spinner1.setVisibility(View.VISIBLE);
                spinner1.performClick();
            });
            spinner1.addOnPopupOpenListener(() -> {
                ((BaseActivity) mContext).hideKeyboard(false);
                if (spinner1.getSelectedItemPosition() == 0) {
                    spinner1HintTextView.setVisibility(View.INVISIBLE);
                }
            });
            spinner1.addOnPopupDismissListener(dialog -> {
                if (spinner1.getSelectedItemPosition() == 0) {
                    spinner1.setVisibility(View.GONE);
                    spinner1HintTextView.setVisibility(View.VISIBLE);
                }
            });
            spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (view != null) {
                        TextView selectedSpinnerTextView = view.findViewById(R.id.textView_selected_spinner);
                        String selectedSpinnerText = (String) parent.getItemAtPosition(position);
                        if (position > 0) {
                            // Both slots are created together on first use, so either spinner can
                            // write first; the unused slot holds an empty SurveyAnswer. An answer
                            // list that already exists must have two entries, since set replaces
                            // by index and does not grow the list.
                            if (mQuestion.getAnswerList() == null) {
                                List<SurveyAnswer> answerList = new ArrayList<>();
                                SurveyAnswer surveyAnswer1 = new SurveyAnswer();
                                answerList.add(surveyAnswer1);
                                SurveyAnswer surveyAnswer2 = new SurveyAnswer();
                                answerList.add(surveyAnswer2);
                                mQuestion.setAnswerList(answerList);
                            }
                            // Only slot 0 is replaced, leaving a saved year untouched.
                            mQuestion.getAnswerList().set(0, new SurveyAnswer(selectedSpinnerText));
                            spinner1HintTextView.setVisibility(View.INVISIBLE);
                        } else {
                            // Picking the placeholder shows the hint again but does not clear slot
                            // 0.
                            spinner1HintTextView.setVisibility(View.VISIBLE);

                            selectedSpinnerTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinner2Panel.setOnClickListener(v -> {
                ((BaseActivity) mContext).hideKeyboard(false);
                spinner2.setVisibility(View.VISIBLE);
                spinner2.performClick();
            });
            spinner2.addOnPopupOpenListener(() -> {
                ((BaseActivity) mContext).hideKeyboard(false);
                if (spinner2.getSelectedItemPosition() == 0) {
                    spinner2HintTextView.setVisibility(View.INVISIBLE);
                }
            });
            spinner2.addOnPopupDismissListener(dialog -> {
                if (spinner2.getSelectedItemPosition() == 0) {
                    spinner2.setVisibility(View.GONE);
                    spinner2HintTextView.setVisibility(View.VISIBLE);
                }
            });
            spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (view != null) {
                        TextView selectedSpinnerTextView = view.findViewById(R.id.textView_selected_spinner);
                        // The text is read only for a real choice; slot 1 then holds the year
                        // string.
                        String selectedSpinnerText = null;
                        if (position > 0) {
                            selectedSpinnerText = (String) parent.getItemAtPosition(position);
                            if (mQuestion.getAnswerList() == null) {
                                List<SurveyAnswer> answerList = new ArrayList<>();
                                SurveyAnswer surveyAnswer1 = new SurveyAnswer();
                                answerList.add(surveyAnswer1);
                                SurveyAnswer surveyAnswer2 = new SurveyAnswer();
                                answerList.add(surveyAnswer2);
                                mQuestion.setAnswerList(answerList);
                            }
                            // Only slot 1 is replaced, leaving a saved month untouched.
                            mQuestion.getAnswerList().set(1, new SurveyAnswer(selectedSpinnerText));
                            spinner2HintTextView.setVisibility(View.INVISIBLE);
                        } else {
                            // As with the month, going back to the placeholder keeps the stored
                            // year.
                            spinner2HintTextView.setVisibility(View.VISIBLE);

                            selectedSpinnerTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Runs before the hidden check, so the restored state is ready when showSpinner is later
        // called.
        setupData();

        if (mIsHidden) {
            spinnerContentPanel.setVisibility(View.GONE);
        }

        return spinnerContentPanel;
    }

    /**
     * Restores saved values or resets the row. Slot 0 selects in monthList and slot 1 in yearList.
     * Further slots are ignored, and a null slot leaves its spinner as it was.
     */
    public void setupData() {
        if (mQuestion.getAnswerList() != null && mQuestion.getAnswerList().size() > 0) {
            List<SurveyAnswer> surveyAnswers = mQuestion.getAnswerList();
            for (int i = 0; i < surveyAnswers.size(); i ++) {
                SurveyAnswer surveyAnswer = surveyAnswers.get(i);
                if (surveyAnswer != null) {
                    if (i == 0) {
                        // The lookup uses the full option list, so the returned index already
                        // includes the placeholder position.
                        spinner1.setSelection(((BaseActivity) mContext).getSelectedItemSpinnerPosition(monthList, surveyAnswer.getAnswer()));
                        spinner1HintTextView.setVisibility(View.INVISIBLE);
                        spinner1.setVisibility(View.VISIBLE);
                    } else if (i == 1) {
                        spinner2.setSelection(((BaseActivity) mContext).getSelectedItemSpinnerPosition(yearList, surveyAnswer.getAnswer()));
                        spinner2HintTextView.setVisibility(View.INVISIBLE);
                        spinner2.setVisibility(View.VISIBLE);
                    }
                }
            }

            // In read-only mode each hint shows its spinner's selected item in black. A spinner
            // with no restored slot is still on position 0, so its hint shows the placeholder
            // label.
            if (SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED || SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED) {
                spinner1HintTextView.setText(spinner1.getSelectedItem().toString());
                spinner1HintTextView.setTextColor(mContext.getResources().getColor(R.color.color_black));
                spinner1HintTextView.setVisibility(View.VISIBLE);
                spinner1.setVisibility(View.GONE);

                spinner2HintTextView.setText(spinner2.getSelectedItem().toString());
                spinner2HintTextView.setTextColor(mContext.getResources().getColor(R.color.color_black));
                spinner2HintTextView.setVisibility(View.VISIBLE);
                spinner2.setVisibility(View.GONE);
            }
        } else {
            // With no saved answers, both spinners are hidden behind their hints and their
            // selected state is cleared.
            spinner1HintTextView.setVisibility(View.VISIBLE);
            spinner1.setVisibility(View.GONE);
            spinner1.setSelected(false);

            spinner2HintTextView.setVisibility(View.VISIBLE);
            spinner2.setVisibility(View.GONE);
            spinner2.setSelected(false);
        }
    }

    /**
     * Needs createLayout to have run, since spinnerContentPanel is assigned there.
     */
    public void showSpinner() {
        spinnerContentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole row, including both spinners and the question text; the stored answers are
     * not changed.
     */
    public void hideSpinner() {
        spinnerContentPanel.setVisibility(View.GONE);
    }

}
