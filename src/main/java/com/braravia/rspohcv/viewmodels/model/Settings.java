/*
 * Describes one row of a settings list: an icon resource id, an action label, a file size kept as
 * ready-made text, and two flags for whether the row opens a follow-up page and whether it is
 * enabled. It is a plain holder with no checks of its own.
 */
package com.braravia.rspohcv.viewmodels.model;

public class Settings {
    private int iconResourceId;
    private String settingAction;
    /**
     * A String rather than a number, so it is shown as given and cannot be added up or compared
     * without parsing.
     */
    private String fileSize;
    private boolean hasProceedPage;
    private boolean isEnabled;

    public Settings(int iconResourceId, String settingAction, String fileSize, boolean hasProceedPage, boolean isEnabled) {
        this.iconResourceId = iconResourceId;
        this.settingAction = settingAction;
        this.fileSize = fileSize;
        this.hasProceedPage = hasProceedPage;
        this.isEnabled = isEnabled;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public String getSettingAction() {
        return settingAction;
    }

    public void setSettingAction(String settingAction) {
        this.settingAction = settingAction;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * The getter for hasProceedPage takes the bean-style "is" prefix, which gives the doubled name
     * isHasProceedPage.
     */
    public boolean isHasProceedPage() {
        return hasProceedPage;
    }

    public void setHasProceedPage(boolean hasProceedPage) {
        this.hasProceedPage = hasProceedPage;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * The boolean field is named isEnabled, so the setter drops the "is" to pair with the getter
     * isEnabled().
     */
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
