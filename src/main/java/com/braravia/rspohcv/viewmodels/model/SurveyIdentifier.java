package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped survey type (5.2 or 7.3) nested under "survey_identifier" in a field survey.
 */
public class SurveyIdentifier {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public SurveyIdentifier() {
    }

    @Override
    public String toString() {
        return "SurveyIdentifier{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
