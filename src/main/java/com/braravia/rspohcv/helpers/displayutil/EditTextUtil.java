/*
 * Builds a labelled free-text input for a question and mirrors its text into the question's answer
 * list. createLayout inflates the panel, wires the tooltip, text and focus listeners, then calls
 * setupData to restore a saved answer. setupData uses the field that createLayout assigns, so it
 * must not be called before it. Non-empty text is stored as a one-element answer list and empty
 * text as null, and the floating label slides with content and focus. For submitted or uploaded
 * surveys the label is shown and the field is made non-focusable.
 */
package com.braravia.rspohcv.helpers.displayutil;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.ArrayList;
import java.util.List;

public class EditTextUtil {

    private EditText editText;
    private Question mQuestion;
    private AnimatedRobotoMediumTextView labelTextView;

    public Question getmQuestion() {
        return mQuestion;
    }

    public void setmQuestion(Question mQuestion) {
        this.mQuestion = mQuestion;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    /**
     * The panel is created fresh on each call and not kept in a field, so only the returned view
     * gives later access to it.
     */
    public View createLayout(final Context context, Question mQuestion){
        this.mQuestion = mQuestion;


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout editTextContentPanel = (LinearLayout) inflater.inflate(R.layout.content_field_item_edit_text, null);
        labelTextView = (AnimatedRobotoMediumTextView) editTextContentPanel.findViewById(R.id.textView_label);
        editText = (EditText) editTextContentPanel.findViewById(R.id.editText);
        final ImageView toolTipIcon = (ImageView) editTextContentPanel.findViewById(R.id.imageView_tooltip);

        labelTextView.setText(this.mQuestion.getQuestion());
        editText.setHint(this.mQuestion.getQuestion());
        if(!StringUtil.isNullOrEmpty(this.mQuestion.getTooltip())){
            toolTipIcon.setVisibility(View.VISIBLE);
            toolTipIcon.setOnClickListener(v -> ((BaseActivity) context).startPdfDocumentViewerActivity(this.mQuestion.getTooltip(), true));
        }else{
            toolTipIcon.setVisibility(View.GONE);
        }
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String val = s.toString();
                // Length is checked untrimmed here, so text of only spaces is still stored as an
                // answer. The focus listener treats the same text as empty and lowers the label on
                // blur.
                if (val.length() > 0) {
                    labelTextView.slideUp();

                    List<SurveyAnswer> surveyAnswerList = new ArrayList<>();
                    SurveyAnswer surveyAnswer = new SurveyAnswer(val);
                    surveyAnswerList.add(surveyAnswer);

                    EditTextUtil.this.mQuestion.setAnswerList(surveyAnswerList);
                } else {
                    labelTextView.slideDown();
                    EditTextUtil.this.mQuestion.setAnswerList(null);
                }
            }
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                labelTextView.slideUp();
            }else{
                if(editText.getText().toString().trim().length() == 0){
                    labelTextView.slideDown();
                }
            }
        });


        // Called after both listeners are attached, so restoring text through setText also raises
        // the label and rewrites the answer list via the watcher.
        setupData();

        if(SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED || SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED){
            // For read-only statuses the label is forced visible even when no answer was restored.
            labelTextView.setVisibility(View.VISIBLE);
            editText.setFocusable(false);
        }
        return editTextContentPanel;
    }

    /**
     * With a null or empty answer list the field is left as inflated, so no empty answer is
     * written back, unlike in EditTextPhotoUtil.
     */
    public void setupData(){
        if(this.mQuestion.getAnswerList() != null && this.mQuestion.getAnswerList().size() > 0){

            List<SurveyAnswer> surveyAnswerList = this.mQuestion.getAnswerList();

            // Each setText fires afterTextChanged, which passes a new list to setAnswerList. The
            // loop keeps walking the list fetched above. With [x, null, y], y ends up shown and
            // passed to setAnswerList last.
            for(SurveyAnswer surveyAnswer : surveyAnswerList){
                if(surveyAnswer == null){
                    continue;
                }
                editText.setText(surveyAnswer.getAnswer());
                // The label is made visible only for text that still has content after trimming.
                if(editText.getText().toString().trim().length() > 0){
                    labelTextView.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
