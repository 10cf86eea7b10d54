/*
 * Maps one row of the trans_temp table through ORMLite, reusing the column names of
 * TransferHistory for uid, sn, type, name, srcPath, toPath, size, length, time, isComplete and
 * pid. Its one extra column is rootPath, the root folder that contains the source. It has no
 * backup, overwrite, state or folder-count columns. Only id is read and written through its getter
 * and setter; ORMLite reaches every other field directly. The class stores values only and checks
 * nothing between them.
 */
package com.valmevan.lestorage.repository.database.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "trans_temp")
public class TransferTemp {

    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_PID = "pid";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_NAME = "name";
    public static final String COLUMNNAME_SRCPATH = "srcPath";
    /**
     * rootPath is one of five columns declared canBeNull=false, together with type, name, srcPath
     * and toPath, so all five must be set before an insert.
     */
    public static final String COLUMNNAME_ROOTPATH = "rootPath";
    public static final String COLUMNNAME_TOPATH = "toPath";
    public static final String COLUMNNAME_SIZE = "size";
    public static final String COLUMNNAME_LENGTH = "length";
    public static final String COLUMNNAME_TIME = "time";
    public static final String COLUMNNAME_COMPLETE = "isComplete";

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

    // 源路径
    @DatabaseField(columnName = COLUMNNAME_SRCPATH, canBeNull = false)
    private String srcPath;

    // 源所在文件夹的根路径
    @DatabaseField(columnName = COLUMNNAME_ROOTPATH, canBeNull = false)
    private String rootPath;

    // 目标路径
    @DatabaseField(columnName = COLUMNNAME_TOPATH, canBeNull = false)
    private String toPath;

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

    // 父路径
    @DatabaseField(columnName = COLUMNNAME_PID)
    private String pid;

    /**
     * ORMLite creates instances through this no-argument constructor when it reads rows back.
     */
    public TransferTemp() {
    }

    /**
     * Sets only the key and leaves all five canBeNull=false columns null.
     */
    public TransferTemp(Long id) {
        this.id = id;
    }

    /**
     * Parameters come in the order name, rootPath, srcPath, toPath, while TransferHistory takes
     * name, srcPath, toPath. All of them are Strings, so a swapped argument still compiles. pid is
     * not a parameter and stays null until setPid is called.
     */
    public TransferTemp(Long id, String uid, String sn, Integer type, String name, String rootPath, String srcPath, String toPath,
                        Long size, Long length, Long time, Boolean isComplete) {
        this.id = id;
        this.uid = uid;
        this.sn = sn;
        this.type = type;
        this.name = name;
        this.rootPath = rootPath;
        this.srcPath = srcPath;
        this.toPath = toPath;
        this.size = size;
        this.length = length;
        this.time = time;
        this.isComplete = isComplete;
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

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    @Override
    public String toString() {
        // Prints all 13 mapped fields in declaration order, where srcPath comes before rootPath,
        // the reverse of the constructor parameters.
        return "TransferTemp{" +
                "id=" + id +
                ", uid=" + uid +
                ", sn='" + sn + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", srcPath='" + srcPath + '\'' +
                ", rootPath='" + rootPath + '\'' +
                ", toPath='" + toPath + '\'' +
                ", size=" + size +
                ", length=" + length +
                ", time=" + time +
                ", isComplete=" + isComplete +
                ", pid='" + pid + '\'' +
                '}';
    }
}
