/*
 * Maps one row of the trans_history table through ORMLite, one transfer entry per row. A row holds
 * the file or folder name, source, target and display paths, total and transferred sizes,
 * completion, backup and safe-box flags, folder file counts, and a state string with its error
 * text. Each COLUMNNAME constant is reused by the matching @DatabaseField annotation, so these
 * strings are the real column names. Only id is read and written through its getter and setter;
 * ORMLite reaches every other field directly, so accessors such as getBackup or getDir play no
 * part in the mapping. The class stores values only and enforces nothing between fields.
 */
package com.valmevan.lestorage.repository.database.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "trans_history")
public class TransferHistory {

    /**
     * Public, so code outside the class can build queries on the same names; changing a value
     * renames the column in any table created from this class.
     */
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_NAME = "name";
    public static final String COLUMNNAME_OVERWRITE = "overwrite";
    public static final String COLUMNNAME_SRCPATH = "srcPath";
    public static final String COLUMNNAME_TOPATH = "toPath";
    public static final String COLUMNNAME_SHOWPATH = "showPath";
    public static final String COLUMNNAME_SIZE = "size";
    public static final String COLUMNNAME_LENGTH = "length";
    public static final String COLUMNNAME_TIME = "time";
    public static final String COLUMNNAME_COMPLETE = "isComplete";
    public static final String COLUMNNAME_BACKUP_WECHAT = "isBackupWechat";
    /**
     * The columns keep the is prefix (isBackup, isDir, isSafeBox, isBackupWechat) while their
     * accessors drop it, as in getBackup; queries must use the column string, not the accessor
     * name.
     */
    public static final String COLUMNNAME_BACKUP = "isBackup";
    public static final String COLUMNNAME_BACKUP_PATH = "backupPath";
    public static final String COLUMNNAME_BACKUP_TYPE = "backupType";
    public static final String COLUMNNAME_PID = "pid";
    public static final String COLUMNNAME_ISDIR = "isDir";
    /**
     * totalFiles and finishedFiles are both declared with a column default of 0 in the table
     * definition, and nothing here ties finishedFiles to totalFiles or to isDir.
     */
    public static final String COLUMNNAME_TOTAL_FILES = "totalFiles";
    public static final String COLUMNNAME_FINISHED_FILES = "finishedFiles";
    public static final String COLUMNNAME_ISSAFEBOX = "isSafeBox";
    public static final String COLUMNNAME_STATE = "state";
    public static final String COLUMNNAME_EXCEPTION = "exception";

    /**
     * generatedId lets the database assign the key on insert; useGetSet makes ORMLite call getId
     * and setId, so those method names must stay.
     */
    @DatabaseField(columnName = COLUMNNAME_ID, generatedId = true, useGetSet = true)
    private Long id;

    @DatabaseField(columnName = COLUMNNAME_UID)
    private String uid;

    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;

    // 类型
    @DatabaseField(columnName = COLUMNNAME_TYPE, canBeNull = false)
    private Integer type;

    // 文件名字
    @DatabaseField(columnName = COLUMNNAME_NAME, canBeNull = false)
    private String name;

    // 覆盖模式
    @DatabaseField(columnName = COLUMNNAME_OVERWRITE, defaultValue = "0")
    private Integer overwrite;

    // 源路径
    @DatabaseField(columnName = COLUMNNAME_SRCPATH, canBeNull = false)
    private String srcPath;

    // 目标路径
    @DatabaseField(columnName = COLUMNNAME_TOPATH, canBeNull = false)
    private String toPath;

    // 展示让用户看的路径
    @DatabaseField(columnName = COLUMNNAME_SHOWPATH)
    private String showPath;

    // 文件总大小
    @DatabaseField(columnName = COLUMNNAME_SIZE)
    private Long size;
    // 文件已传大小
    @DatabaseField(columnName = COLUMNNAME_LENGTH)
    private Long length;

    // 创建时间
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private Long time;
    // 是否完成
    @DatabaseField(columnName = COLUMNNAME_COMPLETE)
    private Boolean isComplete;

    @DatabaseField(columnName = COLUMNNAME_BACKUP_WECHAT)
    private Boolean isBackupWechat;

    /**
     * Declared with a column default of false; an instance built in Java still holds null here
     * until setBackup or the constructors assign it.
     */
    @DatabaseField(columnName = COLUMNNAME_BACKUP, defaultValue = "false")
    private Boolean isBackup;
    // 备份路径
    @DatabaseField(columnName = COLUMNNAME_BACKUP_PATH)
    private String backupPath;
    // 备份类型
    @DatabaseField(columnName = COLUMNNAME_BACKUP_TYPE)
    private String backupType;
    // 父路径
    @DatabaseField(columnName = COLUMNNAME_PID)
    private String pid;
    // 是否文件夹
    @DatabaseField(columnName = COLUMNNAME_ISDIR)
    private Boolean isDir;
    // 文件夹里的文件总数
    @DatabaseField(columnName = COLUMNNAME_TOTAL_FILES, defaultValue = "0")
    private Long totalFiles;
    // 文件夹里已完成文件数
    @DatabaseField(columnName = COLUMNNAME_FINISHED_FILES, defaultValue = "0")
    private Long finishedFiles;
    // 是否在保险柜里
    @DatabaseField(columnName = COLUMNNAME_ISSAFEBOX)
    private Boolean isSafeBox;
    // 传输状态
    @DatabaseField(columnName = COLUMNNAME_STATE)
    private String state;
    // 状态异常时的异常信息
    @DatabaseField(columnName = COLUMNNAME_EXCEPTION)
    private String exception;

