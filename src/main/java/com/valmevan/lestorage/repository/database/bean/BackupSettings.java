/*
 * Maps one row of the backup_setting_info table through ORMLite annotations. Each row is tied to a
 * uid and sn pair and holds switches for automatic backup by type, a video flag, mobile network
 * and background backup switches, and the time and count of the last backup. The column constants
 * let query code name columns without repeating strings. Objects come from ORMLite through the
 * no-argument constructor, from the full constructor for a new row, or with only an id set.
 */
package com.valmevan.lestorage.repository.database.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "backup_setting_info")
public class BackupSettings {

    //下面是自定义一些字段
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_ISATUO_BACKUP = "isAutoBackup";
    /**
     * Each constant is the column a field maps to, so changing one points that field at a
     * different column and existing tables no longer line up.
     */
    public static final String COLUMNNAME_ISATUO_BACKUP_VIDEO = "isAutoBackupvideo";
    public static final String COLUMNNAME_ISATUO_BACKUP_AUDIO = "isAutoBackupAudio";
    public static final String COLUMNNAME_ISAUTO_BACKUP_ALBUM = "isAutoBackupAlbum";
    public static final String COLUMNNAME_ISAUTO_BACKUP_DOC = "isAutoBackupDoc";
    public static final String COLUMNNAME_ISAUTO_BACKUP_WECHAT = "isAutoBackupWechat";
    public static final String COLUMNNAME_ISAUTO_BACKUP_FOLDER = "isAutoBackupFolder";
    public static final String COLUMNNAME_CONTAIN_VIDEO = "isContainVideo";
    public static final String COLUMNNAME_LAST_BACKUP_TIME = "lastBkPicTime";
    public static final String COLUMNNAME_LAST_BACKUP_COUNT = "lastBkPicCount";
    public static final String COLUMNNAME_MOBILE_NETWORK = "mobileNetwork";
    public static final String COLUMNNAME_BACKGROUND_BACKUP = "backgroundBackup";

    /**
     * ORMLite fills id with the generated key when the row is created, and because of useGetSet it
     * reads and writes the value through getId and setId.
     */
    @DatabaseField(columnName = COLUMNNAME_ID, generatedId = true, useGetSet = true)
    private Long id;
    @DatabaseField(columnName = COLUMNNAME_UID)
    private String uid;
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    @DatabaseField(columnName = COLUMNNAME_ISATUO_BACKUP)
    private Boolean isAutoBackup;
    @DatabaseField(columnName = COLUMNNAME_ISATUO_BACKUP_VIDEO)
    private Boolean isAutoBackupVideo;
    @DatabaseField(columnName = COLUMNNAME_ISATUO_BACKUP_AUDIO)
    private Boolean isAutoBackupAudio;
    @DatabaseField(columnName = COLUMNNAME_ISAUTO_BACKUP_ALBUM)
    private Boolean isAutoBackupAlbum;
    @DatabaseField(columnName = COLUMNNAME_ISAUTO_BACKUP_DOC)
    private Boolean isAutoBackupDoc;
    @DatabaseField(columnName = COLUMNNAME_ISAUTO_BACKUP_WECHAT)
    private Boolean isAutoBackupWechat;
    @DatabaseField(columnName = COLUMNNAME_ISAUTO_BACKUP_FOLDER)
    private Boolean isAutoBackupFolder;
    @DatabaseField(columnName = COLUMNNAME_CONTAIN_VIDEO)
    private Boolean isContainVideo;
    @DatabaseField(columnName = COLUMNNAME_LAST_BACKUP_TIME)
    private Long lastBkPicTime;
    @DatabaseField(columnName = COLUMNNAME_LAST_BACKUP_COUNT)
    private Long lastBkPicCount;
    @DatabaseField(columnName = COLUMNNAME_MOBILE_NETWORK)
    private Boolean mobileNetwork;
    @DatabaseField(columnName = COLUMNNAME_BACKGROUND_BACKUP)
    private Boolean backgroundBackup;

    /**
     * ORMLite needs a no-argument constructor to build objects from query results; every field
     * stays null here.
     */
    public BackupSettings() {

    }

