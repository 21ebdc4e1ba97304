/*
 * Builds a labelled text input for a photo question and keeps the question's answer list in step
 * with the typed text. createLayout inflates the panel, wires the tooltip, focus and text
 * listeners, then calls setupData to load any saved answer. setupData, showEdittext and
 * hideEdittext use the views that createLayout assigns, so createLayout must run first. A shared
 * flag in SingletonUtil, which ImageCaptureUtil.setupData sets when the question already has
 * photos, decides three things: whether this panel is hidden, whether the question counts as
 * completed, and whether typed text is stored at all. Submitted or uploaded surveys get a
 * non-focusable field.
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

public class EditTextPhotoUtil {

    private EditText editText;
    private Question mQuestion;
    private AnimatedRobotoMediumTextView labelTextView;
    private LinearLayout editTextContentPanel;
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
     * Returns the inflated panel for the caller to place in a view tree. The question passed in
     * replaces any stored one and must not be null, since its text is read at once.
     */
    public View createLayout(final Context context, Question mQuestion){
        this.mQuestion = mQuestion;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        editTextContentPanel = (LinearLayout) inflater.inflate(R.layout.content_field_item_edit_text_photo, null);
        labelTextView = (AnimatedRobotoMediumTextView) editTextContentPanel.findViewById(R.id.textView_label);
        editText = (EditText) editTextContentPanel.findViewById(R.id.editText);

        final ImageView toolTipIcon = (ImageView) editTextContentPanel.findViewById(R.id.imageView_tooltip);
        labelTextView.setText(this.mQuestion.getQuestion());
        editText.setHint(this.mQuestion.getQuestion());
        labelTextView.setFocusable(false);
        if(!StringUtil.isNullOrEmpty(this.mQuestion.getTooltip())){
            toolTipIcon.setVisibility(View.VISIBLE);
            // The context is cast to BaseActivity only when the icon is tapped, so a context of
            // another type fails at that moment rather than during layout.
            toolTipIcon.setOnClickListener(v -> ((BaseActivity) context).startPdfDocumentViewerActivity(this.mQuestion.getTooltip(), true));
        }else{
            toolTipIcon.setVisibility(View.GONE);
        }

        // The label rises on focus but drops on blur only when the trimmed text is empty. A field
        // holding only spaces therefore loses its raised label too.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                labelTextView.slideUp();
            }else{
                if(editText.getText().toString().trim().length() == 0){
                    labelTextView.slideDown();
                }
            }
        });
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
                // No text answer is kept while the photo field hides this input
                List<SurveyAnswer> surveyAnswerList = null;
                // The flag is read on every edit. Each change either stores a one-element list
                // holding the full text or sets the answer list to null.
                if(!SingletonUtil.getInstance().isHiddenPhotoEdittext()) {
                    surveyAnswerList = new ArrayList<>();
                    SurveyAnswer surveyAnswer = new SurveyAnswer(val);
                    surveyAnswerList.add(surveyAnswer);
                }
                EditTextPhotoUtil.this.mQuestion.setAnswerList(surveyAnswerList);
            }
        });


        // setupData runs after the listeners are attached, so its setText calls already pass
        // through the watcher above and rewrite the answer list.
        setupData();

        // This check comes after setupData, so a restored answer is still shown while further
        // editing is blocked.
        if(SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED || SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED){
            editText.setFocusable(false);
        }
        return editTextContentPanel;
    }
    /**
     * Restores the saved answer into the field, then applies the shared hidden flag to the panel's
     * visibility and the question's completion state.
     */
    public void setupData(){
        if(this.mQuestion.getAnswerList() != null && this.mQuestion.getAnswerList().size() > 0){
            List<SurveyAnswer> surveyAnswerList = this.mQuestion.getAnswerList();

            // Each non-null answer overwrites the field, so the last one shows. With answers [a,
            // null, b] the field reads b.
            for(SurveyAnswer surveyAnswer : surveyAnswerList){
                if(surveyAnswer == null){
                    continue;
                }
                editText.setText(surveyAnswer.getAnswer());
            }

        }else{
            // Clearing also fires the watcher. With the hidden flag off, the question ends up
            // holding a single empty-string answer rather than null.
            editText.setText("");
        }

        // When the flag is set, the question is marked completed and the panel hidden. Otherwise
        // it is marked not completed and shown, whatever text was restored.
        if(SingletonUtil.getInstance().isHiddenPhotoEdittext()){
            this.mQuestion.setCompleted(true);
            this.editTextContentPanel.setVisibility(View.GONE);
        }else{
            this.mQuestion.setCompleted(false);
            this.editTextContentPanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Only toggles visibility; unlike setupData, it leaves the completion state and the shared
     * flag untouched.
     */
    public void showEdittext(){
        this.editTextContentPanel.setVisibility(View.VISIBLE);
    }
    public void hideEdittext(){
        this.editTextContentPanel.setVisibility(View.GONE);
    }
}
