/*
 * Maps every field to a snake_case key, so one class serves as the cached session, the login body
 * and the login answer. Each of the ten fields has a plain getter and setter. getFullName is the
 * only derived value.
 */
package com.braravia.rspohcv.viewmodels.model;

import com.braravia.rspohcv.helpers.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped data collector: the cached session (language, token, group code and manager), the
 * body of the login requests, and the data collector of a login answer. farmerList is the local
 * farmer cache and stays null until set.
 */
public class User {

    @SerializedName("email")
    private String email;

    @SerializedName("code")
    private String code;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    /**
     * Absent from a parsed data collector until set. AppTestBase sets it from a backend-issued
     * token after Gson has read the rest.
     */
    @SerializedName("token")
    private String token;

    @SerializedName("group_manager")
    private GroupManager groupManager;

    /**
     * Reads as false when the key is missing.
     */
    @SerializedName("has_communal_land")
    private boolean hasCommunalLand;

    /**
     * Language code, e.g. "en".
     */
    @SerializedName("language")
    private String language;

    /**
     * Reads as 0 when the key is missing.
     */
    @SerializedName("language_id")
    private int languageId;

    /**
     * Serialized with the user, so a cached user carries its farmers when it is written as JSON.
     */
    @SerializedName("farmer_list")
    private List<Farmer> farmerList;

    public User() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public void setGroupManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    /**
     * Named get rather than is. Gson maps the field, not the getter, so renaming this method
     * leaves the JSON unchanged.
     */
    public boolean getHasCommunalLand() {
        return hasCommunalLand;
    }

    public void setHasCommunalLand(boolean hasCommunalLand) {
        this.hasCommunalLand = hasCommunalLand;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public List<Farmer> getFarmerList() {
        return farmerList;
    }

    public void setFarmerList(List<Farmer> farmerList) {
        this.farmerList = farmerList;
    }

    /**
     * First and last name joined by StringUtil.concatenateStrings, as Farmer.getFullName does.
     */
    public String getFullName() {
        // Built fresh on each call from the current names. No field backs it, so it never appears
        // in the user's JSON.
        return StringUtil.concatenateStrings(getFirstName(), getLastName());
    }
}
