package com.braravia.rspohcv.helpers.util;

import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;

/**
 * State of the survey being edited, shared by its screens. Screens save it whole as Gson JSON in
 * their instance state and put it back with setSingletonUtil, so it holds only plain values and
 * models (no Context or View). The static instance is skipped by Gson.
 */
public class SingletonUtil {

    private static SingletonUtil instance;

    private Farmer farmer;

    private FieldSurvey fieldSurvey;

    /**
     * 1 for survey 5.2, 2 for survey 7.3.
     */
    private int surveyIdentifierId;

    /**
     * Status of the report being shown; 3 and 4 make it read-only.
     */
    private int status;

    private int selectedPosition;

    private int selectedPhotoPointPosition;

    /**
     * Position of the question (or photo point) the camera was started for.
     */
    public int positionMarkForTakingPhoto;

    /**
     * True when the camera was started from a forest/peat photo point.
     */
    public boolean isAreaDetails;

    /**
     * File-name prefix of the next photo, then the absolute path the camera writes to.
     */
    private String newSurveyImagePath;

    private boolean hiddenPhotoEdittext;

    private boolean hiddenArea;

    /**
     * "Low", "Medium" or "High", or null.
     */
    private String finalHcvProb;

    public static synchronized SingletonUtil getInstance() {
        if (instance == null) {
            instance = new SingletonUtil();
        }
        return instance;
    }

    /**
     * Puts back a saved copy. A null copy keeps the current one.
     */
    public static synchronized void setSingletonUtil(SingletonUtil singletonUtil) {
        if (singletonUtil != null) {
            instance = singletonUtil;
        }
    }

    /**
     * Resets every value to its default before a new survey is seeded.
     */
    public void clearAllData() {
        farmer = null;
        fieldSurvey = null;
        surveyIdentifierId = 0;
        status = 0;
        selectedPosition = 0;
        selectedPhotoPointPosition = 0;
        positionMarkForTakingPhoto = 0;
        isAreaDetails = false;
        newSurveyImagePath = null;
        hiddenPhotoEdittext = false;
        hiddenArea = false;
        finalHcvProb = null;
    }

    public Farmer getFarmer() {
        return farmer;
    }

    public void setFarmer(Farmer farmer) {
        this.farmer = farmer;
    }

    public FieldSurvey getFieldSurvey() {
        return fieldSurvey;
    }

    public void setFieldSurvey(FieldSurvey fieldSurvey) {
        this.fieldSurvey = fieldSurvey;
    }

    public int getSurveyIdentifierId() {
        return surveyIdentifierId;
    }

    public void setSurveyIdentifierId(int surveyIdentifierId) {
        this.surveyIdentifierId = surveyIdentifierId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPhotoPointPosition() {
        return selectedPhotoPointPosition;
    }

    public void setSelectedPhotoPointPosition(int selectedPhotoPointPosition) {
        this.selectedPhotoPointPosition = selectedPhotoPointPosition;
    }

    public void setPositionMarkForTakingPhoto(int positionMarkForTakingPhoto) {
        this.positionMarkForTakingPhoto = positionMarkForTakingPhoto;
    }

    public void setAreaDetails(boolean areaDetails) {
        this.isAreaDetails = areaDetails;
    }

    public String getNewSurveyImagePath() {
        return newSurveyImagePath;
    }

    public void setNewSurveyImagePath(String newSurveyImagePath) {
        this.newSurveyImagePath = newSurveyImagePath;
    }

    public boolean isHiddenPhotoEdittext() {
        return hiddenPhotoEdittext;
    }

    public void setHiddenPhotoEdittext(boolean hiddenPhotoEdittext) {
        this.hiddenPhotoEdittext = hiddenPhotoEdittext;
    }

    public void setHiddenArea(boolean hiddenArea) {
        this.hiddenArea = hiddenArea;
    }

    public String getFinalHcvProb() {
        return finalHcvProb;
    }

    public void setFinalHcvProb(String finalHcvProb) {
        this.finalHcvProb = finalHcvProb;
    }
}
