package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped group manager, nested under "group_manager" in a group code and in a user.
 */
public class GroupManager {

    @SerializedName("name")
    private String name;

    @SerializedName("company")
    private String company;

    public GroupManager() {
    }

    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }
}
