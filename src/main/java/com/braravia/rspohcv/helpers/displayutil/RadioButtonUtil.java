/*
 * Builds a Yes / No / not-applicable radio row for a survey question and mirrors the question's
 * stored answer onto the three buttons. It reports Yes and No choices to an optional listener.
 * When the survey is neither submitted nor uploaded, createLayout attaches click handlers to the
 * three panels. Each handler checks one button, greys the other two, and writes a one-element
 * answer list back into the question. setupData applies the same mapping from the stored answer,
 * so it must run after createLayout has found the views. The row can start hidden and later be
 * toggled with showRadioButton and hideRadioButton.
 */
package com.braravia.rspohcv.helpers.displayutil;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.ExpandableHeightListView;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;

import java.util.ArrayList;
import java.util.List;

public class RadioButtonUtil {

    /**
     * Called after a Yes or No tap with the tapped view, the row position, the question already
     * holding the new answer, and the code "1" for Yes or "2" for No.
     */
    public interface OnRadioSelectedListener {
        void onItemSelected(View view, int position, Question question, String answer);
    }

    private Question mQuestion;
    private RadioButton yesRadioButton, noRadioButton, applicableRadioButton;
    private TextView yesTextView, noTextView, applicableTextView;
    private Context mContext;
    private int mPosition;
    private LinearLayout radioButtonContentPanel;
    private OnRadioSelectedListener onRadioSelectedListener;
    /**
     * When true, createLayout returns the row already set to GONE.
     */
    private boolean mIsHidden;

    /**
     * These codes go only to the listener; the answer text saved in the question is "Yes" or "No",
     * not these values.
     */
    private final String RADIO_YES = "1";
    private final String RADIO_NO = "2";

    /**
     * Time of the last accepted Yes tap on a prompt_q8 question, used to suppress repeats within
     * 2000 ms.
     */
    private long lastClickTime = 0;

    public RadioButtonUtil() {
    }

    public Question getmQuestion() {
        return mQuestion;
    }

    public void setmQuestion(Question mQuestion) {
        this.mQuestion = mQuestion;
    }

    public OnRadioSelectedListener getOnRadioSelectedListener() {
        return onRadioSelectedListener;
    }

    public void setOnRadioSelectedListener(OnRadioSelectedListener onRadioSelectedListener) {
        this.onRadioSelectedListener = onRadioSelectedListener;
    }

    /**
     * Fields are set first because every handler and setupData read them rather than the
     * arguments. The inflated row has no parent, so the caller attaches it.
     */
    public View createLayout(Context context, int position, Question question, boolean isHidden) {
        this.mQuestion = question;
        this.mContext = context;
        this.mPosition = position;
        this.mIsHidden = isHidden;

        radioButtonContentPanel = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.content_field_radio_button, null);
        TextView questionTextView = radioButtonContentPanel.findViewById(R.id.textView_question);
        yesRadioButton = radioButtonContentPanel.findViewById(R.id.radioButton_yes);
        noRadioButton = radioButtonContentPanel.findViewById(R.id.radioButton_no);
        applicableRadioButton = radioButtonContentPanel.findViewById(R.id.radioButton_not_applicable);
        yesTextView = radioButtonContentPanel.findViewById(R.id.textView_yes);
        noTextView = radioButtonContentPanel.findViewById(R.id.textView_no);
        applicableTextView = radioButtonContentPanel.findViewById(R.id.textView_not_applicable);
        LinearLayout yesPanel = (LinearLayout) radioButtonContentPanel.findViewById(R.id.panel_radioButton_yes);
        LinearLayout noPanel = (LinearLayout) radioButtonContentPanel.findViewById(R.id.panel_radioButton_no);
        LinearLayout applicablePanel = (LinearLayout) radioButtonContentPanel.findViewById(R.id.panel_radioButton_not_applicable);
        ImageView tooltipImageView = (ImageView) radioButtonContentPanel.findViewById(R.id.imageView_tooltip);
        ExpandableHeightListView expansionListView = (ExpandableHeightListView) radioButtonContentPanel.findViewById(R.id.listView_expansion_plot_area);
        TextView addAreaTextView = (TextView) radioButtonContentPanel.findViewById(R.id.textView_add_area);

