/*
 * Represents one field survey of a farmer, bound to JSON by Gson and extended with state the app
 * keeps locally. Annotated fields carry server data such as rejection details, pictures, the
 * survey identifier, and nested lists of expansion slots, answers, images and locations. The
 * unannotated fields hold the report status, survey info, a draft id, expansion plots, a register
 * number and a submit flag. Apart from plain accessors, only toString does any work, printing
 * every field on one line.
 */
package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

public class FieldSurvey {

    @SerializedName("id")
    private int id;

    @SerializedName("farmer_id")
    private int farmerId;

    /**
     * Stored apart from the nested surveyIdentifier object below; setting one never updates the
     * other.
     */
    @SerializedName("survey_identifier_id")
    private int surveyIdentifierId;

    @SerializedName("title")
    private String title;

    @SerializedName("risk_level")
    private String riskLevel;

    /**
     * An int flag, so a missing key leaves it 0 and callers compare it against a number.
     */
    @SerializedName("is_rejected")
    private int isRejected;

    @SerializedName("rejected_reason")
    private String rejectedReason;

    @SerializedName("survey_created_at")
    private String surveyCreatedAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("rejected_at")
    private String rejectedAt;

    /**
     * Bound to the singular JSON key picture but held as an array, so Gson expects a JSON array of
     * strings under that key.
     */
    @SerializedName("picture")
    private String[] pictures;

    @SerializedName("survey_identifier")
    private SurveyIdentifier surveyIdentifier;

    /**
     * Each survey can hold several ExpansionSlot objects. Each slot has its own answer, image and
     * location lists, of the same types as the three lists below.
     */
    @SerializedName("expansion_slot")
    private List<ExpansionSlot> expansionSlotList;

    @SerializedName("survey_answer")
    private List<SurveyAnswer> surveyAnswerList;

    @SerializedName("survey_image")
    private List<SurveyImage> surveyImageList;

    @SerializedName("survey_location")
    private List<SurveyLocation> surveyLocationList;

    @SerializedName("start_date")
    private String startDate;

    private String reportStatus;

    private SurveyInfo surveyInfo;

    /**
     * A String key kept apart from the int id; nothing here relates the two.
     */
    private String surveyDraftId;

    private List<ExpansionPlot> expansionPlotList;

    /**
     * A separate copy from Farmer's registerNo. Unlike Farmer.getRegisterNo, the getter here
     * returns null as stored.
     */
    private String registerNo;

    /**
     * Starts false and changes only through setCanSubmit; nothing in this class derives it from
     * the other fields.
     */
    private boolean canSubmit;

    /**
     * Gson uses this no-argument constructor, so int fields missing from the JSON stay 0.
     */
    public FieldSurvey() {
    }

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

    /**
     * Returns the stored array itself, not a copy, so writes into it change this survey.
     */
    public String[] getPictures() {
        return pictures;
    }

    public void setPictures(String[] pictures) {
        this.pictures = pictures;
    }

    public SurveyIdentifier getSurveyIdentifier() {
        return surveyIdentifier;
    }

    public void setSurveyIdentifier(SurveyIdentifier surveyIdentifier) {
        this.surveyIdentifier = surveyIdentifier;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public List<ExpansionSlot> getExpansionSlotList() {
        return expansionSlotList;
    }

    public void setExpansionSlotList(List<ExpansionSlot> expansionSlotList) {
        this.expansionSlotList = expansionSlotList;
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

    public SurveyInfo getSurveyInfo() {
        return surveyInfo;
    }

    public void setSurveyInfo(SurveyInfo surveyInfo) {
        this.surveyInfo = surveyInfo;
    }

    public String getSurveyDraftId() {
        return surveyDraftId;
    }

    public void setSurveyDraftId(String surveyDraftId) {
        this.surveyDraftId = surveyDraftId;
    }

    public List<ExpansionPlot> getExpansionPlotList() {
        return expansionPlotList;
    }

    public void setExpansionPlotList(List<ExpansionPlot> expansionPlotList) {
        this.expansionPlotList = expansionPlotList;
    }

    public String getRegisterNo() {
        return registerNo;
    }

    public void setRegisterNo(String registerNo) {
        this.registerNo = registerNo;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public boolean isCanSubmit() {
        return canSubmit;
    }

    public void setCanSubmit(boolean canSubmit) {
        this.canSubmit = canSubmit;
    }

    @Override
    public String toString() {
        // Prints every field. String fields are wrapped in single quotes, so a null title shows as
        // title='null', the same as the text null. Arrays.toString prints the picture strings one
        // by one instead of the array's identity. Nested objects and lists print through their own
        // toString, so the output depends on those classes.
        return "FieldSurvey{" +
                "id=" + id +
                ", farmerId=" + farmerId +
                ", surveyIdentifierId=" + surveyIdentifierId +
                ", title='" + title + '\'' +
                ", riskLevel='" + riskLevel + '\'' +
                ", isRejected=" + isRejected +
                ", rejectedReason='" + rejectedReason + '\'' +
                ", surveyCreatedAt='" + surveyCreatedAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", rejectedAt='" + rejectedAt + '\'' +
                ", pictures=" + Arrays.toString(pictures) +
                ", surveyIdentifier=" + surveyIdentifier +
                ", reportStatus='" + reportStatus + '\'' +
                ", expansionSlotList=" + expansionSlotList +
                ", surveyAnswerList=" + surveyAnswerList +
                ", surveyImageList=" + surveyImageList +
                ", surveyLocationList=" + surveyLocationList +
                ", startDate='" + startDate + '\'' +
                ", surveyInfo=" + surveyInfo +
                ", surveyDraftId='" + surveyDraftId + '\'' +
                ", expansionPlotList=" + expansionPlotList +
                ", registerNo='" + registerNo + '\'' +
                ", canSubmit=" + canSubmit +
                '}';
    }
}
