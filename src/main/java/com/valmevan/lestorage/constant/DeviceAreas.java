/*
 * Defines string names for the device's storage areas, plus the IDs of quick sync tasks from SD
 * card and USB disk to the NAS.
 */
package com.valmevan.lestorage.constant;

public class DeviceAreas {
    public static final String EXTDISK = "EXTDISK";
    public static final String SDCARD = "SDCARD";
    public static final String SYNC_ID_SD = "fsync-quick-sdcard-to-nas";
    public static final String SYNC_ID_USB = "fsync-quick-usbdisk-to-nas";
    public static final String USBDISK = "USBDISK";
}
