package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped page of a farmer's rejected or submitted surveys. A null or empty nextPageUrl
 * means this is the last page.
 */
public class FieldSurveyPage {

    @SerializedName("field_survey_list")
    private List<FieldSurvey> fieldSurveyList;

    @SerializedName("next_page_url")
    private String nextPageUrl;

    public FieldSurveyPage() {
    }

    public List<FieldSurvey> getFieldSurveyList() {
        return fieldSurveyList;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }
}
