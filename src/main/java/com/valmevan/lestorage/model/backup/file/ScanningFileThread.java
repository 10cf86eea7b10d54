/*
 * Runs in the background to turn each configured backup entry into a list of UploadElements and
 * hands each list with a file count to OnScanFileListener.onComplete. run sorts the entries by
 * priority, highest first, then doScanFiles handles them in order. For BackupType.FILE, backupDir
 * walks the whole tree and mirrors subfolders under the backup directory. Any other type goes
 * through scanningAndBackupFiles, which lists one directory and sorts files by media kind into
 * per-kind folders. Both need a logged-in user, a device and a stored backup record, and
 * stopScanThread sets a volatile flag that the file loops check.
 */
package com.valmevan.lestorage.model.backup.file;

import android.util.Log;

import com.valmevan.lestorage.constant.Constants;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.backup.BackupType;
import com.valmevan.lestorage.model.device.bean.DriveInfo;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;
import com.valmevan.lestorage.model.transfer.UploadElement;
import com.valmevan.lestorage.repository.database.bean.BackupFile;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.repository.database.dao.BackupFileDao;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ScanningFileThread extends Thread {
    private static final String TAG = ScanningFileThread.class.getSimpleName();
    /**
     * Sorted in place by run, so the caller's list order changes.
     */
    private List<BackupFile> mBackupList;
    private OnScanFileListener mListener;
    private int fileType;

    /**
     * Raw list of UploadElement; backupDir replaces it for each entry and scanningFiles fills it.
     */
    private ArrayList backFileList = new ArrayList();
    /**
     * Volatile because stopScanThread is called from another thread while the loops read it
     * between files.
     */
    private volatile boolean isInterrupt = false;
    private int nTotalCount = 0;

    public ScanningFileThread(List<BackupFile> backupList, OnScanFileListener listener, int fileType) {
        this.mBackupList = backupList;
        this.mListener = listener;
        this.fileType = fileType;
        // When EmptyUtils reports the list empty the flag is set at once, so run does nothing.
        if (EmptyUtils.isEmpty(mBackupList)) {
            Log.e(TAG, "BackupFile List is Empty");
            isInterrupt = true;
        }
        Log.d(TAG, "Backup List Size: " + mBackupList.size());
    }

    /**
     * Scans on the caller's thread; the result reaches the caller only through the listener.
     */
    public void setBackupFile(String filePath) {
        scanningAndBackupFiles(filePath);
    }

    /**
     * Lists one directory without recursing. files is filtered with the record's stored time and
     * totalFiles with 0, and only totalFiles' length becomes the reported total.
     */
    private ArrayList<UploadElement> scanningAndBackupFiles(String filePath) {
        ArrayList<UploadElement> uploadList = new ArrayList<>();
        // Replaced by the first drive's path whenever the drive list is non-empty.
        String drive = "public/";

        Log.d(TAG, "scanningAndBackupFiles: path = " + filePath);
        final File path = new File(filePath);
        if (path.isDirectory()) {
            UserInfo userInfo = LoginManage.getInstance().getUserInfo();
            DeviceRespData deviceRespData = LoginManage.getInstance().getDeviceInfo();
            if (userInfo == null || deviceRespData == null) {
                // Returns before onComplete, so no callback fires for this path, unlike a path
                // that is not a directory, which still gets an empty onComplete.
                return uploadList;
            }

            BackupFile backupFile = BackupFileDao.getBackupInfo(userInfo.getUid(), deviceRespData.getSn(), filePath, fileType);
            if (backupFile == null) {
                return uploadList;
            }

            long backupId = backupFile.getId();

            File[] files = path.listFiles(new BackupFileFilter(fileType, backupFile.getTime()));
            File[] totalFiles = path.listFiles(new BackupFileFilter(fileType, 0));
            if (totalFiles != null) {
                nTotalCount = totalFiles.length;
            }
            if (files != null) {
                List<DriveInfo> driveInfoList = LoginManage.getInstance().getDriveList();
                if (!EmptyUtils.isEmpty(driveInfoList)) {
                    drive = driveInfoList.get(0).getPath();
                }
                for (File file : files) {
                    if (isInterrupt) {
                        break;
                    }

                    UploadElement uploadElement = null;

                    // The first matching branch wins: for BackupType.FILE every regular file is
                    // taken; otherwise the file must be a picture, video, audio or document by
                    // FileUtils, and any other file is skipped.
                    if (file.isFile() && fileType == BackupType.FILE) {
                        String dir = drive + Constants.PRE_BACKUP_DIR_BY_FOLDER;
                        String[] files1 = file.getParent().split(File.separator);
                        // Uses the parent folder's last name; for example, parent
                        // /storage/emulated/0/DCIM/Camera gives drive +
                        // PRE_BACKUP_PICTURE_BY_FOLDER + Camera/.
                        String folder = dir + files1[files1.length - 1] + File.separator;
                        uploadElement = new UploadElement(file, folder, true, "backup");
                        uploadElement.setBackupDir(true);

                    } else if (file.isFile() && FileUtils.isPictureFile(file.getName())) {
                        String dir = drive + Constants.PRE_BACKUP_PICTURE_BY_FOLDER;
                        String[] files1 = file.getParent().split(File.separator);
                        String folder = dir + files1[files1.length - 1] + File.separator;
                        uploadElement = new UploadElement(file, folder, true, "backup");
                    } else if (file.isFile() && FileUtils.isVideoFile(file.getName())) {
                        String dir = drive + Constants.PRE_BACKUP_VIDEO_BY_FOLDER;
                        String[] files1 = file.getParent().split(File.separator);
                        String folder = dir + files1[files1.length - 1] + File.separator;
                        uploadElement = new UploadElement(file, folder, true, "backup");
                    } else if (file.isFile() && FileUtils.isAudioFile(file.getName())) {
                        String dir = drive + Constants.PRE_BACKUP_MUSIC_BY_FOLDER;
                        String[] files1 = file.getParent().split(File.separator);
                        String folder = dir + files1[files1.length - 1] + File.separator;
                        uploadElement = new UploadElement(file, folder, true, "backup");
                    } else if (file.isFile() && FileUtils.isDocFile(file.getName())) {
                        String dir = drive + Constants.PRE_BACKUP_DOC_BY_FOLDER;
                        String[] files1 = file.getParent().split(File.separator);
                        String folder = dir + files1[files1.length - 1] + File.separator;
                        uploadElement = new UploadElement(file, folder, true, "backup");
                    }

                    if (uploadElement != null) {
                        uploadElement.setOverwrite(1);
                        uploadElement.setBackupId(backupId);

                        uploadList.add(uploadElement);
                    }
                }

                if (!EmptyUtils.isEmpty(uploadList)) {
                    // Ascending by lastModified, so the oldest files come first.
                    Collections.sort(uploadList, new Comparator<UploadElement>() {
                        @Override
                        public int compare(UploadElement u1, UploadElement u2) {
                            if (u1.getFile().lastModified() > u2.getFile().lastModified()) {
                                return 1;
                            } else if (u1.getFile().lastModified() < u2.getFile().lastModified()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }
            }
        }

        // A local copy keeps the null check valid if stopScanThread clears mListener right after
        // it.
        OnScanFileListener listener = mListener;
        if (listener != null) {
            listener.onComplete(uploadList, nTotalCount);
        }

        return uploadList;
    }

    /**
     * backFileList and nTotalCount are reset for each entry, so each onComplete receives only
     * the files gathered for this entry.
     */
    private void backupDir(BackupFile backupDir) {
        UserInfo userInfo = LoginManage.getInstance().getUserInfo();
        DeviceRespData deviceInfo = LoginManage.getInstance().getDeviceInfo();
        if (userInfo == null || deviceInfo == null) {
            return;
        }

        // The record fetched here only proves the entry exists; the id and time used by
        // scanningFiles come from backupDir itself.
        BackupFile backupFile = BackupFileDao.getBackupInfo(userInfo.getUid(), deviceInfo.getSn(), backupDir.getPath(), fileType);
        if (backupFile == null) {
            return;
        }

        backFileList = new ArrayList();
        nTotalCount = 0;
        scanningFiles(backupDir, new File(backupDir.getPath()));

        if (!EmptyUtils.isEmpty(backFileList)) {
            Collections.sort(backFileList, new Comparator<UploadElement>() {
                @Override
                public int compare(UploadElement u1, UploadElement u2) {
                    if (u1.getFile().lastModified() > u2.getFile().lastModified()) {
                        return 1;
                    } else if (u1.getFile().lastModified() < u2.getFile().lastModified()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }
        OnScanFileListener listener = mListener;
        if (listener != null) {
            Log.d(TAG, "backupDir: nTotalCount is " + nTotalCount);
            listener.onComplete(backFileList, nTotalCount);
        }
    }

    /**
     * Recurses into every non-hidden directory; each non-hidden, non-empty file counts toward
     * nTotalCount, but only those changed at or after the entry's time are queued.
     */
    private void scanningFiles(BackupFile backupDir, File path) {
        long id = backupDir.getId();
        File[] files = path.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (isInterrupt) {
                break;
            }
            // Skips hidden entries and files whose length is 0 or less. File.length() is
            // unspecified for directories, so directories are not checked by length.
            if (file.isHidden() || (!file.isDirectory() && file.length() <= 0)) {
                continue;
            }
            if (file.isDirectory()) {
                scanningFiles(backupDir, file);
            } else {
                ++nTotalCount;
                // With >=, a file modified exactly at the stored time is queued again.
                if (file.lastModified() >= backupDir.getTime()) {
                    String driver = Constants.PRE_BACKUP_DIR_BY_FOLDER;
                    // Removes the root path from the parent, with Pattern.quote keeping regex
                    // characters literal. For example, root /sdcard/Docs and parent
                    // /sdcard/Docs/work give folder PRE_BACKUP_DIR_BY_FOLDER + /work/, and files
                    // directly in the root give PRE_BACKUP_DIR_BY_FOLDER + /.
                    String path_dir = file.getParent().replaceFirst(Pattern.quote(backupDir.getPath()), "");
                    String folder = driver + path_dir + File.separator;

                    UploadElement uploadElement = new UploadElement(file, folder, true, "backup");
                    uploadElement.setBackupDir(true);

                    uploadElement.setOverwrite(1);
                    uploadElement.setBackupId(id);
                    backFileList.add(uploadElement);
                }
            }
        }
    }

    @Override
    public void run() {

        if (!isInterrupt) {
            Log.d(TAG, "======Start Sort Backup Task=====");
            // Descending by priority, so higher values are scanned first.
            Collections.sort(mBackupList, new Comparator<BackupFile>() {
                @Override
                public int compare(BackupFile b1, BackupFile b2) {
                    if (b1.getPriority() < b2.getPriority()) {
                        return 1;
                    } else if (b1.getPriority() > b2.getPriority()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            Log.d(TAG, "======Complete Sort Backup Task=====");

            doScanFiles();
        }
    }

    public void stopScanThread() {
        // doScanFiles does not check this flag itself, but each remaining entry's file loop exits
        // at once, and with mListener null no further onComplete is delivered.
        isInterrupt = true;

       mListener = null;
        interrupt();
    }

    private void doScanFiles() {
        Log.d(TAG, ">>>>>>Start Scanning Directory=====");

        Log.d(TAG, "scan directory size is " + mBackupList.size());
        ArrayList<BackupFile> directories = new ArrayList<>();
        for (int i = 0; i < mBackupList.size(); i++) {
            BackupFile backupInfo = mBackupList.get(i);
            Log.d(TAG, "------Scanning: " + backupInfo);

            if(fileType == BackupType.FILE) {
                backupDir(backupInfo);
            }else  {
                scanningAndBackupFiles(backupInfo.getPath());
            }

            // Increments the in-memory count for every entry scanned, whether or not any files
            // were found; nothing here saves it.
            backupInfo.setCount(backupInfo.getCount() + 1);
        }

        Log.d(TAG, ">>>>>>Complete Scanning Directory: " + directories.size());
    }

    public interface OnScanFileListener {
        /**
         * Called once per scanned entry that reaches the end of its scan, on the thread doing the
         * scan.
         */
        void onComplete(ArrayList<UploadElement> uploadList, int totalCount);
    }
}
