package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped answer to a question: text, option, coordinate list or image URL. answerImage
 * holds the photos of a forest/peat photo point; imageFilePath the local photo of a photo answer.
 */
public class SurveyAnswer {

    @SerializedName("answer")
    private String answer;

    @SerializedName("answer_image")
    private List<SurveyImage> answerImage;

    @SerializedName("image_file_path")
    private String imageFilePath;

    public SurveyAnswer() {
    }

    public SurveyAnswer(String answer) {
        this.answer = answer;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public List<SurveyImage> getAnswerImage() {
        return answerImage;
    }

    public void setAnswerImage(List<SurveyImage> answerImage) {
        this.answerImage = answerImage;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }
}
