/*
 * Builds URLs for the device's file download and thumbnail API by appending an endpoint path and a
 * query to a base URL the caller supplies.
 */
package com.valmevan.lestorage.constant;

import android.net.Uri;

public class DeviceURLs {
    public static final String DEVICE_DEFAULT_URL = "http://127.0.0.1:80/";
    public static final String FILE_DOWNLOAD_URL = "/api/v1/file/download";
    public static final String FILE_SMART_THUMBNAIL_URL = "/api/v1/smartalbum/person/download/thumb";
    public static final String FILE_THUMBNAIL_URL = "/api/v1/file/download/thumb";

    public static String genDownloadUrl(String baseUrl, String vt, String path) {
        return baseUrl + FILE_DOWNLOAD_URL + "?vt=" + vt + "&path=" + Uri.encode(path) + "&action=download";
    }

    public static String genOpenUrl(String baseUrl, String vt, String path) {
        return baseUrl + FILE_DOWNLOAD_URL + "?vt=" + vt + "&path=" + Uri.encode(path) + "&action=open";
    }

    public static String genThumbnailUrl(String baseUrl, String vt, String path) {
        return baseUrl + FILE_THUMBNAIL_URL + "?vt=" + vt + "&path=" + Uri.encode(path);
    }

    /**
     * Selects the thumbnail by file id through fid instead of path, and neither vt nor id is
     * encoded.
     */
    public static String getThumbnailUrl(String baseUrl, String vt, String id) {
        return baseUrl + FILE_THUMBNAIL_URL + "?vt=" + vt + "&fid=" + id;
    }

    public static String getSmartThumbnailUrl(String baseUrl, String vt, String path) {
        return baseUrl + FILE_SMART_THUMBNAIL_URL + "?vt=" + vt + "&path=" + Uri.encode(path);
    }
}
