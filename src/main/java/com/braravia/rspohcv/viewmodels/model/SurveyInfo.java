package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped field survey detail: the survey row and its questions with their answers. For a
 * 7.3 survey the first question holds the expansion plot's questions.
 */
public class SurveyInfo {

    @SerializedName("survey")
    private Survey survey;

    @SerializedName("question_and_answer_list")
    private List<Question> questionAndAnswerList;

    public SurveyInfo() {
    }

    public Survey getSurvey() {
        return survey;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public List<Question> getQuestionAndAnswerList() {
        return questionAndAnswerList;
    }

    public void setQuestionAndAnswerList(List<Question> questionAndAnswerList) {
        this.questionAndAnswerList = questionAndAnswerList;
    }
}
