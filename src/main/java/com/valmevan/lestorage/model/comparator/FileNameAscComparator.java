/*
 * Sorts LocalFile items with directories ahead of regular files, then by File name in ascending,
 * case-sensitive String order; for example, folder z comes before file a.
 */
package com.valmevan.lestorage.model.comparator;

import com.valmevan.lestorage.model.phone.bean.LocalFile;

import java.io.File;
import java.util.Comparator;

public class FileNameAscComparator implements Comparator<LocalFile> {
    @Override
    public int compare(LocalFile localFile1, LocalFile localFile2) {
        File file1 = localFile1.getFile();
        File file2 = localFile2.getFile();
        if (file1 != null && file2 != null) {
            if (file1.isDirectory() && file2.isFile()) {
                return -1;
            } else if (file1.isFile() && file2.isDirectory()) {
                return 1;
            } else {
                return file1.getName().compareTo(file2.getName());
            }
        } else {
            // When either entry has no File, the pair is reported equal instead of throwing.
            return 0;
        }
    }
}
