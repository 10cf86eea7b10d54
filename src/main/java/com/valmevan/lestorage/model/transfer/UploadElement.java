/*
 * Describes one upload task on top of TransferElement: the local file, the remote target path and
 * the flags that UploadFileThread reads and copies. Both filled constructors take the size from
 * the file once, at construction. A directory's size comes from FileUtils.getFolderSize and a
 * file's from File.length. A file that changes later keeps the old size until setSize is called.
 */
package com.valmevan.lestorage.model.transfer;

import com.valmevan.lestorage.utils.FileUtils;

import java.io.File;

public class UploadElement extends TransferElement {
    private File file;
    /**
     * UploadFileThread sets this true for a directory child with no temp record, and false for a
     * child that resumes an unfinished one.
     */
    private boolean check = true;
    /**
     * Copied unchanged from the parent element to every child in UploadFileThread.scanFiles.
     */
    private int overwrite = 0;
    private long backupId;
    /**
     * updateDB compares this to "upload" ignoring case. Any other value sets the extra flag it
     * passes to TransferHistoryDao for the record.
     */
    private String uploadAction = "upload";
    /**
     * When true, updateDB keeps a TransferHistory record for the element; when false, a
     * TransferTemp record. scanFiles sets it false for every directory child.
     */
    private boolean insertTransSql = true;
    /**
     * Root of the directory upload a child came from; updateDB stores it in the child's
     * TransferTemp record.
     */
    private String rootPath;
    private boolean isBackupDir = false;

    public UploadElement() {
    }

    /**
     * Throws if file is null, since the size is read from it straight away.
     */
    public UploadElement(File file, String path) {
        this.file = file;
        this.toPath = path;

        this.type = 0;

        // A directory's size is the folder total from FileUtils, not File.length, which for a
        // directory does not give the contents' size.
        if (file.isDirectory()) {
            this.size = FileUtils.getFolderSize(file);
        } else {
            this.size = file.length();
        }
    }

    public UploadElement(File file, String path, boolean isUploadFile, String uploadAction) {
        this.file = file;
        this.toPath = path;
        // The caller's isUploadFile flag is stored as check; the one-argument-pair constructor
        // leaves check at its default of true.
        this.check = isUploadFile;
        this.uploadAction = uploadAction;

        this.type = 0;

        if (file.isDirectory()) {
            this.size = FileUtils.getFolderSize(file);
        } else {
            this.size = file.length();
        }
    }

    @Override
    public boolean isDownload() {
        return false;
    }

    @Override
    public boolean isRecord() {
        return false;
    }

    @Override
    public String getSrcPath() {
        // Derived from file on every call, so it follows setFile and does not read the inherited
        // srcPath field.
        return this.file.getPath();
    }

    @Override
    public String getSrcName() {
        return file.getName();
    }

    @Override
    public long getSize() {
        // Returns the stored size, which is not recomputed if the file changes after construction.
        return size;
    }

    @Override
    public String toString() {
        return "UploadElement{" +
                "pid='" + pid + '\'' +
                ", url='" + url + '\'' +
                ", srcPath='" + srcPath + '\'' +
                ", toPath='" + toPath + '\'' +
                ", size=" + size +
                ", offset=" + offset +
                ", length=" + length +
                ", time=" + time +
                ", speed=" + speed +
                ", state=" + state +
                ", tmpName='" + tmpName + '\'' +
                ", type=" + type +
                '}';
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(int overwrite) {
        this.overwrite = overwrite;
    }

    public long getBackupId() {
        return backupId;
    }

    public void setBackupId(long backupId) {
        this.backupId = backupId;
    }

    public String getUploadAction() {
        return uploadAction;
    }

    public void setUploadAction(String uploadAction) {
        this.uploadAction = uploadAction;
    }

    public boolean isInsertTransSql() {
        return insertTransSql;
    }

    public void setInsertTransSql(boolean insertTransSql) {
        this.insertTransSql = insertTransSql;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public boolean isBackupDir() {
        return isBackupDir;
    }

    public void setBackupDir(boolean backupDir) {
        isBackupDir = backupDir;
    }
}
