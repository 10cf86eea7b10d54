/*
 * Holds one fixed option of the USB mode dialog: a name, a description and whether it starts
 * selected, all set once in the constructor.
 */
package com.valmevan.lestorage.model.device.bean.usbdisk;

/**
 * One file system choice of the USB mode dialog.
 */
public class UsbModeOption {
    private final String name;
    private final String desc;
    private final boolean isSelected;

    public UsbModeOption(String name, String desc, boolean isSelected) {
        this.name = name;
        this.desc = desc;
        this.isSelected = isSelected;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }
}
