/*
 * Names the file categories and storage areas, and converts some of them to short type strings and
 * root paths. The three helpers use different fallbacks: "pic", null and "all". Callers must
 * therefore pick the helper whose fallback suits them.
 */
package com.valmevan.lestorage.model.device.bean;

import java.io.Serializable;

public enum OneOSFileType implements Serializable {
    ALL,
    PRIVATE,
    STAR,
    PUBLIC,
    SHARE,
    RECYCLE,
    DOC,
    PICTURE,
    VIDEO,
    AUDIO,
    AUDIO_MEDIA,
    AUDIO_SONG_LIST,
    ARIADOWNLOAD,
    RECENT,
    USBDISK,
    EXFAT,
    SDCARD,
    SAFEBOX,
    BT,
    SMARTPER,
    SMARTSCENE,
    ADDRESS,
    ZIP,
    DIR,
    EXTFS,
    CAMERA;

    /**
     * Only DOC, VIDEO, AUDIO, ZIP and DIR have their own names. Every other value, PICTURE, ALL
     * and null included, maps to "pic".
     */
    public static String getServerTypeName(OneOSFileType type) {
        if (type == DOC) {
            return "doc";
        } else if (type == VIDEO) {
            return "video";
        } else if (type == AUDIO) {
            return "audio";
        } else if (type == ZIP) {
            return "zip";
        } else if (type == DIR) {
            return "dir";
        } else {
            return "pic";
        }
    }

    /**
     * The returned paths differ in form: "/" and "/.recycle/" start with a slash, while "public/"
     * and "safebox/" do not. Any other type, null included, returns null.
     */
    public static String getRootPath(OneOSFileType fileType) {
        if (fileType == PRIVATE ||
                fileType == PICTURE ||
                fileType == AUDIO ||
                fileType == VIDEO ||
                fileType == DOC) {
            return "/";
        } else if (fileType == PUBLIC) {
            return "public/";
        } else if (fileType == RECYCLE) {
            return "/.recycle/";
        } else if (fileType == SAFEBOX) {
            return "safebox/";
        } else {
            return null;
        }
    }

    /**
     * Here the fallback is "all", so ALL or null yields "all" and PICTURE is mapped explicitly to
     * "pic".
     */
    public static String getSearchType(OneOSFileType fileType) {
        if (fileType == PICTURE) {
            return "pic";
        } else if (fileType == DOC) {
            return "doc";
        } else if (fileType == VIDEO) {
            return "video";
        } else if (fileType == AUDIO) {
            return "audio";
        } else if (fileType == DIR) {
            return "dir";
        } else {
            return "all";
        }
    }
}
