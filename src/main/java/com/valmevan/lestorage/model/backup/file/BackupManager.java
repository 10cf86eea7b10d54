/*
 * Runs backups of one category by queueing UploadElements into the inherited transferList, which a
 * HandlerUploadThread drains and uploads. startBackup builds a fresh BackupTask, registers each
 * configured folder with the shared ObserverManager, and starts a ScanningFileThread whose
 * onComplete adds the scanned elements; files added later to watched folders arrive through onAdd
 * and handleBackupFile. Upload results come back through a listener that, on completion, stores
 * the file's modification time on the folder's BackupFile record, removes the element and updates
 * counters and speed on the BackupTask. Changes made here to transferList hold that list's lock,
 * because scan results, observer callbacks and upload results all touch it. backupTask is created
 * by startBackup or handleBackupFile, and pause, resume, cancel and completions assume one of
 * these has run.
 */
package com.valmevan.lestorage.model.backup.file;

import android.content.Context;
import android.util.Log;

import com.valmevan.lestorage.constant.Constants;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.backup.BackupType;
import com.valmevan.lestorage.model.device.bean.DriveInfo;
import com.valmevan.lestorage.model.transfer.HandlerUploadThread;
import com.valmevan.lestorage.model.transfer.OnTransferResultListener;
import com.valmevan.lestorage.model.transfer.TransferElement;
import com.valmevan.lestorage.model.transfer.TransferManager;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.model.transfer.UploadElement;
import com.valmevan.lestorage.repository.database.bean.BackupFile;
import com.valmevan.lestorage.repository.database.bean.BackupSettings;
import com.valmevan.lestorage.repository.database.bean.BackupTask;
import com.valmevan.lestorage.repository.database.dao.BackupFileDao;
import com.valmevan.lestorage.repository.database.dao.BackupSettingDao;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BackupManager extends TransferManager<UploadElement> {
    private static final String LOG_TAG = BackupManager.class.getSimpleName();
    private HandlerUploadThread handlerQueueThread;
    private Context context;
    private int backupType;
    /**
     * Holds count, total, state and speed for the current run; count always tracks the queued list
     * size.
     */
    private BackupTask backupTask;

    /**
     * Modification time of the most recently completed file, raised by 1 when that file was the
     * last queued element.
     */
    private long mLastBackupTime = 0;
    private ScanningFileThread mScanFileThread = null;
    private ObserverManager mObserverManager;
    /**
     * Builds the result listener before the upload thread, since the thread receives both the
     * listener and the shared transferList.
     */
    public BackupManager(Context context, int backupType) {
        super(true);
        this.backupType=backupType;
        OnTransferResultListener<UploadElement> mResultListener = new OnTransferResultListener<UploadElement>() {
            @Override
            public void onResult(UploadElement element) {
                Log.d(LOG_TAG, "onResult: element is " + element.toString());
                // A START result registers the element and refreshes the speed figures.
                // Completion handling happens under the list lock below.
                if (element.getState() == TransferState.START) {
                    updateElement(1,element);
                } else if (element.getState() == TransferState.COMPLETE) {
                    // The upload thread is told this element finished before the list is updated.
                    handlerQueueThread.notifyStopUploadTask(element);

                    synchronized (BackupManager.this.transferList) {
                        element.setTime(System.currentTimeMillis());
                        TransferState mResultCode = element.getState();
                        if (mResultCode == TransferState.COMPLETE) {
                            mLastBackupTime = element.getFile().lastModified();
                            // The completing element is still in the list at this point, so a size
                            // of 1 means it is the last one. Adding 1 moves the stored cut-off
                            // past it: time 5000 becomes 5001, which BackupFileFilter's
                            // at-or-after test would reject for that same file.
                            if (BackupManager.this.transferList.size() == 1)
                                mLastBackupTime += 1;

                            BackupFile curBackupInfo = null;
                            String filePath = element.getSrcPath();
                            int index = filePath.lastIndexOf(element.getSrcName());
                            filePath.substring(0, index - 1);
                            // The record is found by the element's backup id; when none exists no
                            // time is stored, but the element is still removed below.
                            curBackupInfo = BackupFileDao.getBackupInfo(element.getBackupId());
                            if (curBackupInfo != null) {
                                // Only moves the stored time forward: with 8000 stored, a file
                                // modified at 7000 finishing later leaves 8000 in place.
                                if (mLastBackupTime > curBackupInfo.getTime()) {
                                    curBackupInfo.setTime(mLastBackupTime);
                                    if (BackupFileDao.update(curBackupInfo) == false) {
                                        Log.e(LOG_TAG, "Update Database Last Backup Time Failed");
                                        // The element is still removed and reported below.
                                    } else {
                                        Log.d(LOG_TAG, "Update Database Last Backup Time Success: " + Utils.fmtTimeByZone(mLastBackupTime));
                                    }
                                }
                            }

                            if (backupType == BackupType.ALBUM) {
                                //UI --- 显示最新备份照片
                                BackupSettings backupSettings = LoginManage.getInstance().getBackupSettings();
                                // For album backups, each completed upload adds 1 to the picture
                                // count and stamps the current time on the saved settings.
                                backupSettings.setLastBkPicCount(backupSettings.getLastBkPicCount() + 1);
                                backupSettings.setLastBkPicTime(System.currentTimeMillis());
                                BackupSettingDao.update(backupSettings);
                            }
                        } else {
                            Log.e(LOG_TAG, "Upload Exception: " + mResultCode);
                        }
                        // Removal, notifications and the task count change together under the
                        // lock, so the count always equals the remaining list size.
                        BackupManager.this.transferList.remove(element);
                        notifyTransferComplete(element);
                        notifyTransferCount();
                        backupTask.setCount(BackupManager.this.transferList.size());
                    }

                    //UI --- 修改当前上传
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "Interrupted while sleeping", e);
                    }

                    // Any event other than 0 or 1 only recomputes speed; since this element is
                    // COMPLETE, the recompute also drops it from mCurElementList.
                    updateElement(-1,element);
                }
                // Every result, whatever its state, wakes the upload thread to take the next
                // queued element.
                handlerQueueThread.notifyNewUploadTask();
            }
        };

        handlerQueueThread = new HandlerUploadThread(this.transferList, mResultListener);
        if (!handlerQueueThread.isRunning) {
            this.context = context;
            handlerQueueThread.start();
        }
        // ObserverManager is a shared singleton, so this listener hears files added under folders
        // of every backup type; handleBackupFile filters by this manager's type.
        mObserverManager = ObserverManager.getInstance();
        mObserverManager.addObserverListener(mObserverFileListener);
    }

    /*扫描发送信号给大容量备份线程*/
    private ScanningFileThread.OnScanFileListener mScanListener = new ScanningFileThread.OnScanFileListener() {
        @Override
        public void onComplete(ArrayList<UploadElement> transferList, int size) {
            Log.d(LOG_TAG, "onComplete: scan backup count is " + transferList.size());
            Log.d(LOG_TAG, "onComplete: scan file count is " + size);
            // The album picture counter is reset only when this scan found files and nothing from
            // an earlier batch is still queued, so counts of separate batches don't add up.
            if(backupType==BackupType.ALBUM&&transferList.size()>0&&backupTask.getCount()<=0){
                BackupSettings backupSettings = LoginManage.getInstance().getBackupSettings();
                backupSettings.setLastBkPicCount(0L);  // 清空已备份数目
                BackupSettingDao.update(backupSettings);
            }

            synchronized (BackupManager.this.transferList) {
                BackupManager.this.transferList.addAll(transferList);
                // count becomes the whole list size, while total grows by the scanned file count
                // rather than the number queued: 3 queued out of 40 scanned adds 40 to total.
                backupTask.setCount(BackupManager.this.transferList.size());
                backupTask.setTotal(backupTask.getTotal()+size);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //状态变更，开始取出上传
            handlerQueueThread.notifyNewUploadTask();
            notifyTransferCount();
        }
    };

    /*监听到新增文件时加入备份*/
    private ObserverManager.OnFileChangeListener mObserverFileListener = new ObserverManager.OnFileChangeListener() {
        @Override
        public void onAdd(File file) {
            Log.d(LOG_TAG, "onAdd: file path is " + file.getPath());
            handleBackupFile(file);
        }
    };
    /**
     * Queues one newly added file when it matches this manager's category and lies under one of
     * the user's configured backup folders. The destination is prefix, then the category folder
     * constant, then the name of the file's immediate parent folder and a separator. The prefix is
     * the first drive's path when any drives are listed, otherwise public/. For example, with no
     * drives, .../DCIM/Camera/a.jpg goes to public/, then the picture folder constant, then
     * Camera/.
     */
    private void handleBackupFile(File file) {
        String backupFolderPath = null;
        String prefix="public/";
        ArrayList<DriveInfo> curDeviceUsbDisks = LoginManage.getInstance().getDriveList();
        if (!EmptyUtils.isEmpty(curDeviceUsbDisks)) {
            prefix = curDeviceUsbDisks.get(0).getPath();
        }
        // FILE backups take any file without a name check; the other types need the matching
        // FileUtils test.
        if (backupType == BackupType.FILE) {
            backupFolderPath = prefix + Constants.PRE_BACKUP_DIR_BY_FOLDER;
        } else if (backupType == BackupType.ALBUM && FileUtils.isPictureFile(file.getName())) {
            backupFolderPath = prefix + Constants.PRE_BACKUP_PICTURE_BY_FOLDER;
        } else if (backupType == BackupType.VIDEO && FileUtils.isVideoFile(file.getName())) {
            backupFolderPath = prefix + Constants.PRE_BACKUP_VIDEO_BY_FOLDER;
        } else if (backupType == BackupType.AUDIO && FileUtils.isAudioFile(file.getName())) {
            backupFolderPath = prefix + Constants.PRE_BACKUP_MUSIC_BY_FOLDER;
        } else if (backupType == BackupType.DOC && FileUtils.isDocFile(file.getName())) {
            backupFolderPath = prefix + Constants.PRE_BACKUP_DOC_BY_FOLDER;
        }
        // A null path means the name did not match this manager's category, so the file is
        // ignored.
        if (EmptyUtils.isEmpty(backupFolderPath)) {
            return;
        }
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getDeviceInfo().getSn();
        // Creates backupTask only when none exists yet, so count and total add to the running
        // task.
        if (backupTask == null)
            backupTask=new BackupTask(uid,sn,backupType);
        List<BackupFile> backupInfos = BackupFileDao.all(uid, sn, this.backupType);
        if (backupInfos != null) {
            // Matching is by path prefix and stops at the first hit, so a file covered by several
            // records is queued only once.
            for (BackupFile backupInfo : backupInfos) {
                if (file.getPath().startsWith(backupInfo.getPath())) {

                    // Splitting the parent path keeps only its last segment as the destination
                    // subfolder.
                    String[] tmp = file.getParent().split(File.separator);
                    String subFolderPath = tmp[tmp.length - 1];

                    String dstPath = backupFolderPath + subFolderPath + File.separator;
                    UploadElement uploadElement = new UploadElement(file, dstPath, true, "backup");
                    uploadElement.setOverwrite(1);

                    // Only FILE backups are flagged as directory backups.
                    uploadElement.setBackupDir((backupType == BackupType.FILE));

                    synchronized (this.transferList) {
                        this.transferList.add(uploadElement);
                        // A single file raises both count and total by 1, unlike scan results,
                        // which set count to the list size.
                        backupTask.setCount(backupTask.getCount()+1);
                        backupTask.setTotal(backupTask.getTotal()+1);

                        handlerQueueThread.notifyNewUploadTask();
                        notifyTransferCount();
                    }
                    break;
                }
            }
        }
    }


    /**
     * Stops all upload threads, passing true where cancel passes false, and keeps transferList so
     * resume can restart the same elements. pause(String), resume(String), retry and clear below
     * do nothing and return true.
     */
    @Override
    public boolean pause() {
        if (this.handlerQueueThread != null) {
            //通知上传线程释放资源，停止上传
            this.handlerQueueThread.stopAllUploadThread(true);
        }
        backupTask.setState(TransferState.PAUSE);
        return true;
    }


    @Override
    public boolean pause(String name) {
        return true;
    }

    /**
     * Marks the task started, counts elements already uploading and resets every other listed
     * element to WAIT. The upload thread is woken only below the concurrency limit: with a limit
     * of 2, one START element triggers a wake-up and two do not.
     */
    @Override
    public boolean resume() {
        Log.d(LOG_TAG, "result all Backups");
        if (this.transferList != null) {
            synchronized (this.transferList) {
                backupTask.setState(TransferState.START);
                int startCount = 0;
                for (UploadElement tmpElement : this.transferList) {
                    if (tmpElement.getState() == TransferState.START)
                        startCount++;
                    else
                        tmpElement.setState(TransferState.WAIT);
                }
                if (startCount < this.getConcurrent())
                    this.handlerQueueThread.notifyNewUploadTask();
            }
        }
        return true;
    }

    @Override
    public boolean resume(String name) {

        return true;
    }

    @Override
    public boolean retry() {
        return true;
    }

    /**
     * Returns a copy taken under the lock; the destination is pre-filled with nulls of the same
     * size because Collections.copy requires it to be at least as long as the source.
     */
    @Override
    public List<UploadElement> getTransferList() {
        synchronized (this.transferList) {
            List<UploadElement> elementList = new ArrayList<>(Arrays.asList(new UploadElement[this.transferList.size()]));
            Collections.copy(elementList, this.transferList);
            return elementList;
        }
    }
    /**
     * Compares the argument with each element's full source path and returns the first match, or
     * null.
     */
    @Override
    public UploadElement findElement(String folder){
        synchronized (this.transferList){
            for(UploadElement element:transferList){
                if(element.getSrcPath().equals(folder)){
                    return element;
                }
            }
        }
        Log.d(LOG_TAG, "Can't find element: " + folder);

        return null;
    }

    /**
     * Tears down in order: stops uploads, stops the scanning thread, empties the list and zeroes
     * the counters, then detaches this type's folders from the shared ObserverManager. The
     * file-add listener stays registered until onDestroy.
     */
    @Override
    public boolean cancel() {
        Log.d(LOG_TAG, "Remove all Backup tasks");

        if (this.handlerQueueThread != null) {
            //通知上传线程释放资源，停止上传
            this.handlerQueueThread.stopAllUploadThread(false);
        }

        if (mScanFileThread != null && mScanFileThread.isAlive()) {
            mScanFileThread.stopScanThread();
            mScanFileThread = null;
        }

        synchronized (this.transferList) {
            this.transferList.clear();
            backupTask.setTotal(0);
            backupTask.setCount(0);
        }

        if (this.mObserverManager != null) {
            this.mObserverManager.removeObserver(backupType);
        }

        notifyTransferCount();
        return true;
    }

    @Override
    public int cancel(String name) {
        return -1;
    }

    @Override
    public boolean clear() {

        return true;
    }


    /**
     * In this class elements enter the queue only through scan results and handleBackupFile, so
     * this entry point adds nothing and returns -1.
     */
    @Override
    public int enqueue(UploadElement element) {
        return -1;
    }

    /**
     * Unsubscribes from file-add events and stops the upload thread; folder observers and the
     * queue are cleared only by cancel.
     */
    @Override
    public void onDestroy() {
        if (this.mObserverFileListener != null) {
            mObserverManager.removeObserverListener(mObserverFileListener);
        }
        notifyTransferCount();
        this.handlerQueueThread.stopThread();
    }

    /**
     * Elements currently uploading, whose per-element speeds are summed into the task speed;
     * created lazily by updateElement.
     */
    private List<TransferElement> mCurElementList = null;

    // 更新当前全部任务
    private synchronized void updateElement(int event, TransferElement item) {
        // The first call only creates the list with the item and skips the speed update, whatever
        // the event.
        if (EmptyUtils.isEmpty(mCurElementList)) {
            mCurElementList = new ArrayList<TransferElement>();
            mCurElementList.add(item);
            return;
        }

        synchronized (mCurElementList) {
            // Event 0 appends without a duplicate check and event 1 appends only if the item is
            // absent. Any other event, such as -1, just recomputes.
            if (event == 0) {
                mCurElementList.add(item);
            } else {
                if (event == 1 && !mCurElementList.contains(item))
                    mCurElementList.add(item);
                Iterator<TransferElement> it = mCurElementList.iterator();
                // The sum includes elements being dropped as COMPLETE in this same pass.
                long curSize = 0;
                while (it.hasNext()) {
                    TransferElement info = it.next();
                    curSize += info.getSpeed();
                    if (info.getState() == TransferState.COMPLETE)
                        it.remove();
                }
                // When the sum is 0, the previous non-zero sum is reported once more and then
                // cleared, so sums of 300, 0, 0 report 300, 300, 0.
                if (curSize > 0) {
                    backupTask.setSpeed(curSize);
                    lastSpeedSum = curSize;
                } else {
                    backupTask.setSpeed(lastSpeedSum);
                    lastSpeedSum = 0;
                }
            }
        }
    }

    /**
     * Last non-zero speed sum, held for one extra update.
     */
    private long lastSpeedSum = 0;

    /**
     * 开始备份
     */
    public void startBackup() {
        Log.d(LOG_TAG, "start backup");

        String uid = LoginManage.getInstance().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getDeviceInfo().getSn();
        // Replaces any existing task, so counters restart from zero; handleBackupFile reuses the
        // task instead.
        backupTask=new BackupTask(uid,sn,backupType);
        // A null result leaves nothing watched or scanned and the new task in its initial state;
        // an empty list still starts a scan.
        List<BackupFile> backupInfos = BackupFileDao.all(uid, sn, this.backupType);
        if (backupInfos != null) {
            backupTask.setState(TransferState.START);
            for (BackupFile backupInfo : backupInfos) {
                if (null != mObserverManager)
                    mObserverManager.addObserver(backupInfo);
            }

            // Scan results arrive asynchronously through mScanListener.
            mScanFileThread = new ScanningFileThread(backupInfos, mScanListener,this.backupType);
            mScanFileThread.start();
        }
    }


    /**
     * Ignores its argument and restarts: cancel clears the queue and observers, then startBackup
     * reloads the folders from the database.
     */
    public void stopBackup(BackupFile backupFile) {
        cancel();
        startBackup();
    }

    /**
     * The path is not used; this performs the same full restart as stopBackup.
     */
    public void addBackup(String path){
        cancel();
        startBackup();
    }
    /**
     * Null until startBackup or handleBackupFile has run.
     */
    public BackupTask getBackupTask(){
        return backupTask;
    }
}
