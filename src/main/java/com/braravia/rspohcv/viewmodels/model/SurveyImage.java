package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped survey photo. imageUrl is the uploaded URL (empty until uploaded), image is the
 * same URL as the submission sends it, imageFilePath the photo's file on the device, and lat/lng
 * its geo-tag. hashCode is not overridden: adapters use it as the item id.
 */
public class SurveyImage {

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("image")
    private String image;

    @SerializedName("image_file_path")
    private String imageFilePath;

    @SerializedName("lat")
    private float lat;

    @SerializedName("lng")
    private float lng;

    public SurveyImage() {
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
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
