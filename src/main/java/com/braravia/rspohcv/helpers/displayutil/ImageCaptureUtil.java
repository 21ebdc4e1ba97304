/*
 * Shows a question's photos as a horizontal strip and keeps them in step with the question's
 * answer list. createLayout builds the RecyclerView and its adapter, then setupData turns each
 * non-null answer into a SurveyImage, preferring the answer text as a URL over a local file path.
 * setupData also sets the SingletonUtil hidden-photo-text flag read by EditTextPhotoUtil: true
 * when answers exist, false otherwise. updateQuestionAnswer adds a new capture and removePhoto
 * rebuilds the answers from the remaining images. Both end by calling setupData, so createLayout
 * must have run first.
 */
package com.braravia.rspohcv.helpers.displayutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.SingletonUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.SurveyAnswer;
import com.braravia.rspohcv.viewmodels.model.SurveyImage;
import com.braravia.rspohcv.views.activity.BaseDisplayActivity;
import com.braravia.rspohcv.views.adapter.NewImageRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImageCaptureUtil {

    private NewImageRecyclerViewAdapter imageRecyclerViewAdapter;
    private Question mQuestion;
    /**
     * Position given to createLayout; here it is passed only to the adapter.
     */
    private int mPositon;
    /**
     * A new list is created on every setupData call rather than this one being cleared.
     */
    private List<SurveyImage> surveyImageList = new ArrayList<>();

    public Question getmQuestion() {
        return mQuestion;
    }

    public void setmQuestion(Question mQuestion) {
        this.mQuestion = mQuestion;
    }

    private LinearLayout imageDocumentationContentPanel;

    public View createLayout(final Context context, int mPositon, Question mQuestion){

        this.mQuestion = mQuestion;
        this.mPositon = mPositon;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageDocumentationContentPanel = (LinearLayout) inflater.inflate(R.layout.content_field_image, null);
        TextView titleTextView = (TextView) imageDocumentationContentPanel.findViewById(R.id.textView_image_documentation_instruction);
        RecyclerView capturePhotoRecyclerView = (RecyclerView) imageDocumentationContentPanel.findViewById(R.id.recyclerView_captured_photo);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        capturePhotoRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter receives this same Question object, so both work on one answer list.
        imageRecyclerViewAdapter = new NewImageRecyclerViewAdapter(context, this.mPositon, this.mQuestion, 0, false, 0);
        capturePhotoRecyclerView.setAdapter(imageRecyclerViewAdapter);
        imageRecyclerViewAdapter.notifyDataSetChanged();
        titleTextView.setText(this.mQuestion.getQuestion());

        // setupData needs the adapter created above, so it must come after it.
        setupData();
        return imageDocumentationContentPanel;
    }

    public void setupData(){

        if(this.mQuestion.getAnswerList() != null && this.mQuestion.getAnswerList().size() > 0){

            List<SurveyAnswer> surveyAnswerList = this.mQuestion.getAnswerList();
            surveyImageList = new ArrayList<>();

            for(SurveyAnswer surveyAnswer : surveyAnswerList){
                if(surveyAnswer == null){
                    continue;
                }
                SurveyImage surveyImage = new SurveyImage();
                // An answer with both text and a file path yields an image with only the URL. An
                // answer with neither still adds an empty SurveyImage.
                if(!StringUtil.isNullOrEmpty(surveyAnswer.getAnswer())) {
                    surveyImage.setImageUrl(surveyAnswer.getAnswer());
                }else if(!StringUtil.isNullOrEmpty(surveyAnswer.getImageFilePath())){
                    surveyImage.setImageFilePath(surveyAnswer.getImageFilePath());
                }
                surveyImageList.add(surveyImage);

            }
            imageRecyclerViewAdapter.setSurveyImageList(surveyImageList);
            imageRecyclerViewAdapter.addCaptureImage();
            imageRecyclerViewAdapter.notifyDataSetChanged();
            // The flag carries no question, so each setupData call overwrites the value left by
            // any earlier one.
            SingletonUtil.getInstance().setHiddenPhotoEdittext(true);

        }else{
            this.surveyImageList = new ArrayList<>();
            imageRecyclerViewAdapter.setSurveyImageList(this.surveyImageList);
            imageRecyclerViewAdapter.addCaptureImage();
            imageRecyclerViewAdapter.notifyDataSetChanged();
            SingletonUtil.getInstance().setHiddenPhotoEdittext(false);
        }
        if(SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_SUBMITTED || SingletonUtil.getInstance().getStatus() == BaseDisplayActivity.STATUS_UPLOADED) {

            if (this.mQuestion.getAnswerList() != null && this.mQuestion.getAnswerList().size() > 0) {
                // List.remove(Object) drops only the first null entry of the list the adapter
                // returns, if there is one. The panel stays visible only when answers exist.
                this.imageRecyclerViewAdapter.getSurveyImageList().remove(null);
                imageRecyclerViewAdapter.notifyDataSetChanged();
                imageDocumentationContentPanel.setVisibility(View.VISIBLE);
            }else{
                imageDocumentationContentPanel.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Takes the newest capture path from SingletonUtil, so that path must be set before this call.
     */
    public void updateQuestionAnswer(){
        if(mQuestion.getAnswerList() == null){
            mQuestion.setAnswerList(new ArrayList<>());
        }
        SurveyAnswer surveyAnswer = new SurveyAnswer();
        surveyAnswer.setImageFilePath(SingletonUtil.getInstance().getNewSurveyImagePath());

        // Newest photo goes first; the oldest is dropped once six are reached
        this.mQuestion.getAnswerList().add(0, surveyAnswer);
        // Starting from five answers, the insert makes six, so the last is removed and five remain
        // with the new one first. A list already above five loses only one entry per call.
        if(mQuestion.getAnswerList().size() >= 6){
            mQuestion.getAnswerList().remove((mQuestion.getAnswerList().size() - 1));
        }
        setupData();
    }

    public void removePhoto(List<SurveyImage> surveyImageList){
        if (surveyImageList.size() == 0){
            // An empty image list sets the answers to null rather than an empty list; setupData
            // handles both the same way.
            this.mQuestion.setAnswerList(null);
        } else {
            this.mQuestion.setAnswerList(new ArrayList<>());
            for(SurveyImage surveyImage : surveyImageList){
                SurveyAnswer surveyAnswer = new SurveyAnswer();
                // An uploaded photo keeps its URL as the answer, a new one its file path.
                surveyAnswer.setAnswer(surveyImage.getImageUrl());
                surveyAnswer.setImageFilePath(surveyImage.getImageFilePath());
                // Adding at the current size appends, so the answers keep the image list's order.
                this.mQuestion.getAnswerList().add(this.mQuestion.getAnswerList().size(), surveyAnswer);
            }
        }
        setupData();
    }
}
