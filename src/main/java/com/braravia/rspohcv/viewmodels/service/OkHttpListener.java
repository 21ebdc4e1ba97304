/*
 * Builds the OkHttp requests for the app's REST API and holds the one shared OkHttpClient that
 * callers run them on. Each builder fills a URL pattern from string resources with the base URL
 * first, then any path values, and usually the cached user's language id last. Most builders add a
 * bearer token read from CacheManagerUtil.getUserData. The login, group-code and language-list
 * requests carry no token. Builders only assemble a Request, and sending it and reading the
 * response happen in the caller.
 */
package com.braravia.rspohcv.viewmodels.service;

import android.content.Context;

import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.helpers.util.StringUtil;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.FieldSurvey;
import com.braravia.rspohcv.viewmodels.model.Survey;
import com.braravia.rspohcv.viewmodels.model.User;
import com.google.gson.Gson;
import com.mapbox.geojson.Point;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpListener {

    /**
     * Created on the first getInstance call and reused by every later call; cancelAllRequest acts
     * only on this client.
     */
    private static OkHttpClient client;
    /**
     * Content type for every POST body below, which Gson fills from a model object.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One Gson shared by all builders; each body is the plain field-by-field JSON of the given
     * model.
     */
    private static final Gson gson = new Gson();

    /**
     * Builds the client lazily. Connect, write and read each time out after 20 seconds, so a
     * stalled call fails after at most 20 s per phase.
     */
    public static OkHttpClient getInstance() {
        if (client == null) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // Headers only, with the bearer token masked, so credentials never reach the log
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            loggingInterceptor.redactHeader("Authorization");
            client = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20,TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor)
                    .build();
        }
        return client;
    }

    /**
     * Makes sure the client exists, then cancels every queued and running call on its dispatcher.
     * Calls made on any other client are not touched.
     */
    public static void cancelAllRequest() {
        if (client == null) {
            getInstance();
        }

        client.dispatcher().cancelAll();
    }

    /**
     * Unauthenticated POST of the user as JSON. The language id is still read from cached user
     * data, so getUserData must return a non-null user even before login.
     */
    public static Request postValidateGroupCode(Context context, User user){
        RequestBody body = RequestBody.create(JSON, gson.toJson(user));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_validate_code),
                        context.getString(R.string.api_base_url),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .post(body)
                .build();
    }

    /**
     * Same shape as the group-code request, pointed at the login pattern and also sent without a
     * token.
     */
    public static Request postLogin(Context context, User user){
        RequestBody body = RequestBody.create(JSON, gson.toJson(user));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_login),
                        context.getString(R.string.api_base_url),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .post(body)
                .build();
    }

    /**
     * Same shape again, using the first-time-login pattern.
     */
    public static Request postFirstTimeLogin(Context context, User user){
        RequestBody body = RequestBody.create(JSON, gson.toJson(user));
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_login_first_time),
                        context.getString(R.string.api_base_url),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .post(body)
                .build();
    }

    /**
     * Authenticated POST of the farmer JSON. The Authorization value is "Bearer " plus the cached
     * token, and the logging interceptor masks that header in the log.
     */
    public static Request postCreateFarmer(Context context, Farmer farmer){
        RequestBody body = RequestBody.create(JSON, gson.toJson(farmer));
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_create_farmer),
                        context.getString(R.string.api_base_url),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .post(body)
                .build();
    }

    public static Request postSubmitSurvey(Context context, Survey survey){
        RequestBody body = RequestBody.create(JSON, gson.toJson(survey));
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_survey_submit),
                        context.getString(R.string.api_base_url),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * The survey id fills the placeholder between base URL and language id, so the order of the
     * format arguments must match the resource pattern.
     */
    public static Request postEditSurvey(Context context, Survey survey){
        RequestBody body = RequestBody.create(JSON, gson.toJson(survey));
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_survey_edit),
                        context.getString(R.string.api_base_url),
                        survey.getId(),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .post(body)
                .build();
    }

    /**
     * No method is set, so OkHttp's default GET is sent. The farmer id is the path value.
     */
    public static Request deleteFarmer(Context context, Farmer farmer){
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_delete_farmer),
                           context.getString(R.string.api_base_url),
                                   farmer.getId(),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .build();
    }

    /**
     * Takes only the base URL and sends no Authorization header, so it needs no cached user data.
     */
    public static Request getLanguageList(Context context){
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_language_list),
                        context.getString(R.string.api_base_url)))
                .build();
    }

    public static Request getAllFarmers(Context context){
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_farmer_all),
                        context.getString(R.string.api_base_url),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .build();
    }

    /**
     * Looks a farmer up by registration number rather than id.
     */
    public static Request getCheckFarmerExistence(Context context, Farmer farmer){
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_check_farmer_existence),
                        context.getString(R.string.api_base_url),
                        farmer.getRegisterNo(),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .build();
    }

    /**
     * pageIndex is passed through to the pattern unchanged, so paging, including whether it starts
     * at 0 or 1, is set by the caller and the server.
     */
    public static Request getRejectedSurveyList(Context context, Farmer farmer, int pageIndex){
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_rejected_survey_list),
                        context.getString(R.string.api_base_url),
                        farmer.getId(),
                        pageIndex,
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .build();
    }

    /**
     * The pattern gets only the base URL, but the request still carries the bearer token.
     */
    public static Request getAmazonDetails(Context context){
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_aws),
                        context.getString(R.string.api_base_url)))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .build();
    }

    public static Request getSubmittedSurveyList(Context context, Farmer farmer, int pageIndex){
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_submitted_survey_list),
                        context.getString(R.string.api_base_url),
                        farmer.getId(),
                        pageIndex,
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .build();
    }

    /**
     * Fetches one field survey by its id.
     */
    public static Request getFieldSurveyDetails(Context context, FieldSurvey fieldSurvey){
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_field_survey_details),
                        context.getString(R.string.api_base_url),
                        fieldSurvey.getId(),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .build();
    }

    /**
     * Latitude comes before longitude in the format arguments. Any comma in the number text is
     * turned into a dot. The "testing" string is attached as the request tag, so it can be read
     * back from the call's request.
     */
    public static Request getMapGeoJson(Context context, Point location){
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_map_geo_json),
                        context.getString(R.string.api_base_url),
                        String.valueOf(location.latitude()).replace(",", "."),
                        String.valueOf(location.longitude()).replace(",", "."),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .tag("testing")
                .build();
    }

    /**
     * Builds the same URL, header and tag as getMapGeoJson for the same point.
     */
    public static Request getMapGeoJsonGmap(Context context, Point location){
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_map_geo_json),
                        context.getString(R.string.api_base_url),
                        String.valueOf(location.latitude()).replace(",", "."),
                        String.valueOf(location.longitude()).replace(",", "."),
                        CacheManagerUtil.getUserData(context).getLanguageId()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .tag("testing")
                .build();
    }

    /**
     * The URL takes the language id and then the cached user's email.
     */
    public static Request getSurvey52Question(Context context, String token){
        String tokenParam = token;
        // A token passed in wins. When StringUtil.isNullOrEmpty reports it as null or empty, for
        // example an empty string, the cached user's token is used instead.
        if(StringUtil.isNullOrEmpty(token)){
            tokenParam = CacheManagerUtil.getUserData(context).getToken();
        }
        CacheManagerUtil.getInstance();

        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_question_5_2),
                        context.getString(R.string.api_base_url),
                        CacheManagerUtil.getUserData(context).getLanguageId(),
                        CacheManagerUtil.getUserData(context).getEmail()))
                .header("Authorization", "Bearer " + tokenParam)
                .build();
    }

    /**
     * Unlike getSurvey52Question, this one always uses the cached token.
     */
    public static Request getSurvey73Question(Context context){
        CacheManagerUtil.getInstance();
        return new Request.Builder()
                .url(String.format(context.getString(R.string.api_question_7_3),
                        context.getString(R.string.api_base_url),
                        CacheManagerUtil.getUserData(context).getLanguageId(),
                        CacheManagerUtil.getUserData(context).getEmail()))
                .header("Authorization", "Bearer " + CacheManagerUtil.getUserData(context).getToken())
                .build();
    }
}
