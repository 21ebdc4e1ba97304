/*
 * Groups what is gathered for one forest or peat area: a label, the area's location points as
 * Mapbox GeoJSON Point objects, survey images, in-memory bitmaps and image file paths. The class
 * only stores these values and has no logic.
 */
package com.braravia.rspohcv.viewmodels.model;

import android.graphics.Bitmap;

import com.mapbox.geojson.Point;

import java.util.List;

public class ForestPeatArea {

    private String item;

    private List<Point> areaLocationList;

    private List<SurveyImage> surveyImageList;

    /**
     * Decoded Android bitmaps held in memory, kept apart from the file path list; nothing here
     * keeps the two lists the same length.
     */
    private List<Bitmap> areaBitmapImageList;

    private List<String> areaImageFilePathList;

    /**
     * Both constructors set at most the label. Every list stays null until its setter is called,
     * so readers must check for null.
     */
    public ForestPeatArea(String item) {
        this.item = item;
    }

    public ForestPeatArea() {
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public List<Point> getAreaLocationList() {
        return areaLocationList;
    }

    public void setAreaLocationList(List<Point> areaLocationList) {
        this.areaLocationList = areaLocationList;
    }

    public List<Bitmap> getAreaBitmapImageList() {
        return areaBitmapImageList;
    }

    public void setAreaBitmapImageList(List<Bitmap> areaBitmapImageList) {
        this.areaBitmapImageList = areaBitmapImageList;
    }

    public List<String> getAreaImageFilePathList() {
        return areaImageFilePathList;
    }

    public void setAreaImageFilePathList(List<String> areaImageFilePathList) {
        this.areaImageFilePathList = areaImageFilePathList;
    }

    public List<SurveyImage> getSurveyImageList() {
        return surveyImageList;
    }

    public void setSurveyImageList(List<SurveyImage> surveyImageList) {
        this.surveyImageList = surveyImageList;
    }
}
