/*
 * Maps one row of the backup_file table through ORMLite, and the COLUMNNAME constants give the
 * column names the annotations use. All fields except the primary key are boxed types, so columns
 * with no stored value come back as null. Only count and time have setters among the data fields,
 * so these are the values that change after a row is built.
 */
package com.valmevan.lestorage.repository.database.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A phone folder chosen for backup of one type (0 folder, 1 album, 2 video, 3 audio, 4 doc) on one
 * device for one user. time is the last-modified time (ms) of the newest file backed up, so later
 * scans only pick newer files; higher priority folders are scanned first.
 */
@DatabaseTable(tableName = "backup_file")
public class BackupFile {
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_PATH = "path";
    public static final String COLUMNNAME_AUTO = "auto";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_PRIORITY = "priority";
    public static final String COLUMNNAME_COUNT = "count";
    public static final String COLUMNNAME_TIME = "time";

    /**
     * With generatedId the database assigns the key on insert, and useGetSet makes ORMLite read
     * and write it through getId and setId; the id stays null until the row is created.
     */
    @DatabaseField(columnName = COLUMNNAME_ID, generatedId = true, useGetSet = true)
    private Long id;
    @DatabaseField(columnName = COLUMNNAME_UID)
    private String uid;
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    /**
     * This is the only column declared NOT NULL, so storing a BackupFile with no path fails.
     */
    @DatabaseField(columnName = COLUMNNAME_PATH, canBeNull = false)
    private String path;
    @DatabaseField(columnName = COLUMNNAME_AUTO)
    private Boolean auto;
    /**
     * Boxed, so an unset type or priority is null, not 0, and code that unboxes it must check for
     * null first.
     */
    @DatabaseField(columnName = COLUMNNAME_TYPE)
    private Integer type;
    @DatabaseField(columnName = COLUMNNAME_PRIORITY)
    private Integer priority;
    @DatabaseField(columnName = COLUMNNAME_COUNT)
    private Long count;
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private Long time;

    /**
     * ORMLite needs this no-argument constructor to build instances when it reads rows.
     */
    public BackupFile() {
    }

    /**
     * Takes the id as well; for a new row, pass null so the generated key is used.
     */
    public BackupFile(Long id, String uid, String sn, String path, Boolean auto, Integer type, Integer priority,
                      Long count, Long time) {
        this.id = id;
        this.uid = uid;
        this.sn = sn;
        this.path = path;
        this.auto = auto;
        this.type = type;
        this.priority = priority;
        this.count = count;
        this.time = time;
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

    public String getSn() {
        return sn;
    }

    public String getPath() {
        return path;
    }

    public Integer getType() {
        return type;
    }

    public Integer getPriority() {
        return priority;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Prints every field, and a null field prints as null.
        return "BackupFile{id=" + id + ", uid='" + uid + "', sn='" + sn + "', path='" + path + "', auto=" + auto
                + ", type=" + type + ", priority=" + priority + ", count=" + count + ", time=" + time + '}';
    }
}
