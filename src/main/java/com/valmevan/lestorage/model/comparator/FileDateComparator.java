/*
 * Orders LocalFile items newest first by their numeric getDate value. A smaller date sorts after a
 * larger one, and equal dates or the same reference compare as zero.
 */
package com.valmevan.lestorage.model.comparator;

import com.valmevan.lestorage.model.phone.bean.LocalFile;

import java.util.Comparator;

public class FileDateComparator implements Comparator<LocalFile> {
    @Override
    public int compare(LocalFile file1, LocalFile file2) {
        if (file1 == file2) {
            return 0;
        }
        if (file1.getDate() < file2.getDate()) {
            return 1;
        } else if (file1.getDate() > file2.getDate()) {
            return -1;
        } else {
            return 0;
        }
    }
}
