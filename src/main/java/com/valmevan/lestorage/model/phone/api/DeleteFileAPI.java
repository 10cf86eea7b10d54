package com.valmevan.lestorage.model.phone.api;

import com.valmevan.lestorage.model.phone.bean.LocalFile;

import java.io.File;
import java.util.List;

/**
 * Deletes files on the phone. A folder is deleted with everything in it.
 */
public class DeleteFileAPI {

    /**
     * @return true when the file or folder is gone afterwards
     */
    public boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Every file is tried, even after a failure.
     *
     * @return true when all of them were deleted
     */
    public boolean delete(List<LocalFile> files) {
        boolean isDeleted = true;
        for (LocalFile file : files) {
            isDeleted &= delete(file.getFile());
        }
        return isDeleted;
    }
}
