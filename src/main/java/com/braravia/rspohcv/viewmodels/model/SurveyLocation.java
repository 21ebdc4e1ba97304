package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped coordinate of a survey, a plot pin or a forest/peat area.
 */
public class SurveyLocation {

    @SerializedName("lat")
    private float lat;

    @SerializedName("lng")
    private float lng;

    public SurveyLocation() {
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLng() {
        return lng;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }
}
