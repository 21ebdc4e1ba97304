/*
 * Maps a group code record from JSON through Gson. It holds the code text and its group manager,
 * both as an id and as a nested GroupManager object.
 */
package com.braravia.rspohcv.viewmodels.model;

import com.google.gson.annotations.SerializedName;

public class GroupCode {

    @SerializedName("id")
    private int id;

    @SerializedName("group_manager_id")
    private int groupManagerId;

    @SerializedName("code")
    private String code;

    /**
     * Filled only when the JSON includes the nested object. It is not looked up from
     * groupManagerId, and the two can disagree.
     */
    @SerializedName("group_manager")
    private GroupManager groupManager;

    public GroupCode() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGroupManagerId() {
        return groupManagerId;
    }

    public void setGroupManagerId(int groupManagerId) {
        this.groupManagerId = groupManagerId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public void setGroupManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }
}