        // The expansion list and the add-area link are hidden for every radio row built here.
        expansionListView.setVisibility(View.GONE);
        addAreaTextView.setVisibility(View.GONE);

        questionTextView.setText(mQuestion.getQuestion());
        // A prompt_q8 tooltip is not shown as an icon; that value instead makes a Yes tap open the
        // dialog further down.
        if (!StringUtil.isNullOrEmpty(mQuestion.getTooltip()) && !mQuestion.getTooltip().equalsIgnoreCase("prompt_q8")) {
            tooltipImageView.setVisibility(View.VISIBLE);
            tooltipImageView.setOnClickListener(v -> {
                ((BaseActivity) mContext).startPdfDocumentViewerActivity(mQuestion.getTooltip(), true);
            });
        } else {
            tooltipImageView.setVisibility(View.GONE);
        }

        // The buttons themselves take no input. Taps land on the surrounding panels, and the
        // checked state is set only in code, which keeps at most one choice highlighted.
        yesRadioButton.setEnabled(false);
        yesRadioButton.setClickable(false);
        noRadioButton.setEnabled(false);
        noRadioButton.setClickable(false);
        applicableRadioButton.setEnabled(false);
        applicableRadioButton.setClickable(false);

        if (mQuestion.getDefinition() != null) {
            // The not-applicable panel is made visible only for these two definitions; otherwise
            // it keeps the visibility it was inflated with.
            if (mQuestion.getDefinition().equalsIgnoreCase("people_hunt_product") || mQuestion.getDefinition().equalsIgnoreCase("are_sites_important")) {
                applicablePanel.setVisibility(View.VISIBLE);
            }
        }

        // For a submitted or uploaded survey no handlers are attached, so the row only displays
        // the stored answer.
        if (SingletonUtil.getInstance().getStatus() != BaseDisplayActivity.STATUS_SUBMITTED &&
                SingletonUtil.getInstance().getStatus() != BaseDisplayActivity.STATUS_UPLOADED) {

            yesPanel.setOnClickListener(v -> {
                ((BaseActivity)mContext).hideKeyboard(true);

                ////////////////////////////////////////////
                // radio buttons
                ////////////////////////////////////////////
                yesRadioButton.setChecked(true);
                // The chosen label takes the primary color and the others the hint color;
                // setupData applies the same scheme when reloading.
                yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                noRadioButton.setChecked(false);
                noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                applicableRadioButton.setChecked(false);
                applicableTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));

                ////////////////////////////////////////////
                // question
                ////////////////////////////////////////////
                List<SurveyAnswer> answerList = new ArrayList<>();
                SurveyAnswer answer = new SurveyAnswer("Yes");
                answerList.add(answer);
                // Replaces any previous answer with a one-element list holding "Yes".
                mQuestion.setAnswerList(answerList);

                ////////////////////////////////////////////
                // dialog
                ////////////////////////////////////////////
                if (!StringUtil.isNullOrEmpty(mQuestion.getTooltip()) && mQuestion.getTooltip().equalsIgnoreCase("prompt_q8")) {
                    // Mis-clicking prevention, using threshold of 2000 ms
                    if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                        // A repeat Yes tap within 2000 ms of the last accepted one returns here,
                        // after the answer is stored but before the dialog and the listener call.
                        // For example, after a tap accepted at 5000 ms, a tap at 6200 ms stops
                        // here and one at 7100 ms goes through.
                        return;
                    }
                    // Updated only for prompt_q8 questions; for every other question a Yes tap
                    // goes straight on to the listener.
                    lastClickTime = SystemClock.elapsedRealtime();

                    ((BaseActivity)mContext).promptDialog(
                            mContext.getString(R.string.dialog_title_new_plantings),
                            mContext.getString(R.string.dialog_desc_new_plantings),
                            null, null,
                            v1 -> ((BaseActivity)mContext).dismissDialog(), null);
                }


