/*
 * ORMLite entity for one user's app preferences, stored in table "user_settig_info". It holds the
 * download directory, file-list order and view mode, the overwrite choice, a hidden-files flag and
 * picture display options. The COLUMNNAME constants name each column in the annotations, so
 * queries elsewhere can filter by the same strings. Field initializers give every constructed
 * object its defaults before any setter runs. getDownloadPath is not a plain getter: it creates
 * the directory on disk when it is missing.
 */
package com.valmevan.lestorage.repository.database.bean;

import com.valmevan.lestorage.utils.EmptyUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

/**
 * 用户设置信息实体类 Model层
 */
@DatabaseTable(tableName = "user_settig_info")
public class UserSettings {

    /**
     * 主键ID，自动生成
     */
    @DatabaseField(columnName = COLUMNNAME_ID, generatedId = true, useGetSet = true)
    private Long id;


    /**
     * The annotation declares no unique or index constraint, so the schema itself allows several
     * rows with the same uid.
     */
    @DatabaseField(columnName = COLUMNNAME_UID)
    private String uid;

    /**
     * 下载文件存储的路径
     */
    @DatabaseField(columnName = COLUMNNAME_DOWNLOADPAHT)
    private String downloadPath;

    /**
     *  文件列表排序方式
     */
    @DatabaseField(columnName = COLUMNNAME_FILEORDERTYPE)
    private Integer fileOrderType;

    /**
     * 文件查看方式
     */
    @DatabaseField(columnName = COLUMNNAME_FILEVIEWERTYPE)
    private Integer fileViewerType;

    /**
     * 覆盖类型，默认为2
     */
    @DatabaseField(columnName = COLUMNNAME_OVERWRITE_TYPE)
    private Integer overwriteType = 2;

    /**
     * 显示隐藏文件
     */
    @DatabaseField(columnName = COLUMNNAME_SHOW_HIDDEN_FILE)
    private boolean showHiddenFile = false;

    /**
     * 图片排序方式
     */
    @DatabaseField(columnName = COLUMNNAME_PIC_ORDER)
    private Integer picOrderType = 0;

    /**
     * 展示图片里面的内容
     */
    @DatabaseField(columnName = COLUMNNAME_PIC_TYPE)
    private String picShowContent = "all";

    /**
     * 图片显示方式
     */
    @DatabaseField(columnName = COLUMNNAME_PIC_VIEW)
    private Integer picViewType = 0;

    /**
     * 图片区域
     */
    @DatabaseField(columnName = COLUMNNAME_PIC_AREA)
    private Integer picArea = 1;

    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    /**
     * The constant keeps its name as spelled here, but the column it names is "downloadPath".
     */
    public static final String COLUMNNAME_DOWNLOADPAHT = "downloadPath";
    public static final String COLUMNNAME_FILEORDERTYPE = "fileOrderType";
    public static final String COLUMNNAME_FILEVIEWERTYPE = "fileViewerType";
    public static final String COLUMNNAME_OVERWRITE_TYPE = "overwriteType";
    public static final String COLUMNNAME_SHOW_HIDDEN_FILE = "showHiddenFile";
    public static final String COLUMNNAME_PIC_ORDER = "picOrderType";
    public static final String COLUMNNAME_PIC_TYPE = "picShowContent";
    public static final String COLUMNNAME_PIC_VIEW = "picViewType";
    public static final String COLUMNNAME_PIC_AREA = "picArea";

    /**
     * ORMLite needs a no-argument constructor to build an object for each row it reads.
     */
    public UserSettings() {
    }

    /**
     * Only uid is set here. downloadPath, fileOrderType and fileViewerType stay null, and the
     * remaining fields keep their initializer defaults.
     */
    public UserSettings(String uid) {
        this.uid = uid;
    }

    /**
     * The overwrite, hidden-file and picture fields are not parameters, so they keep their
     * defaults: 2, false, 0, "all", 0 and 1.
     */
    public UserSettings(String uid, String downloadPath, Integer fileOrderType, Integer fileViewerType) {
        this.uid = uid;
        this.downloadPath = downloadPath;
        this.fileOrderType = fileOrderType;
        this.fileViewerType = fileViewerType;
    }


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDownloadPath() {
        // 判断文件存储路径是否存在，不存在去创建
        if (!EmptyUtils.isEmpty(this.downloadPath)) {
            // Reading the path touches the file system: a non-empty path that does not exist yet
            // is created with all its parent directories. A null or empty path is returned without
            // any disk access.
            File file = new File(this.downloadPath);
            if (!file.exists()) {
                // The boolean from mkdirs is ignored, and the path string is returned unchanged
                // whether or not creation succeeded.
                file.mkdirs();
            }
        }
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public Integer getFileOrderType() {
        return fileOrderType;
    }

    public void setFileOrderType(Integer fileOrderType) {
        this.fileOrderType = fileOrderType;
    }

    public Integer getFileViewerType() {
        return fileViewerType;
    }

    public void setFileViewerType(Integer fileViewerType) {
        this.fileViewerType = fileViewerType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getOverwriteType() {
        return overwriteType;
    }

    public void setOverwriteType(Integer overwriteType) {
        this.overwriteType = overwriteType;
    }

    public boolean isShowHiddenFile() {
        return showHiddenFile;
    }

    public void setShowHiddenFile(boolean showHiddenFile) {
        this.showHiddenFile = showHiddenFile;
    }

    public Integer getPicOrderType() {
        return picOrderType;
    }

    public void setPicOrderType(Integer picOrderType) {
        this.picOrderType = picOrderType;
    }

    public String getPicShowContent() {
        return picShowContent;
    }

    public void setPicShowContent(String picShowContent) {
        this.picShowContent = picShowContent;
    }

    public Integer getPicViewType() {
        return picViewType;
    }

    public void setPicViewType(Integer picViewType) {
        this.picViewType = picViewType;
    }

    public Integer getPicArea() {
        return picArea;
    }

    public void setPicArea(Integer picArea) {
        this.picArea = picArea;
    }

    @Override
    public String toString() {
        // toString reads the downloadPath field directly, so logging an object does not create
        // directories. In the output, the picViewType value appears under the label "picShowType".
        return "UserSettings{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", downloadPath='" + downloadPath + '\'' +
                ", fileOrderType=" + fileOrderType +
                ", fileViewerType=" + fileViewerType +
                ", overwriteType=" + overwriteType +
                ", showHiddenFile=" + showHiddenFile +
                ", picOrderType=" + picOrderType +
                ", picShowContent='" + picShowContent + '\'' +
                ", picShowType=" + picViewType +
                ", picArea=" + picArea +
                '}';
    }
}
