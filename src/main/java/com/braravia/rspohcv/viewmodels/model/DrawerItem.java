/*
 * Holds one entry of a navigation drawer list: a label, a selection flag and two icon resource
 * ids. The single constructor sets every field and setters can change them later; the class does
 * no checks and computes nothing.
 */
package com.braravia.rspohcv.viewmodels.model;

public class DrawerItem {
    private String drawerItem;
    private boolean isSelected;
    /**
     * Both icon ids are stored side by side. Nothing here picks between them, so the caller
     * chooses one by reading isSelected.
     */
    private int activeDrawerItemIconResourceId;
    private int inactiveDrawerItemIconResourceId;

    public DrawerItem(String drawerItem, boolean isSelected,
                      int activeDrawerItemIconResourceId, int inactiveDrawerItemIconResourceId) {
        this.drawerItem = drawerItem;
        this.isSelected = isSelected;
        this.activeDrawerItemIconResourceId = activeDrawerItemIconResourceId;
        this.inactiveDrawerItemIconResourceId = inactiveDrawerItemIconResourceId;
    }

    public String getDrawerItem() {
        return drawerItem;
    }

    public void setDrawerItem(String drawerItem) {
        this.drawerItem = drawerItem;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Only changes the flag; the two icon ids stay as they are.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getActiveDrawerItemIconResourceId() {
        return activeDrawerItemIconResourceId;
    }

    public void setActiveDrawerItemIconResourceId(int activeDrawerItemIconResourceId) {
        this.activeDrawerItemIconResourceId = activeDrawerItemIconResourceId;
    }

    public int getInactiveDrawerItemIconResourceId() {
        return inactiveDrawerItemIconResourceId;
    }

    public void setInactiveDrawerItemIconResourceId(int inactiveDrawerItemIconResourceId) {
        this.inactiveDrawerItemIconResourceId = inactiveDrawerItemIconResourceId;
    }
}