                ////////////////////////////////////////////
                // on item selected
                ////////////////////////////////////////////
                if (onRadioSelectedListener != null) {
                    // Invoked last, after the question already holds the new answer, so the
                    // listener can read it from the question it receives.
                    onRadioSelectedListener.onItemSelected(v, mPosition, mQuestion, RADIO_YES);
                }
            });

            noPanel.setOnClickListener(v -> {
                ((BaseActivity)mContext).hideKeyboard(true);

                ////////////////////////////////////////////
                // radio buttons
                ////////////////////////////////////////////
                noRadioButton.setChecked(true);
                noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                yesRadioButton.setChecked(false);
                yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                applicableRadioButton.setChecked(false);
                applicableTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));

                ////////////////////////////////////////////
                // question
                ////////////////////////////////////////////
                List<SurveyAnswer> answerList = new ArrayList<>();
                SurveyAnswer answer = new SurveyAnswer("No");
                answerList.add(answer);
                // A No tap never opens the dialog and is not time-limited, so each tap reaches the
                // listener.
                mQuestion.setAnswerList(answerList);


                ////////////////////////////////////////////
                // on item selected
                ////////////////////////////////////////////
                if (onRadioSelectedListener != null) {
                    onRadioSelectedListener.onItemSelected(v, mPosition, mQuestion, RADIO_NO);
                }
            });

            // Stores "n/a" but, unlike the Yes and No handlers, neither hides the keyboard nor
            // notifies the listener.
            applicablePanel.setOnClickListener(v -> {

                ////////////////////////////////////////////
                // radio buttons
                ////////////////////////////////////////////
                applicableRadioButton.setChecked(true);
                applicableTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                yesRadioButton.setChecked(false);
                yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                noRadioButton.setChecked(false);
                noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));

                ////////////////////////////////////////////
                // question
                ////////////////////////////////////////////
                List<SurveyAnswer> answerList = new ArrayList<>();
                SurveyAnswer answer = new SurveyAnswer("n/a");
                answerList.add(answer);
                mQuestion.setAnswerList(answerList);
            });
        }


        setupData();

        // Hiding happens after setupData, so a hidden row already reflects its stored answer when
        // shown again.
        if (mIsHidden) {
            radioButtonContentPanel.setVisibility(View.GONE);
        }

        return radioButtonContentPanel;
    }

    /**
     * Maps the stored answer text to the buttons case-insensitively: "No" and "Yes" select their
     * own buttons, and any other text, such as "n/a", selects not applicable. If several non-null
     * answers are present, the last one decides; a null or empty list clears all three.
     */
    public void setupData() {

        if (mQuestion.getAnswerList() != null && mQuestion.getAnswerList().size() > 0) {
            for (SurveyAnswer answer : mQuestion.getAnswerList()) {
                if (answer != null) {

                    // getAnswer is compared directly, so each non-null SurveyAnswer must carry
                    // non-null text.
                    if (answer.getAnswer().equalsIgnoreCase("No")) {
                        yesRadioButton.setChecked(false);
                        yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                        noRadioButton.setChecked(true);
                        noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                        applicableRadioButton.setChecked(false);
                        applicableTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));

                    } else if (answer.getAnswer().equalsIgnoreCase("Yes")) {
                        yesRadioButton.setChecked(true);
                        yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                        noRadioButton.setChecked(false);
                        noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                        applicableRadioButton.setChecked(false);
                        applicableTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));

                    } else {
                        yesRadioButton.setChecked(false);
                        yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                        noRadioButton.setChecked(false);
                        noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
                        applicableRadioButton.setChecked(true);
                        applicableTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                    }
                }
            }
        } else {
            yesRadioButton.setChecked(false);
            yesTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
            noRadioButton.setChecked(false);
            noTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
            applicableRadioButton.setChecked(false);
            applicableTextView.setTextColor(ContextCompat.getColor(mContext, R.color.color_edit_text_hint));
        }
    }


    /**
     * Shows or hides the whole row built by createLayout, which must have run first because the
     * panel field is set there.
     */
    public void showRadioButton() {
        radioButtonContentPanel.setVisibility(View.VISIBLE);
    }

    public void hideRadioButton() {
        radioButtonContentPanel.setVisibility(View.GONE);
    }

}