    /**
     * ORMLite creates instances through this no-argument constructor when it turns query rows into
     * objects.
     */
    public TransferHistory() {
    }

    /**
     * Sets only the key and leaves every other field null, including type, name, srcPath and
     * toPath, which are declared canBeNull=false.
     */
    public TransferHistory(Long id) {
        this.id = id;
    }

    /**
     * Fills id, uid, sn, the four canBeNull=false columns (type, name, srcPath, toPath), size,
     * length, time, isComplete and isBackup. overwrite, showPath, isBackupWechat, backupPath,
     * backupType, pid, isDir, the two file counts, isSafeBox, state and exception stay null.
     */
    public TransferHistory(Long id, String uid, String sn, Integer type, String name, String srcPath, String toPath, Long size, Long length,
                           Long time, Boolean isComplete, Boolean isBackup) {
        this.id = id;
        this.uid = uid;
        this.sn = sn;
        this.type = type;
        this.name = name;
        this.srcPath = srcPath;
        this.toPath = toPath;
        this.size = size;
        this.length = length;
        this.time = time;
        this.isComplete = isComplete;
        this.isBackup = isBackup;
    }

    /**
     * Same assignments as the twelve-argument constructor, with isDir set as well.
     */
    public TransferHistory(Long id, String uid, String sn, Integer type, String name, String srcPath, String toPath, Long size, Long length,
                           Long time, Boolean isComplete, Boolean isBackup, Boolean isDir) {
        this.id = id;
        this.uid = uid;
        this.sn = sn;
        this.type = type;
        this.name = name;
        this.srcPath = srcPath;
        this.toPath = toPath;
        this.size = size;
        this.length = length;
        this.time = time;
        this.isComplete = isComplete;
        this.isBackup = isBackup;
        this.isDir = isDir;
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

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getToPath() {
        return toPath;
    }

    public void setToPath(String toPath) {
        this.toPath = toPath;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getLength() {
        return length;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Boolean getIsComplete() {
        return isComplete;
    }

    public void setIsComplete(Boolean isComplete) {
        this.isComplete = isComplete;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * Returns the isBackup field under a name without the is prefix; the value may be null for an
     * object that was never loaded or given a backup flag.
     */
    public Boolean getBackup() {
        return isBackup;
    }

    public void setBackup(Boolean backup) {
        isBackup = backup;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public String getBackupType() {
        return backupType;
    }

    public void setBackupType(String backupType) {
        this.backupType = backupType;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    /**
     * Returns isDir, which is null unless set through setDir, the thirteen-argument constructor or
     * a loaded row.
     */
    public Boolean getDir() {
        return isDir;
    }

    public void setDir(Boolean dir) {
        isDir = dir;
    }

    public String getShowPath() {
        return showPath;
    }

    public void setShowPath(String showPath) {
        this.showPath = showPath;
    }

    /**
     * Plain counter with no check against finishedFiles; a caller that needs finishedFiles not to
     * exceed totalFiles must keep that itself.
     */
    public Long getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(Long totalFiles) {
        this.totalFiles = totalFiles;
    }

    public Long getFinishedFiles() {
        return finishedFiles;
    }

    public void setFinishedFiles(Long finishedFiles) {
        this.finishedFiles = finishedFiles;
    }

    public Boolean getBackupWechat() {
        return isBackupWechat;
    }

    public void setBackupWechat(Boolean backupWechat) {
        isBackupWechat = backupWechat;
    }

    /**
     * Raw Integer from a column that defaults to 0 in the table definition; the values it may take
     * are not defined in this class.
     */
    public Integer getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(Integer overwrite) {
        this.overwrite = overwrite;
    }

    public Boolean getSafeBox() {
        return isSafeBox;
    }

    public void setSafeBox(Boolean safeBox) {
        isSafeBox = safeBox;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        // Lists all 24 mapped fields in declaration order, including the exception text.
        return "TransferHistory{" +
                "id=" + id +
                ", uid=" + uid +
                ", sn='" + sn + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", overwrite='" + overwrite + '\'' +
                ", srcPath='" + srcPath + '\'' +
                ", toPath='" + toPath + '\'' +
                ", showPath='" + showPath + '\'' +
                ", size=" + size +
                ", length=" + length +
                ", time=" + time +
                ", isComplete=" + isComplete +
                ", isBackupWechat=" + isBackupWechat +
                ", isBackup=" + isBackup +
                ", backupPath='" + backupPath + '\'' +
                ", backupType='" + backupType + '\'' +
                ", pid='" + pid + '\'' +
                ", isDir=" + isDir +
                ", totalFiles=" + totalFiles +
                ", finishedFiles=" + finishedFiles +
                ", isSafeBox=" + isSafeBox +
                ", state=" + state +
                ", exception='" + exception + '\'' +
                '}';

    }
}