    /**
     * Leaves id null for the database to generate; every other value passed in is copied as is.
     */
    public BackupSettings(String uid, String sn, Boolean isAutoBackup, Boolean isAutoBackupVideo, Boolean isAutoBackupAudio, Boolean isAutoBackupAlbum, Boolean isAutoBackupDoc, Boolean isAutoBackupWechat, Boolean isAutoBackupFolder, Boolean isContainVideo, Boolean mobileNetwork) {
        this.uid = uid;
        this.sn = sn;
        this.isAutoBackup = isAutoBackup;
        this.isAutoBackupVideo = isAutoBackupVideo;
        this.isAutoBackupAudio = isAutoBackupAudio;
        this.isAutoBackupAlbum = isAutoBackupAlbum;
        this.isAutoBackupDoc = isAutoBackupDoc;
        this.isAutoBackupWechat = isAutoBackupWechat;
        this.isAutoBackupFolder = isAutoBackupFolder;
        this.isContainVideo = isContainVideo;
        // Counts and time start at 0 rather than null, so getLastBkPicCount on a freshly built
        // object returns 0.
        this.lastBkPicCount = 0L;
        this.lastBkPicTime = 0L;
        this.mobileNetwork = mobileNetwork;
        // backgroundBackup is not a constructor parameter; new settings start with it on, and only
        // setBackgroundBackup changes it.
        this.backgroundBackup = true;
    }

    /**
     * Sets only the id; every other field stays null.
     */
    public BackupSettings(Long Id) {
        this.id = Id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * Returns a primitive, so a null isAutoBackup throws NullPointerException on unboxing;
     * getAutoBackup reads the same field but returns the Boolean, null included.
     */
    public boolean getIsAutoBackup() {
        return isAutoBackup;
    }

    /**
     * Writes the same field as setAutoBackup.
     */
    public void setIsAutoBackup(Boolean isAutoBackup) {
        this.isAutoBackup = isAutoBackup;
    }

    public Boolean getAutoBackupVideo() {
        return isAutoBackupVideo;
    }

    public void setAutoBackupVideo(Boolean autoBackupVideo) {
        isAutoBackupVideo = autoBackupVideo;
    }

    public Boolean getAutoBackupAudio() {
        return isAutoBackupAudio;
    }

    public void setAutoBackupAudio(Boolean autoBackupAudio) {
        isAutoBackupAudio = autoBackupAudio;
    }

    public Boolean getAutoBackupAlbum() {
        return isAutoBackupAlbum;
    }

    public void setAutoBackupAlbum(Boolean autoBackupAlbum) {
        isAutoBackupAlbum = autoBackupAlbum;
    }

    public Boolean getAutoBackupDoc() {
        return isAutoBackupDoc;
    }

    public void setAutoBackupDoc(Boolean autoBackupDoc) {
        isAutoBackupDoc = autoBackupDoc;
    }

    public Boolean getAutoBackupWechat() {
        return isAutoBackupWechat;
    }

    public void setAutoBackupWechat(Boolean autoBackupWechat) {
        isAutoBackupWechat = autoBackupWechat;
    }

    public Boolean getAutoBackup() {
        return isAutoBackup;
    }

    public void setAutoBackup(Boolean autoBackup) {
        isAutoBackup = autoBackup;
    }

    public Boolean getAutoBackupFolder() {
        return isAutoBackupFolder;
    }

    public void setAutoBackupFolder(Boolean autoBackupFolder) {
        isAutoBackupFolder = autoBackupFolder;
    }

    public Boolean getContainVideo() {
        return isContainVideo;
    }

    public void setContainVideo(Boolean containVideo) {
        isContainVideo = containVideo;
    }

    public Long getLastBkPicCount() {
        return lastBkPicCount;
    }

    public void setLastBkPicCount(Long lastBkPicCount) {
        this.lastBkPicCount = lastBkPicCount;
    }

    /**
     * Maps a null column to 0, so callers can compare the time without a null check;
     * getLastBkPicCount has no such default and can return null.
     */
    public Long getLastBkPicTime() {
        return lastBkPicTime == null ? 0 : lastBkPicTime;
    }

    public void setLastBkPicTime(Long lastBkPicTime) {
        this.lastBkPicTime = lastBkPicTime;
    }

    public Boolean getMobileNetwork() {
        return mobileNetwork;
    }

    public Boolean getBackgroundBackup() {
        return backgroundBackup;
    }

    public void setBackgroundBackup(Boolean backgroundBackup) {
        this.backgroundBackup = backgroundBackup;
    }

    public void setMobileNetwork(Boolean mobileNetwork) {
        this.mobileNetwork = mobileNetwork;
    }


    @Override
    public String toString() {
        return "BackupSettings{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", sn='" + sn + '\'' +
                ", isAutoBackup=" + isAutoBackup +
                ", isAutoBackupVideo=" + isAutoBackupVideo +
                ", isAutoBackupAudio=" + isAutoBackupAudio +
                ", isAutoBackupAlbum=" + isAutoBackupAlbum +
                ", isAutoBackupDoc=" + isAutoBackupDoc +
                ", isAutoBackupWechat=" + isAutoBackupWechat +
                ", isAutoBackupFolder=" + isAutoBackupFolder +
                ", lastBkPicTime=" + lastBkPicTime +
                ", lastBkPicCount=" + lastBkPicCount +
                ", mobileNetwork=" + mobileNetwork +
                ", backgroundBackup=" + backgroundBackup +
                '}';
    }

}
