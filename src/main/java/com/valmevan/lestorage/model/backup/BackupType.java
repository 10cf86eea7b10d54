/*
 * Integer codes for the categories a backup can cover, and a mapping from those codes to short
 * type strings. The WECHAT_* values reuse 0 to 4, so they overlap numerically with the top-level
 * codes above.
 */
package com.valmevan.lestorage.model.backup;

public class BackupType {
    /*图片*/
    public static final int ALBUM=1;
    /*视频*/
    public static final int VIDEO=2;
    /*音乐*/
    public static final int AUDIO=3;
    /*文档*/
    public static final int DOC=4;
    /*全部自定义文件夹*/
    public static final int FILE=0;
    /*一键备份微信*/
    public static final int WECHAT=5;

    /*一键备份微信全部*/
    public static final int WECHAT_ALL=0;
    /*一键备份微信图片*/
    public static final int WECHAT_PIC=1;
    /*一键备份微信视频*/
    public static final int WECHAT_VIDEO=2;
    /*一键备份微信文档*/
    public static final int WECHAT_DOC=3;
    /*一键备份微信其他*/
    public static final int WECHAT_OTHER=4;

    /**
     * FILE, DOC, VIDEO and AUDIO each get their own string; every other value, including ALBUM,
     * WECHAT and unknown codes, falls through to pic.
     */
    public static String getServerTypeName(int type){
        if(type==FILE){
            return "dir";
        }else if(type==DOC){
            return "doc";
        }else if(type==VIDEO){
            return "video";
        }else if(type==AUDIO){
            return "audio";
        }
        return "pic";
    }
}
