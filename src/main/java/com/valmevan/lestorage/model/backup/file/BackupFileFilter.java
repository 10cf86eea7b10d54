/*
 * A FileFilter that accepts files of one backup category modified at or after a cut-off time.
 * Hidden and zero-length entries are always rejected. With category 0 any regular file passes;
 * categories 1 to 4 need the name to pass the matching FileUtils picture, video, audio or document
 * test.
 */
package com.valmevan.lestorage.model.backup.file;

import com.valmevan.lestorage.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class BackupFileFilter implements FileFilter {

    /**
     * These codes are numerically equal to BackupType's FILE, ALBUM, VIDEO, AUDIO and DOC.
     */
    private static final int BACKUP_TYPE_FILE = 0;
    private static final int BACKUP_TYPE_PIC = 1;
    private static final int BACKUP_TYPE_VIDEO = 2;
    private static final int BACKUP_TYPE_AUDIO = 3;
    private static final int BACKUP_TYPE_DOC = 4;
    private long lastBackupTime;
    private int fileType;

    public BackupFileFilter( int type, long time) {
        this.lastBackupTime = time;
        this.fileType = type;
    }

    @Override
    public boolean accept(File file) {
        if (file.isHidden() || file.length() <=0) {
            return false;
        }

        // Directories fail here for categories 1 to 4; with category 0 they get past this check
        // but still fail the isFile test below.
        if (this.fileType != BACKUP_TYPE_FILE && file.isDirectory()) {
            return false;
        }

        // Equal times pass: a cut-off of 1000 accepts a file modified at 1000 but rejects one
        // modified at 999.
        if (file.lastModified() < lastBackupTime) {
            return false;
        }

        if (this.fileType == BACKUP_TYPE_FILE && file.isFile()) {
            return true;
        }

        if (this.fileType == BACKUP_TYPE_PIC && FileUtils.isPictureFile(file.getName())) {
            return true;
        }

        if (this.fileType == BACKUP_TYPE_VIDEO && FileUtils.isVideoFile(file.getName())) {
            return true;
        }

        if ((this.fileType == BACKUP_TYPE_AUDIO) && FileUtils.isAudioFile(file.getName())) {
            return true;
        }

        if ((this.fileType == BACKUP_TYPE_DOC) && FileUtils.isDocFile(file.getName())) {
            return true;
        }
        return false;
    }

}
