/*
 * Holds fixed names and paths for the app: its log folder, phone-side folders used as backup
 * sources, backup folder prefixes on the device, and the device's root folder names. Every
 * external-storage path and every Build.MODEL prefix is computed once, when the class loads, and
 * does not change afterwards.
 */
package com.valmevan.lestorage.constant;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class Constants {

    /**
     * The slashes on both sides let it sit between the storage root and a subfolder, as in
     * LOG_DIR.
     */
    public static final String DEFAULT_APP_ROOT_DIR_NAME = "/智享存储/";
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String RID = "com.lenovo.smartpan";

    public static final String INVITE_CODE_PRE = "InviteCode_";

    /**
     * With a storage root of /storage/emulated/0 this yields /storage/emulated/0, then the root
     * dir name, then Log/, ending in a slash; MyApplication passes it to FileLogger.init.
     */
    public static final String LOG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + DEFAULT_APP_ROOT_DIR_NAME + "Log/";

    public static final String DOWNLOAD_SHARE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Screenshots";

    /**
     * These are absolute source folders under external storage, and the _NEW variants cover the
     * Pictures, Download and Android/data layouts.
     */
    public static final String WECHATPATH_WEIXIN = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tencent/MicroMsg/WeiXin";

    public static final String WECHATPATH_DOWNLOAD = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tencent/MicroMsg/Download";

    public static final String WECHATPATH_DOWNLOAD_PIC = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "WeiXin";

    public static final String WECHATPATH_DOWNLOAD_NEW = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "WeiXin";

    public static final String WECHATPATH_WEIXIN_NEW = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mm/MicroMsg/Download";

    /**
     * Relative backup targets with no leading slash and a trailing slash; a device model X gives a
     * folder name of the fixed leading text, then X, then the category subfolder.
     */
    public static final String PRE_BACKUP_PICTURE_BY_FOLDER = "来自" + Build.MODEL + "的手机备份/相册/";
    public static final String PRE_BACKUP_MUSIC_BY_FOLDER = "来自" + Build.MODEL + "的手机备份/音乐/";
    public static final String PRE_BACKUP_VIDEO_BY_FOLDER = "来自" + Build.MODEL + "的手机备份/视频/";
    public static final String PRE_BACKUP_DOC_BY_FOLDER = "来自" + Build.MODEL + "的手机备份/文档/";
    public static final String PRE_BACKUP_DIR_BY_FOLDER = "来自" + Build.MODEL + "的手机备份/文件夹备份/";
    /**
     * BACKUP_CAMERA has no trailing separator but BACKUP_PICTURE does, so
     * BACKUP_PICTURE_SCREENSHOTS appends the screenshots folder name directly.
     */
    public static final String BACKUP_CAMERA = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera";
    public static final String BACKUP_PICTURE = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
    public static final String BACKUP_PICTURE_SCREENSHOTS = BACKUP_PICTURE + Environment.DIRECTORY_SCREENSHOTS + File.separator;
    /**
     * The device-side roots come in mixed forms: the private root is a single slash, area roots
     * such as public/ are relative with a trailing slash, and the recycle folders under /sata are
     * absolute.
     */
    public static final String ONE_OS_PRIVATE_ROOT_DIR = "/";
    public static final String ONE_OS_PUBLIC_ROOT_DIR = "public/";
    public static final String ONE_OS_PUBLIC_RECYCLE_ROOT_DIR = "public/.recycle/";
    public static final String ONE_OS_SAFEBOX_ROOT_DIR = "safebox/";
    public static final String ONE_OS_EXT_ROOT_DIR = "extdisk/";
    public static final String ONE_OS_SD_ROOT_DIR = "sdcard/";
    public static final String ONE_OS_USB_ROOT_DIR = "usbdisk/";
    public static final String ONE_OS_SHARE_ROOT_DIR = "share/";
    public static final String ONE_OS_RECYCLE_ROOT_DIR = "/.recycle/";
    public static final String ONE_OS_OWDOWNLOAD_RECYCLE_ROOT_DIR = "/sata/OWDownload/.recycle/";
    public static final String ONE_OS_ARIADOWNLOAD_RECYCLE_ROOT_DIR = "/sata/download/.recycle/";
}
