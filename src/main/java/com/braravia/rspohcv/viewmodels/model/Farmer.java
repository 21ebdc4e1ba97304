/*
 * Models a farmer as read through Gson, together with counts and survey lists the app attaches
 * later. Annotated fields map to JSON keys, while amountOfDraftSurvey and the three survey lists
 * have no annotation and are filled through setters. Only two methods do more than return a field:
 * getRegisterNo turns null into an empty string, and getFullName joins the two name parts through
 * StringUtil.
 */
package com.braravia.rspohcv.viewmodels.model;

import com.braravia.rspohcv.helpers.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Farmer {

    @SerializedName("id")
    private int id;

    @SerializedName("data_collector_id")
    private int dataCollectorId;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("register_no")
    private String registerNo;

    @SerializedName("location")
    private String location;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("amount_of_survey")
    private int amountOfSurvey;

    @SerializedName("total_size_of_field")
    private float totalSizeOfField;

    /**
     * Kept as an int flag, unlike communalLand, which is a boolean; a missing key leaves it 0.
     */
    @SerializedName("is_flagged")
    private int isFlagged;

    @SerializedName("recent_survey_submitted_at")
    private String recentSurveySubmittedAt;

    @SerializedName("number_of_rejected_survey")
    private int numberOfRejectedSurvey;

    @SerializedName("communal_land")
    private boolean communalLand;

    /**
     * Counted separately from amountOfSurvey. Nothing here links the two totals or checks either
     * one against the list sizes.
     */
    private int amountOfDraftSurvey;

    private List<FieldSurvey> fieldSurveyList;

    /**
     * Read and written through getFieldSurveyUploadedList and setFieldSurveyUploadedList, whose
     * names put the words in a different order from the field name.
     */
    private List<FieldSurvey> fieldUploadedSurveyList;

    private List<Survey> surveyList;

    /**
     * Gson uses this constructor to build instances, so unset int and float fields read 0 and
     * unset lists read null.
     */
    public Farmer() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDataCollectorId() {
        return dataCollectorId;
    }

    public void setDataCollectorId(int dataCollectorId) {
        this.dataCollectorId = dataCollectorId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Never returns null. A farmer with no register number yields an empty string, so callers can
     * call string methods on the result, and any stored value passes through unchanged.
     */
    public String getRegisterNo() {
        if (registerNo == null) {
            return "";
        } else {
            return registerNo;
        }
    }

    /**
     * Stores null as given; the null-to-empty mapping happens only on read.
     */
    public void setRegisterNo(String registerNo) {
        this.registerNo = registerNo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getAmountOfSurvey() {
        return amountOfSurvey;
    }

    public void setAmountOfSurvey(int amountOfSurvey) {
        this.amountOfSurvey = amountOfSurvey;
    }

    public float getTotalSizeOfField() {
        return totalSizeOfField;
    }

    public void setTotalSizeOfField(float totalSizeOfField) {
        this.totalSizeOfField = totalSizeOfField;
    }

    public int getIsFlagged() {
        return isFlagged;
    }

    public void setIsFlagged(int isFlagged) {
        this.isFlagged = isFlagged;
    }

    public String getRecentSurveySubmittedAt() {
        return recentSurveySubmittedAt;
    }

    public void setRecentSurveySubmittedAt(String recentSurveySubmittedAt) {
        this.recentSurveySubmittedAt = recentSurveySubmittedAt;
    }

    public int getNumberOfRejectedSurvey() {
        return numberOfRejectedSurvey;
    }

    public void setNumberOfRejectedSurvey(int numberOfRejectedSurvey) {
        this.numberOfRejectedSurvey = numberOfRejectedSurvey;
    }

    /**
     * Hands the join to StringUtil.concatenateStrings, which decides the separator and how a null
     * first or last name is handled. Both parts come through their getters, which return the raw
     * fields.
     */
    public String getFullName() {
        return StringUtil.concatenateStrings(getFirstName(), getLastName());
    }

    public List<FieldSurvey> getFieldSurveyList() {
        return fieldSurveyList;
    }

    public void setFieldSurveyList(List<FieldSurvey> fieldSurveyList) {
        this.fieldSurveyList = fieldSurveyList;
    }

    public List<FieldSurvey> getFieldSurveyUploadedList() {
        return fieldUploadedSurveyList;
    }

    public void setFieldSurveyUploadedList(List<FieldSurvey> fieldUploadedSurveyList) {
        this.fieldUploadedSurveyList = fieldUploadedSurveyList;
    }

    /**
     * Holds Survey objects, a different type from the two FieldSurvey lists above.
     */
    public List<Survey> getSurveyList() {
        return surveyList;
    }

    public void setSurveyList(List<Survey> surveyList) {
        this.surveyList = surveyList;
    }

    public int getAmountOfDraftSurvey() {
        return amountOfDraftSurvey;
    }

    public void setAmountOfDraftSurvey(int amountOfDraftSurvey) {
        this.amountOfDraftSurvey = amountOfDraftSurvey;
    }

    public boolean isCommunalLand() {
        return communalLand;
    }

    public void setCommunalLand(boolean communalLand) {
        this.communalLand = communalLand;
    }
}
