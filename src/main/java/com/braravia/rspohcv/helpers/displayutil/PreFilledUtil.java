/*
 * Builds a read-only text row that only displays a question's stored answer, with an optional
 * tooltip. createLayout inflates the row and calls setupData, and updateQuestionAnswer replaces
 * the answer with a single entry and refreshes the display. No tap handler is attached to the
 * field. The shown value changes only through updateQuestionAnswer, or through setmQuestion
 * followed by setupData.
 */
package com.braravia.rspohcv.helpers.displayutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.helpers.widget.AnimatedRobotoMediumTextView;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.views.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PreFilledUtil {

    private Question mQuestion;
    private AnimatedRobotoMediumTextView preFilledLabelTextView;
    private EditText preFilledEditText;
    private Context mContext;
    private int mPosition;

    private final long lastClickTime = 0;

    public PreFilledUtil() {

    }

    public Question getmQuestion() {
        return mQuestion;
    }

    public void setmQuestion(Question mQuestion) {
        this.mQuestion = mQuestion;
    }

    /**
     * The row is inflated without a parent, so the caller must attach the returned view. The
     * tooltip tap casts the cached context to BaseActivity.
     */
    public View createLayout(Context context, int position, Question question) {

        this.mContext = context;
        this.mQuestion = question;

        LinearLayout result = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.content_field_item_edit_text, null);
        preFilledLabelTextView = (AnimatedRobotoMediumTextView) result.findViewById(R.id.textView_label);
        preFilledEditText = (EditText) result.findViewById(R.id.editText);
        ImageView tooltipImageView = (ImageView) result.findViewById(R.id.imageView_tooltip);
        preFilledLabelTextView.setText(question.getQuestion());
        preFilledEditText.setHint(question.getQuestion());
        preFilledEditText.setFocusable(false);
        if (!StringUtil.isNullOrEmpty(question.getTooltip())) {
            tooltipImageView.setVisibility(View.VISIBLE);
            tooltipImageView.setOnClickListener(v -> {
                ((BaseActivity)mContext).startPdfDocumentViewerActivity(mQuestion.getTooltip(), true);
            });
        } else {
            tooltipImageView.setVisibility(View.GONE);
        }

        setupData();
        return result;
    }

    /**
     * The last non-null answer wins. With a null or empty list nothing is written, so the earlier
     * text and label visibility remain.
     */
    public void setupData(){
        if(mQuestion.getAnswerList() != null && mQuestion.getAnswerList().size() > 0){
            for(SurveyAnswer answer : mQuestion.getAnswerList()){
                if(answer != null) {
                    String ansVal = answer.getAnswer();
                    // Only for this identifier is the answer reformatted: the final character is
                    // dropped, then each space becomes a comma and a space. For example, "Red Blue
                    // " becomes "Red Blue" and then "Red, Blue".
                    if (mQuestion.getIdentifier().equalsIgnoreCase("hcv_1_3_probability_9")) {
                        if (!ansVal.isEmpty()) ansVal = ansVal.substring(0, ansVal.length()-1);
                        ansVal = ansVal.replaceAll(" ", ", ");
                    }

                    preFilledEditText.setText(ansVal);
                    preFilledLabelTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Always stores a one-element list, even for empty text, so setupData then shows an empty
     * string with the label visible.
     */
    public void updateQuestionAnswer(String text) {
        List<SurveyAnswer> answerList = new ArrayList<>();
        SurveyAnswer answer = new SurveyAnswer(text);
        answerList.add(answer);
        mQuestion.setAnswerList(answerList);

        setupData();
    }
}
