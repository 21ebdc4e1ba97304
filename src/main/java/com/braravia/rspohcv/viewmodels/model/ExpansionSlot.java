/*
 * Carries one expansion slot of a field survey as read through Gson, together with values the app
 * fills in itself. Fields with @SerializedName are bound to the listed JSON keys. The rest have no
 * annotation, so they are set only through setters or through Gson's own field naming. Several
 * values appear in both groups as separate fields, and nothing here keeps the two copies equal.
 * The class has no logic beyond getters and setters.
 */
package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExpansionSlot {

    @SerializedName("id")
    private int id;

    @SerializedName("survey_id")
    private int surveyId;

    @SerializedName("title")
    private String title;

    @SerializedName("risk_level")
    private String riskLevel;

    /**
     * Kept as an int rather than a boolean, so callers test it against a number; a missing key
     * leaves it 0.
     */
    @SerializedName("is_rejected")
    private int isRejected;

    @SerializedName("rejected_reason")
    private String rejectedReason;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("rejected_at")
    private String rejectedAt;

    /**
     * A float, so a missing key leaves 0.0f, and values beyond about seven significant digits lose
     * precision.
     */
    @SerializedName("size_of_proposed_expansion")
    private float sizeOfProposedExpansion;

    @SerializedName("hcv_1_3")
    private String hcv1_3;

    @SerializedName("hcv_4")
    private String hcv4;

    @SerializedName("hcv_4_no_go")
    private String hcv4NoGo;

    @SerializedName("hcv_5_6")
    private String hcv5_6;

    @SerializedName("survey_image")
    private List<SurveyImage> surveyImageList;

    @SerializedName("survey_answer")
    private List<SurveyAnswer> surveyAnswerList;

    @SerializedName("survey_location")
    private List<SurveyLocation> surveyLocationList;

    /**
     * Bound to the JSON key expansionQuestionArray and holds Question objects, even though its
     * accessors are named getQuestionAnswerList and setQuestionAnswerList.
     */
    @SerializedName("expansionQuestionArray")
    private List<Question> questionAnswerList;

    private List<ForestPeatArea> forestAreaList;

    private List<ForestPeatArea> peatAreaList;

    /**
     * Separate from title, so setting one leaves the other unchanged. The same holds for
     * expansion_id against id and for size_of_proposed against sizeOfProposedExpansion.
     */
    private String expansion_title;

    private int expansion_id;

    private float size_of_proposed;

    /**
     * Holds QuestionAnswer objects, a different type from the Question list above; getQuestion
     * returns this list, not questionAnswerList.
     */
    private List<QuestionAnswer> question;

    /**
     * A plain string with no annotation; nothing here derives it from the hcv fields.
     */
    private String hcvProbability;


    /**
     * Gson calls this no-argument constructor, so every list field starts as null and stays null
     * when its key is missing from the JSON.
     */
    public ExpansionSlot() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(int surveyId) {
        this.surveyId = surveyId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }

    public int getIsRejected() {
        return isRejected;
    }

    public void setIsRejected(int isRejected) {
        this.isRejected = isRejected;
    }

    public String getRejectedReason() {
        return rejectedReason;
    }

    public void setRejectedReason(String rejectedReason) {
        this.rejectedReason = rejectedReason;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getRejectedAt() {
        return rejectedAt;
    }

    public void setRejectedAt(String rejectedAt) {
        this.rejectedAt = rejectedAt;
    }

    public float getSizeOfProposedExpansion() {
        return sizeOfProposedExpansion;
    }

    public void setSizeOfProposedExpansion(float sizeOfProposedExpansion) {
        this.sizeOfProposedExpansion = sizeOfProposedExpansion;
    }

    public String getHcv1_3() {
        return hcv1_3;
    }

    public void setHcv1_3(String hcv1_3) {
        this.hcv1_3 = hcv1_3;
    }

    public String getHcv4() {
        return hcv4;
    }

    public void setHcv4(String hcv4) {
        this.hcv4 = hcv4;
    }

    public String getHcv4NoGo() {
        return hcv4NoGo;
    }

    public void setHcv4NoGo(String hcv4NoGo) {
        this.hcv4NoGo = hcv4NoGo;
    }

    public String getHcv5_6() {
        return hcv5_6;
    }

    public void setHcv5_6(String hcv5_6) {
        this.hcv5_6 = hcv5_6;
    }

    public List<SurveyAnswer> getSurveyAnswerList() {
        return surveyAnswerList;
    }

    public void setSurveyAnswerList(List<SurveyAnswer> surveyAnswerList) {
        this.surveyAnswerList = surveyAnswerList;
    }

    public List<SurveyImage> getSurveyImageList() {
        return surveyImageList;
    }

    public void setSurveyImageList(List<SurveyImage> surveyImageList) {
        this.surveyImageList = surveyImageList;
    }

    public List<SurveyLocation> getSurveyLocationList() {
        return surveyLocationList;
    }

    public void setSurveyLocationList(List<SurveyLocation> surveyLocationList) {
        this.surveyLocationList = surveyLocationList;
    }

    public List<ForestPeatArea> getForestAreaList() {
        return forestAreaList;
    }

    public void setForestAreaList(List<ForestPeatArea> forestAreaList) {
        this.forestAreaList = forestAreaList;
    }

    public List<ForestPeatArea> getPeatAreaList() {
        return peatAreaList;
    }

    public void setPeatAreaList(List<ForestPeatArea> peatAreaList) {
        this.peatAreaList = peatAreaList;
    }

    public int getExpansion_id() {
        return expansion_id;
    }

    public void setExpansion_id(int expansion_id) {
        this.expansion_id = expansion_id;
    }

    public String getExpansion_title() {
        return expansion_title;
    }

    public void setExpansion_title(String expansion_title) {
        this.expansion_title = expansion_title;
    }

    public float getSize_of_proposed() {
        return size_of_proposed;
    }

    public void setSize_of_proposed(float size_of_proposed) {
        this.size_of_proposed = size_of_proposed;
    }

    public List<QuestionAnswer> getQuestion() {
        return question;
    }

    public void setQuestion(List<QuestionAnswer> question) {
        this.question = question;
    }

    public String getHcvProbability() {
        return hcvProbability;
    }

    public void setHcvProbability(String hcvProbability) {
        this.hcvProbability = hcvProbability;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this object.
     */
    public List<Question> getQuestionAnswerList() {
        return questionAnswerList;
    }

    public void setQuestionAnswerList(List<Question> questionAnswerList) {
        this.questionAnswerList = questionAnswerList;
    }
}
