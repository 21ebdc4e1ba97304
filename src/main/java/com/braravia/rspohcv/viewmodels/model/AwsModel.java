package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped AWS details the backend hands out and the cache keeps for AmazonUtil: the key
 * pair the S3 client signs with, and the S3 endpoint it talks to.
 */
public class AwsModel {

    @SerializedName("access_key")
    private String accessKey;

    @SerializedName("secret_key")
    private String secretKey;

    @SerializedName("endpoint")
    private String endpoint;

    public AwsModel() {
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Where the S3 client is to send its requests (the S3 stand-in on this machine). Read by the
     * code that builds the S3 clients.
     */
    public String getEndpoint() {
        return endpoint;
    }
}
