package com.braravia.rspohcv.helpers.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.braravia.rspohcv.viewmodels.model.AwsModel;
import com.braravia.rspohcv.viewmodels.model.Language;
import com.braravia.rspohcv.viewmodels.model.Map;
import com.braravia.rspohcv.viewmodels.model.OfflineDownload;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.viewmodels.model.User;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's cache: one private SharedPreferences file holding each entry as a Gson JSON string
 * under its own key. Every method is static, so calls through getInstance() reach the same
 * store. A missing entry reads back as null (the language code as ""), and each read parses the
 * JSON again, so lists handed out are fresh mutable ArrayLists that callers may change.
 */
public class CacheManagerUtil {

    private static final String PREFERENCES_NAME = "rspohcv_cache";

    private static final String KEY_USER = "USER";
    private static final String KEY_PAST_USERS = "PAST_USERS";
    private static final String KEY_LANGUAGE_CODE = "LANGUAGE_CODE";
    private static final String KEY_LANGUAGE_LIST = "LANGUAGE_LIST";
    private static final String KEY_QUESTION_52 = "QUESTION_52";
    private static final String KEY_QUESTION_73 = "QUESTION_73";
    private static final String KEY_MAP_DATA = "MAP_DATA";
    private static final String KEY_AWS_DETAILS = "AWS_DETAILS";
    private static final String KEY_OFFLINE_DOWNLOAD = "OFFLINE_DOWNLOAD";

    private static final Gson gson = new Gson();

    private static CacheManagerUtil instance;

    private CacheManagerUtil() {
    }

    /**
     * The methods are static; the instance only lets callers reach them through an object.
     */
    public static synchronized CacheManagerUtil getInstance() {
        if (instance == null) {
            instance = new CacheManagerUtil();
        }
        return instance;
    }

    // *********************************************************************************************
    // User

    /**
     * The signed-in (or signing-in) user, with the farmers and drafts cached on it; null when none
     * is saved.
     */
    public static User getUserData(Context context) {
        return read(context, KEY_USER, User.class);
    }

    public static void saveUserData(Context context, User user) {
        write(context, KEY_USER, user);
    }

    /**
     * Users who logged out on this device, each with the farmers and drafts they had; null when
     * nobody has logged out yet. clearCache adds to it; LoginFragment restores from it by email.
     */
    public static List<User> getPastUserData(Context context) {
        return toList(read(context, KEY_PAST_USERS, User[].class));
    }

    // *********************************************************************************************
    // Language

    /**
     * The chosen language code, or "" while none has been chosen.
     */
    public static String getLanguageCode(Context context) {
        return preferences(context).getString(KEY_LANGUAGE_CODE, "");
    }

    public static void saveLanguageCode(Context context, String languageCode) {
        preferences(context).edit().putString(KEY_LANGUAGE_CODE, languageCode).apply();
    }

    public static List<Language> getLanguageList(Context context) {
        return toList(read(context, KEY_LANGUAGE_LIST, Language[].class));
    }

    public static void saveLanguageList(Context context, Language[] languages) {
        write(context, KEY_LANGUAGE_LIST, languages);
    }

    // *********************************************************************************************
    // Question sets

    public static List<Question> getQuestion52Data(Context context) {
        return toList(read(context, KEY_QUESTION_52, Question[].class));
    }

    public static void saveQuestion52Data(Context context, Question[] questions) {
        write(context, KEY_QUESTION_52, questions);
    }

    public static List<Question> getQuestion73Data(Context context) {
        return toList(read(context, KEY_QUESTION_73, Question[].class));
    }

    public static void saveQuestion73Data(Context context, Question[] questions) {
        write(context, KEY_QUESTION_73, questions);
    }

    // *********************************************************************************************
    // Maps, AWS and offline download

    /**
     * The HCV maps whose GeoJSON files have been downloaded; null when none.
     */
    public static List<Map> getMapData(Context context) {
        return toList(read(context, KEY_MAP_DATA, Map[].class));
    }

    /**
     * Null empties the entry.
     */
    public static void saveMapData(Context context, Map[] maps) {
        write(context, KEY_MAP_DATA, maps);
    }

    public static AwsModel getAwsDetails(Context context) {
        return read(context, KEY_AWS_DETAILS, AwsModel.class);
    }

    public static void saveAwsDetails(Context context, AwsModel awsModel) {
        write(context, KEY_AWS_DETAILS, awsModel);
    }

    public static OfflineDownload getOfflineDownload(Context context) {
        return read(context, KEY_OFFLINE_DOWNLOAD, OfflineDownload.class);
    }

    /**
     * Null empties the entry.
     */
    public static void saveOfflineDownload(Context context, OfflineDownload offlineDownload) {
        write(context, KEY_OFFLINE_DOWNLOAD, offlineDownload);
    }

    // *********************************************************************************************
    // Logout

    /**
     * Log out: the current user (when it has an email) goes into the past users, replacing an
     * earlier copy with the same email, so a later login with that email gets its farmers and
     * drafts back. Everything else is removed except what the startup pages read back: the
     * language code, the language list and the past users.
     */
    public static synchronized void clearCache(Context context) {
        User user = getUserData(context);
        List<User> pastUsers = getPastUserData(context);
        if (pastUsers == null) {
            pastUsers = new ArrayList<>();
        }
        if (user != null && !StringUtil.isNullOrEmpty(user.getEmail())) {
            for (int i = pastUsers.size() - 1; i >= 0; i--) {
                if (user.getEmail().equalsIgnoreCase(pastUsers.get(i).getEmail())) {
                    pastUsers.remove(i);
                }
            }
            pastUsers.add(user);
        }

        SharedPreferences preferences = preferences(context);
        String languageCode = preferences.getString(KEY_LANGUAGE_CODE, null);
        String languageList = preferences.getString(KEY_LANGUAGE_LIST, null);

        SharedPreferences.Editor editor = preferences.edit().clear();
        if (languageCode != null) {
            editor.putString(KEY_LANGUAGE_CODE, languageCode);
        }
        if (languageList != null) {
            editor.putString(KEY_LANGUAGE_LIST, languageList);
        }
        editor.putString(KEY_PAST_USERS, gson.toJson(pastUsers.toArray(new User[0])));
        editor.apply();
    }

    // *********************************************************************************************
    // Store

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static <T> T read(Context context, String key, Class<T> type) {
        String json = preferences(context).getString(key, null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    /**
     * A null value removes the key.
     */
    private static void write(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, gson.toJson(value));
        }
        editor.apply();
    }

    private static <T> List<T> toList(T[] array) {
        if (array == null) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(array));
    }
}
