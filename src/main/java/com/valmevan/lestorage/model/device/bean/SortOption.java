/*
 * Holds one sort choice for display: a label, an icon resource id, the FileOrderType it applies
 * and a selected flag. Every field is set at construction and can be replaced through a setter.
 */
package com.valmevan.lestorage.model.device.bean;

public class SortOption {
    private String name;
    private int iconResId;
    private FileOrderType orderType;
    /**
     * Nothing here keeps the selection exclusive across options, so whoever holds the options must
     * clear the others.
     */
    private boolean isSelected;

    public SortOption(String name, int iconResId, FileOrderType orderType, boolean isSelected) {
        this.name = name;
        this.iconResId = iconResId;
        this.orderType = orderType;
        this.isSelected = isSelected;
    }

    public String getName() {
        return name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public FileOrderType getOrderType() {
        return orderType;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setOrderType(FileOrderType orderType) {
        this.orderType = orderType;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
