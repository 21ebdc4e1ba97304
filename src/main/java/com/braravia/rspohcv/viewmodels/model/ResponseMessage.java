package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped answer of the backend: the token and data collector of a login, or the error
 * code (error), identifier, title and message of a failed request.
 */
public class ResponseMessage {

    @SerializedName("token")
    private String token;

    @SerializedName("data_collector")
    private User dataCollector;

    @SerializedName("error")
    private String error;

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message;

    public ResponseMessage() {
    }

    public String getToken() {
        return token;
    }

    public User getDataCollector() {
        return dataCollector;
    }

    public String getError() {
        return error;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
