/*
 * Carries the settings for one offline map region download: the zoom range, a camera zoom, a pixel
 * ratio, a style URL, a region name and a bounding box given as four separate edges. Values come
 * in through the constructor and can then be replaced one at a time through the setters. Nothing
 * here checks that minZoom is at most maxZoom, or that north lies above south, so callers must
 * supply consistent values.
 */
package com.braravia.rspohcv.viewmodels.model;

public class OfflineDownload {
    /**
     * Kept as a float, unlike the zoom fields, which are doubles, so callers converting between
     * them must cast.
     */
    private float pixelRatio;
    private double minZoom;
    private double maxZoom;
    private double cameraZoom;

    private String offlineRegionName;

    private String mapStyleUrl;

    /**
     * The box is four independent fields rather than one bounds object, so updating it edge by
     * edge passes through mixed states until all four setters have run.
     */
    private double boundLatNorth;
    private double boundLonEast;
    private double boundLatSouth;
    private double boundLonWest;

    /**
     * The bound parameters come in the order north, east, south, west, which is not the latitude
     * and longitude pairs a reader might expect; swapping two doubles here compiles silently.
     */
    public OfflineDownload(float pixelRatio, double minZoom, double maxZoom, double cameraZoom, String offlineRegionName, String mapStyleUrl, double boundLatNorth, double boundLonEast, double boundLatSouth, double boundLonWest) {
        this.pixelRatio = pixelRatio;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.cameraZoom = cameraZoom;
        this.offlineRegionName = offlineRegionName;
        this.mapStyleUrl = mapStyleUrl;
        this.boundLatNorth = boundLatNorth;
        this.boundLonEast = boundLonEast;
        this.boundLatSouth = boundLatSouth;
        this.boundLonWest = boundLonWest;
    }

    public float getPixelRatio() {
        return pixelRatio;
    }

    public void setPixelRatio(float pixelRatio) {
        this.pixelRatio = pixelRatio;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(double minZoom) {
        this.minZoom = minZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public double getCameraZoom() {
        return cameraZoom;
    }

    public void setCameraZoom(double cameraZoom) {
        this.cameraZoom = cameraZoom;
    }

    public String getOfflineRegionName() {
        return offlineRegionName;
    }

    public void setOfflineRegionName(String offlineRegionName) {
        this.offlineRegionName = offlineRegionName;
    }

    public String getMapStyleUrl() {
        return mapStyleUrl;
    }

    public void setMapStyleUrl(String mapStyleUrl) {
        this.mapStyleUrl = mapStyleUrl;
    }

    public double getBoundLatNorth() {
        return boundLatNorth;
    }

    public void setBoundLatNorth(double boundLatNorth) {
        this.boundLatNorth = boundLatNorth;
    }

    public double getBoundLonEast() {
        return boundLonEast;
    }

    public void setBoundLonEast(double boundLonEast) {
        this.boundLonEast = boundLonEast;
    }

    public double getBoundLatSouth() {
        return boundLatSouth;
    }

    public void setBoundLatSouth(double boundLatSouth) {
        this.boundLatSouth = boundLatSouth;
    }

    public double getBoundLonWest() {
        return boundLonWest;
    }

    public void setBoundLonWest(double boundLonWest) {
        this.boundLonWest = boundLonWest;
    }
}
