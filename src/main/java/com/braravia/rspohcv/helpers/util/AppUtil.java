package com.braravia.rspohcv.helpers.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.braravia.rspohcv.viewmodels.model.ResponseMessage;
import com.google.gson.Gson;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Device state checks and the parsing of the backend's answer bodies.
 */
public class AppUtil {

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Reads the body (which consumes it) as a ResponseMessage. Null when the body is missing,
     * empty or not a JSON object.
     */
    public static ResponseMessage parseResponseMessage(Response response) {
        try {
            ResponseBody body = response.body();
            if (body == null) {
                return null;
            }
            return new Gson().fromJson(body.string(), ResponseMessage.class);
        } catch (Exception e) {
            return null;
        }
    }
}
