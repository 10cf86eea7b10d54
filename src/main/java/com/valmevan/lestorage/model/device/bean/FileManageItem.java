package com.valmevan.lestorage.model.device.bean;

/**
 * One action of the file-edit bar: the action, its label and its icons. A disabled item is shown
 * but does nothing.
 */
public class FileManageItem {
    private final FileManageAction action;
    private final int txtId;
    private final int normalIcon;
    private final int pressedIcon;
    private boolean disable;

    public FileManageItem(FileManageAction action, int txtId, int normalIcon, int pressedIcon) {
        this.action = action;
        this.txtId = txtId;
        this.normalIcon = normalIcon;
        this.pressedIcon = pressedIcon;
    }

    public FileManageAction getAction() {
        return action;
    }

    public int getTxtId() {
        return txtId;
    }

    public int getNormalIcon() {
        return normalIcon;
    }

    public int getPressedIcon() {
        return pressedIcon;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
