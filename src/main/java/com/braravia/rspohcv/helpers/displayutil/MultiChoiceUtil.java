/*
 * Builds a read-only text row for a multiple-choice survey question and keeps it in step with the
 * question's stored answer. createLayout inflates the row and wires the tooltip. Unless the survey
 * status is submitted or uploaded, it also adds a tap handler that opens
 * MultipleChoiceListActivity for a result. The chosen text comes back through
 * updateQuestionAnswer, which rewrites the answer list and calls setupData to refresh the field
 * and label. The question, context and views are fields set by createLayout, so it must run before
 * setupData or updateQuestionAnswer.
 */
package com.braravia.rspohcv.helpers.displayutil;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.views.activity.BaseActivity;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;
import com.braravia.rspohcv.views.activity.MultipleChoiceListActivity;
import com.braravia.rspohcv.views.activity.SurveyDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceUtil{

    private Question mQuestion;
    private AnimatedRobotoMediumTextView preFilledMultiChoiceLabelTextView;
    private EditText preFilledMultiChoiceEditText;
    private Context mContext;
    private int mPosition;

    public MultiChoiceUtil() {

    }

    public Question getmQuestion() {
        return mQuestion;
    }

    public void setmQuestion(Question mQuestion) {
        this.mQuestion = mQuestion;
    }

    /**
     * Context, position and question are cached first because the click lambdas read these fields
     * later, not the arguments. The view is inflated with no parent, so the caller must attach the
     * returned row.
     */
    public View createLayout(Context context, int position, Question question) {

        this.mContext = context;
        this.mQuestion = question;
        this.mPosition = position;

        LinearLayout result = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.content_field_item_edit_text, null);
        preFilledMultiChoiceLabelTextView = (AnimatedRobotoMediumTextView) result.findViewById(R.id.textView_label);
        preFilledMultiChoiceEditText = (EditText) result.findViewById(R.id.editText);
        ImageView tooltipImageView = (ImageView) result.findViewById(R.id.imageView_tooltip);
        preFilledMultiChoiceLabelTextView.setText(mQuestion.getQuestion());
        preFilledMultiChoiceEditText.setHint(mQuestion.getQuestion());
        // Not focusable, so no keyboard opens and a tap only reaches the click listener below.
        preFilledMultiChoiceEditText.setFocusable(false);
        if (!StringUtil.isNullOrEmpty(mQuestion.getTooltip())) {
            tooltipImageView.setVisibility(View.VISIBLE);
            // The cast requires the context to be a BaseActivity whenever a tooltip is present.
            tooltipImageView.setOnClickListener(v -> {
                ((BaseActivity)mContext).startPdfDocumentViewerActivity(mQuestion.getTooltip(), true);
            });
        } else {
            tooltipImageView.setVisibility(View.GONE);
        }

        // dropdown
        if (SingletonUtil.getInstance().getStatus() != BaseDisplayActivity.STATUS_SUBMITTED &&
            SingletonUtil.getInstance().getStatus() != BaseDisplayActivity.STATUS_UPLOADED) {

            // Attached only while the survey can still be edited; for a submitted or uploaded
            // survey, taps on the field do nothing.
            preFilledMultiChoiceEditText.setOnClickListener(v -> {

                // Mis-clicking prevention, using threshold of 2000 ms
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                // Time is recorded only for accepted taps: after a tap accepted at 10000 ms, a tap
                // at 11500 ms is ignored (1500 < 2000) and one at 12100 ms is accepted.
                lastClickTime = SystemClock.elapsedRealtime();

                // Records which row was tapped in the shared SingletonUtil before the list screen
                // opens.
                SingletonUtil.getInstance().setSelectedPosition(mPosition);

                String answer = "";
                // The first stored answer is passed as the current selection, or an empty string
                // when there is no answer list.
                if (mQuestion.getAnswerList() != null) {
                    answer = mQuestion.getAnswerList().get(0).getAnswer();
                }

                Intent intent = MultipleChoiceListActivity.startActivity(mContext, mQuestion.getDropdownAnswerList(), answer);
                ((BaseActivity)mContext).startActivityForResult(intent, SurveyDetailActivity.REQUEST_MULTI_CHOICE);
            });
        }

        setupData();
        return result;
    }

    /**
     * Read and written only inside the click lambda; starting at 0 lets the first tap pass unless
     * the device has been up for less than 2000 ms.
     */
    private long lastClickTime = 0;

    /**
     * Shows the last non-null answer in the list and reveals the floating label; a null or empty
     * list clears the field and hides the label.
     */
    public void setupData(){
        if(mQuestion.getAnswerList() != null && mQuestion.getAnswerList().size() > 0){
            for(SurveyAnswer answer : mQuestion.getAnswerList()){
                if(answer != null) {
                    preFilledMultiChoiceEditText.setText(answer.getAnswer());
                    preFilledMultiChoiceLabelTextView.setVisibility(View.VISIBLE);
                }
            }
        }else{
            preFilledMultiChoiceEditText.setText("");
            preFilledMultiChoiceLabelTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Empty text stores null rather than an empty list, and setupData treats that as unanswered.
     * For example, "Option B" becomes a one-element list, and the field then shows "Option B" with
     * its label visible.
     */
    public void updateQuestionAnswer(String text) {
        if (text.length() > 0) {
            List<SurveyAnswer> answerList = new ArrayList<>();
            SurveyAnswer answer = new SurveyAnswer(text);
            answerList.add(answer);
            mQuestion.setAnswerList(answerList);

        } else {
            mQuestion.setAnswerList(null);
        }

        setupData();
    }
}
