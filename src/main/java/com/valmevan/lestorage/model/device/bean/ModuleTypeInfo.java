/*
 * Maps the integer tool codes 1 to 17 to an icon drawable and a name string resource through two
 * parallel if-chains. Both lookups return 0 for any other code. Android treats 0 as no resource,
 * so callers must check for 0 before using the result. Adding a tool needs a new constant plus a
 * branch in each method.
 */
package com.valmevan.lestorage.model.device.bean;

import com.valmevan.lestorage.R;

public class ModuleTypeInfo {

    /**
     * The codes are plain ints, not an enum, so any int can reach the lookups below and unknown
     * ones are caught only by their 0 fallback.
     */
    public static final int TOOL_BACKUP = 1;
    public static final int TOOL_EXTERNAL_STORAGE = 2;
    public static final int TOOL_SAFEBOX = 3;
    public static final int TOOL_PHONE_DOWNLOAD = 4;
    public static final int TOOL_DUPLICATE = 5;
    public static final int TOOL_SHARE = 6;
    public static final int TOOL_DLNA = 7;
    public static final int TOOL_OFFLINE_DOWNLOAD = 8;
    public static final int TOOL_WEBDAV = 9;
    public static final int TOOL_TIMEMACHINE = 10;
    public static final int TOOL_SAMBA = 11;
    public static final int TOOL_TRANSC = 12;
    public static final int TOOL_WIFI = 13;
    public static final int TOOL_SD = 14;
    public static final int TOOL_USB = 15;
    public static final int TOOL_RECYCLE = 16;
    public static final int TOOL_AP = 17;

    /**
     * Backup, safebox and phone download use icon_home_ drawables, and every other tool uses an
     * icon_tool_ drawable. Example: getToolIcon(TOOL_SD), code 14, returns
     * R.drawable.icon_tool_sd, while getToolIcon(18) falls through to 0.
     */
    public static int getToolIcon(int type) {
        if (type == TOOL_BACKUP) {
            return R.drawable.icon_home_backup;
        } else if (type == TOOL_EXTERNAL_STORAGE) {
            return R.drawable.icon_tool_external_storage;
        } else if (type == TOOL_SAFEBOX) {
            return R.drawable.icon_home_safebox;
        } else if (type == TOOL_PHONE_DOWNLOAD) {
            return R.drawable.icon_home_download;
        } else if (type == TOOL_DUPLICATE) {
            return R.drawable.icon_tool_duplicate;
        } else if (type == TOOL_SHARE) {
            return R.drawable.icon_tool_share;
        } else if (type == TOOL_DLNA) {
            return R.drawable.icon_tool_dlna;
        } else if (type == TOOL_OFFLINE_DOWNLOAD) {
            return R.drawable.icon_tool_offline_download;
        } else if (type == TOOL_WEBDAV) {
            return R.drawable.icon_tool_webdav;
        } else if (type == TOOL_TIMEMACHINE) {
            return R.drawable.icon_tool_timemachine;
        } else if (type == TOOL_SAMBA) {
            return R.drawable.icon_tool_samba;
        } else if (type == TOOL_TRANSC) {
            return R.drawable.icon_tool_transc;
        } else if (type == TOOL_WIFI) {
            return R.drawable.icon_tool_wifi;
        } else if (type == TOOL_SD) {
            return R.drawable.icon_tool_sd;
        } else if (type == TOOL_USB) {
            return R.drawable.icon_tool_usb;
        } else if (type == TOOL_RECYCLE) {
            return R.drawable.icon_tool_recycle;
        } else if (type == TOOL_AP) {
            return R.drawable.icon_tool_ap;
        }
        // Reached for every code without a branch, including 0 and negatives.
        return 0;
    }

    /**
     * Name ids mostly follow the tool_ prefix, with two exceptions: TOOL_AP returns
     * R.string.ap_title and TOOL_BACKUP returns R.string.tool_phone_backup. Example:
     * getToolName(TOOL_RECYCLE), code 16, returns R.string.tool_recycle.
     */
    public static int getToolName(int type) {
        if (type == TOOL_BACKUP) {
            return R.string.tool_phone_backup;
        } else if (type == TOOL_EXTERNAL_STORAGE) {
            return R.string.tool_external_storage;
        } else if (type == TOOL_SAFEBOX) {
            return R.string.tool_safebox;
        } else if (type == TOOL_PHONE_DOWNLOAD) {
            return R.string.tool_phone_download;
        } else if (type == TOOL_DUPLICATE) {
            return R.string.tool_duplicate;
        } else if (type == TOOL_SHARE) {
            return R.string.tool_share;
        } else if (type == TOOL_DLNA) {
            return R.string.tool_dlna;
        } else if (type == TOOL_OFFLINE_DOWNLOAD) {
            return R.string.tool_offline_download;
        } else if (type == TOOL_WEBDAV) {
            return R.string.tool_webdav;
        } else if (type == TOOL_TIMEMACHINE) {
            return R.string.tool_time_machine;
        } else if (type == TOOL_SAMBA) {
            return R.string.tool_samba;
        } else if (type == TOOL_TRANSC) {
            return R.string.tool_transc;
        } else if (type == TOOL_WIFI) {
            return R.string.tool_wifi;
        } else if (type == TOOL_SD) {
            return R.string.tool_sd;
        } else if (type == TOOL_USB) {
            return R.string.tool_usb;
        } else if (type == TOOL_SD) {
            return R.string.tool_sd;
        } else if (type == TOOL_USB) {
            return R.string.tool_usb;
        } else if (type == TOOL_RECYCLE) {
            return R.string.tool_recycle;
        } else if (type == TOOL_AP) {
            return R.string.ap_title;
        }
        // Uses the same 0 fallback as getToolIcon, so an unknown code yields no name.
        return 0;
    }
}
