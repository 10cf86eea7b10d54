/*
 * Wraps a phone File with two folder flags. Name, path, size and dates are read from the file
 * system on each call rather than cached. Equality and hashing go by the wrapped File.
 */
package com.valmevan.lestorage.model.phone.bean;

import java.io.File;

/**
 * A file or folder on the phone. Two LocalFiles are equal when they wrap the same path.
 */
public class LocalFile {
    private final File file;
    private boolean isDownloadDir;
    private boolean isBackupDir;

    public LocalFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public long length() {
        return file.length();
    }

    public long lastModified() {
        return file.lastModified();
    }

    /**
     * Gives the same value as lastModified(), the modification time in milliseconds since the
     * epoch, or 0 when the file does not exist.
     */
    public long getDate() {
        return file.lastModified();
    }

    public boolean isDownloadDir() {
        return isDownloadDir;
    }

    public void setIsDownloadDir(boolean isDownloadDir) {
        this.isDownloadDir = isDownloadDir;
    }

    public boolean isBackupDir() {
        return isBackupDir;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof LocalFile && file.equals(((LocalFile) o).file);
    }

    /**
     * Hashes the same File that equals compares, so equal LocalFiles land in the same HashMap or
     * HashSet bucket.
     */
    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
