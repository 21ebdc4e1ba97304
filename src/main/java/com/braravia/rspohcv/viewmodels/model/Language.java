package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped language of the language list. chosen is a local selection flag; it is cached
 * with the list but the server never sets it.
 */
public class Language {

    @SerializedName("id")
    private int id;

    /**
     * Code such as "en" or "es", used for the Locale and the guidance folder.
     */
    @SerializedName("language_code")
    private String languageCode;

    @SerializedName("language_name")
    private String languageName;

    @SerializedName("chosen")
    private boolean chosen;

    public Language() {
    }

    public int getId() {
        return id;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }
}
