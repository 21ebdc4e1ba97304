package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped HCV map: the URL of its GeoJSON file, the file name it is saved under and its
 * centre. The name shadows java.util.Map; files needing both write java.util.Map in full.
 */
public class Map {

    @SerializedName("map_url")
    private String mapUrl;

    @SerializedName("filename")
    private String filename;

    @SerializedName("lat")
    private double lat;

    @SerializedName("lng")
    private double lng;

    public Map() {
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public String getFilename() {
        return filename;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
