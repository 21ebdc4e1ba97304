/*
 * Maps a survey record to and from JSON through Gson: annotated fields take their snake_case keys,
 * and unannotated ones use the field name as the key. One instance can carry two overlapping
 * shapes, a server record (title, current plantation size, flat answer, location, image and
 * expansion lists) and a submission shape (survey_title, size_of_plantation, type, farmer and a
 * tree of QuestionAnswer). Timestamps stay as raw strings, never parsed here. A key missing from
 * the JSON leaves its field at the Java default, 0 for the numbers and null for the strings, lists
 * and farmer.
 */
package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Survey {

    @SerializedName("id")
    private int id;
    @SerializedName("farmer_id")
    private int farmerId;
    @SerializedName("survey_identifier_id")
    private int surveyIdentifierId;
    @SerializedName("title")
    private String title;
    /**
     * Kept as an int rather than a boolean, so whatever number the JSON carries is stored as is;
     * code reading it must decide which values count as rejected.
     */
    @SerializedName("is_rejected")
    private int isRejected;
    @SerializedName("rejected_reason")
    private String rejectedReason;
    /**
     * The three timestamps are plain strings in whatever format the JSON uses, so sorting or
     * comparing them needs explicit parsing.
     */
    @SerializedName("survey_created_at")
    private String surveyCreatedAt;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("rejected_at")
    private String rejectedAt;
    /**
     * A float, so a JSON number is read with float precision; size_of_plantation below is a
     * separate field under a different key.
     */
    @SerializedName("size_of_current_plantation")
    private float sizeOfCurrentPlantation;

    /**
     * Flat lists of linked records; each is null, not empty, when its key is absent.
     */
    @SerializedName("expansion_slot")
    private List<ExpansionSlot> expansionSlotList;
    @SerializedName("survey_location")
    private List<SurveyLocation> surveyLocationList;
    @SerializedName("survey_image")
    private List<SurveyImage> surveyImagesList;
    @SerializedName("survey_answer")
    private List<SurveyAnswer> surveyAnswerList;

    /**
     * No annotation, so Gson uses the key "farmer" and fills it with a nested object.
     */
    private Farmer farmer;
    /**
     * Named in snake_case so that the field name itself serves as the JSON key "type_of_survey".
     */
    private int type_of_survey;
    /**
     * Read and written under the key "survey_title", apart from title above, so the two can hold
     * different text.
     */
    private String survey_title;
    private float size_of_plantation;
    @SerializedName("start_date")
    private String startDate;
    /**
     * The question tree is stored under the key "survey", apart from the flat survey_answer list;
     * code must know which of the two a given payload fills.
     */
    private List<QuestionAnswer> survey;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFarmerId() {
        return farmerId;
    }

    public void setFarmerId(int farmerId) {
        this.farmerId = farmerId;
    }

    public int getSurveyIdentifierId() {
        return surveyIdentifierId;
    }

    public void setSurveyIdentifierId(int surveyIdentifierId) {
        this.surveyIdentifierId = surveyIdentifierId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getSurveyCreatedAt() {
        return surveyCreatedAt;
    }

    public void setSurveyCreatedAt(String surveyCreatedAt) {
        this.surveyCreatedAt = surveyCreatedAt;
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

    public float getSizeOfCurrentPlantation() {
        return sizeOfCurrentPlantation;
    }

    public void setSizeOfCurrentPlantation(float sizeOfCurrentPlantation) {
        this.sizeOfCurrentPlantation = sizeOfCurrentPlantation;
    }

    public List<ExpansionSlot> getExpansionSlotList() {
        return expansionSlotList;
    }

    public void setExpansionSlotList(List<ExpansionSlot> expansionSlotList) {
        this.expansionSlotList = expansionSlotList;
    }

    public List<SurveyLocation> getSurveyLocationList() {
        return surveyLocationList;
    }

    public void setSurveyLocationList(List<SurveyLocation> surveyLocationList) {
        this.surveyLocationList = surveyLocationList;
    }

    public List<SurveyImage> getSurveyImagesList() {
        return surveyImagesList;
    }

    public void setSurveyImagesList(List<SurveyImage> surveyImagesList) {
        this.surveyImagesList = surveyImagesList;
    }

    public List<SurveyAnswer> getSurveyAnswerList() {
        return surveyAnswerList;
    }

    public void setSurveyAnswerList(List<SurveyAnswer> surveyAnswerList) {
        this.surveyAnswerList = surveyAnswerList;
    }

    public Farmer getFarmer() {
        return farmer;
    }

    public void setFarmer(Farmer farmer) {
        this.farmer = farmer;
    }

    public int getType_of_survey() {
        return type_of_survey;
    }

    public void setType_of_survey(int type_of_survey) {
        this.type_of_survey = type_of_survey;
    }

    public String getSurvey_title() {
        return survey_title;
    }

    public void setSurvey_title(String survey_title) {
        this.survey_title = survey_title;
    }

    public float getSize_of_plantation() {
        return size_of_plantation;
    }

    public void setSize_of_plantation(float size_of_plantation) {
        this.size_of_plantation = size_of_plantation;
    }

    public List<QuestionAnswer> getSurvey() {
        return survey;
    }

    public void setSurvey(List<QuestionAnswer> survey) {
        this.survey = survey;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
