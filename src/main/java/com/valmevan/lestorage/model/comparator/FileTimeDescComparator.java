/*
 * Sorts LocalFile items with directories first, then by File.lastModified descending, so the
 * newest entry leads. The timestamp checks return the opposite signs of FileTimeAscComparator.
 */
package com.valmevan.lestorage.model.comparator;

import com.valmevan.lestorage.model.phone.bean.LocalFile;

import java.io.File;
import java.util.Comparator;

public class FileTimeDescComparator implements Comparator<LocalFile> {
    @Override
    public int compare(LocalFile localFile1, LocalFile localFile2) {
        File file1 = localFile1.getFile();
        File file2 = localFile2.getFile();
        if (file1 != null && file2 != null) {
            if (file1.isFile() && file2.isDirectory()) {
                return 1;
            } else if (file1.isDirectory() && file2.isFile()) {
                return -1;
            } else if (file1.lastModified() < file2.lastModified()) {
                return 1;
            } else if (file1.lastModified() > file2.lastModified()) {
                return -1;
            }
        }
        // Equal timestamps or a missing File on either side yield a tie.
        return 0;
    }
}
