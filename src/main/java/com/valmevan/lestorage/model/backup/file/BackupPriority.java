/*
 * Priority constants for backup files, with MAX as 1 and MIN as 3.
 */
package com.valmevan.lestorage.model.backup.file;

public class BackupPriority {
    /**
     * 备份发现文件默认优先级
     */
    public static final int MAX = 1;
    public static final int MID = 2;
    public static final int MIN = 3;
}
