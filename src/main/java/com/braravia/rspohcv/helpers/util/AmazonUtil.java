package com.braravia.rspohcv.helpers.util;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.braravia.rspohcv.R;
import com.braravia.rspohcv.viewmodels.model.AwsModel;
import com.braravia.rspohcv.views.activity.RSPOApplication;

import java.io.File;

/**
 * What the S3 clients need: the bucket, credentials from the AWS details the backend handed out
 * (cached by HomeActivity), and the object key of a photo.
 */
public class AmazonUtil {

    /**
     * Bucket of the survey photos and the HCV GeoJSON files.
     */
    public static final String BUCKET_NAME = "hcv-survey";

    /**
     * Folder of the uploaded photos inside the bucket.
     */
    private static final String IMAGE_FOLDER = "images/";

    /**
     * Credentials from the cached AWS details. Needs the application started and the details
     * fetched at least once.
     */
    public static AWSCredentialsProvider getCredentialsProvider() {
        AwsModel awsModel = CacheManagerUtil.getAwsDetails(RSPOApplication.getAppContext());
        return new StaticCredentialsProvider(new BasicAWSCredentials(awsModel.getAccessKey(), awsModel.getSecretKey()));
    }

    /**
     * An S3 client with these credentials, pointed at the S3 endpoint of the settings
     * (R.string.s3_endpoint), with the bucket in the path.
     */
    public static AmazonS3Client getS3Client() {
        AmazonS3Client s3 = new AmazonS3Client(getCredentialsProvider());
        s3.setEndpoint(RSPOApplication.getAppContext().getString(R.string.s3_endpoint));
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return s3;
    }

    /**
     * Object key of a file to upload: the photo folder and the file's name, which is already
     * unique (survey type, random text, time and temp-file digits).
     */
    public static String getObjectKey(String absoluteFilePath) {
        return IMAGE_FOLDER + new File(absoluteFilePath).getName();
    }
}
