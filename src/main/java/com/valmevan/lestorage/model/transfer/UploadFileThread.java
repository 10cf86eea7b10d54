/*
 * Runs one upload, of a single file or of a whole directory, and reports results to a listener on
 * the main thread. For a file, run hands the element straight to UploadFileAPI. For a directory,
 * scanFiles first walks the tree into child elements, and any child whose TransferTemp record is
 * complete counts as already done. A pool task then feeds the remaining children to doUpload one
 * at a time. UploadFileAPI callbacks update the shared counters and the parent element, then queue
 * updateDB on the pool. updateDB stores a TransferHistory record, or a TransferTemp record when
 * the element has insertTransSql false. stopUpload pauses the current API call and ends the loop.
 */
package com.valmevan.lestorage.model.transfer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.UploadFileAPI;
import com.valmevan.lestorage.repository.database.bean.TransferHistory;
import com.valmevan.lestorage.repository.database.bean.TransferTemp;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.repository.database.dao.TransferTempDao;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileUtils;
import com.valmevan.lestorage.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadFileThread extends Thread {
    private final String TAG = "UploadFileThread";
    private UploadElement mElement;
    private UploadFileAPI uploadFileAPI;

    private OnTransferResultListener<UploadElement> mResultListener = null;

    private volatile boolean isRunning = false;

    /**
     * Number of child uploads in progress. The directory loop starts a child only at zero, and
     * onComplete brings it back down.
     */
    private int conCount = 0;

    /**
     * Byte and file totals for the directory, built by scanFiles and advanced in onComplete.
     * Children already complete in TransferTemp count as finished from the start.
     */
    private long totalSize;
    private long finishSize;
    private long totalFiles;
    private long finishFiles;

    /**
     * Local path of the directory being uploaded; scanFiles strips it from each file's parent path
     * to get the relative remote folder.
     */
    private String rootPath;

    /**
     * Shared by the directory loop and every updateDB call. The loop holds one of the five threads
     * for the whole directory upload. Idle threads end after a second, so a finished or paused
     * upload leaves none behind.
     */
    private ThreadPoolExecutor executorService = new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastUpdate = 0;

    private ArrayList<UploadElement> mUploadList = new ArrayList<>();

    public UploadFileThread(UploadElement ue, OnTransferResultListener<UploadElement> listener) {
        // Only the listener is checked; a null element fails later, in run.
        if (listener == null) {
            Log.e(TAG, "OnUploadResultListener or LoginSession is NULL");
            throw new NullPointerException("OnUploadResultListener or LoginSession is NULL");
        }

        this.mElement = ue;
        this.mResultListener = listener;
        // Lets the five core threads time out too, which is what lets idle pool threads end.
        executorService.allowCoreThreadTimeOut(true);
    }

    @Override
    public synchronized void start() {
        Log.d(TAG, "start: isRunning is " + isRunning);
        // Repeated calls while running do nothing, and the flag set here is what doUpload and the
        // directory loop check before working.
        if (!isRunning) {
            isRunning = true;
            super.start();
        }
    }

    @Override
    public void run() {
        final File file = mElement.getFile();
        if (file.isDirectory()) {
            rootPath = file.getPath();
            Log.d(TAG, "run: this is a dir: " + rootPath);

            // The directory work runs on the pool, so this thread's run returns as soon as the
            // task is queued.
            executorService.execute(() -> {
                scanFiles(file);

                // Upload the scanned files one at a time until all are finished
                while (isRunning) {
                    // Also true straight after scanning when there is nothing left to send. For
                    // example, an empty folder gives 0 == 0, and three files all complete in
                    // TransferTemp give 3 == 3; either way the directory completes with no upload.
                    if (totalFiles == finishFiles) {
                        // update mElement status.
                        executorService.execute(() -> updateDB(true, System.currentTimeMillis()));
                        mElement.setState(TransferState.COMPLETE);
                        notifyResult(mElement);
                        break;
                    }

                    // Spins until onComplete lowers conCount, so only one child is ever being
                    // uploaded at a time.
                    if (conCount >= 1) {
                        continue;
                    }

                    synchronized (mUploadList) {
                        Iterator<UploadElement> iterator = mUploadList.iterator();
                        if (iterator.hasNext()) {
                            UploadElement updElement = iterator.next();
                            doUpload(updElement);
                            // The child leaves the list once started, so the loop never uploads it
                            // twice.
                            iterator.remove();
                            conCount++;
                        }
                    }

                }
            });
        } else {
            doUpload(mElement);
        }
    }

    /**
     * Uses the same lock as stopUpload, so a stop cannot run while uploadFileAPI is being swapped.
     */
    private synchronized void doUpload(UploadElement ue) {
        // A stop that came first, even before run(), starts no upload: the element stays paused.
        if (!isRunning) {
            return;
        }
        // A new API object for each child; stopUpload pauses only the latest one.
        uploadFileAPI = new UploadFileAPI(ue);
        uploadFileAPI.setStatusListener(new OnTransferStatusListener<UploadElement>() {
            @Override
            public void onStart(UploadElement uploadElement) {
                Log.i(TAG, "Start Upload file: " + uploadElement.getSrcPath());
            }

            @Override
            public void onTransmission(UploadElement uploadElement) {
                // Copies the child's speed to the parent, so a directory shows the speed of the
                // file currently being sent.
                mElement.speed = uploadElement.speed;
                // Every progress callback queues a database write. The file's lastModified time is
                // passed in; updateDB swaps it for the current time once the element is complete.
                executorService.execute(() -> updateDB(false, uploadElement.getFile().lastModified()));

                // lastUpdate is shared across all children, so the UI gets at most one progress
                // notice per 500 ms. It starts at 0, so the first callback always notifies.
                if (System.currentTimeMillis() - lastUpdate > 500) {
                    lastUpdate = System.currentTimeMillis();
                    notifyResult(uploadElement);
                }

            }

            @Override
            public void onComplete(UploadElement uploadPostStatus) {
                Log.i(TAG, "Complete Upload file: " +
                        uploadPostStatus.getSrcPath() + ", state: " + uploadPostStatus.getState());

                // Checks the parent, because this one listener serves every child of a directory
                // as well as a single file.
                if (mElement.getFile().isDirectory()) {
                    // A failed child aborts the whole directory, which fails with the child's
                    // exception, or NETWORK_UNAVAILABLE when the network is gone.
                    if (uploadPostStatus.getState() == TransferState.FAILED) {
                        // 传输异常,终止上传
                        mElement.setState(TransferState.FAILED);
                        mElement.setException(Utils.isNetworkAvailable(MyApplication.getAppContext())
                                ? uploadPostStatus.getException() : TransferException.NETWORK_UNAVAILABLE);
                        // Clearing the flag ends the directory loop, and no further children are
                        // started.
                        isRunning = false;
                        notifyResult(mElement);
                        interrupt();
                    } else {
                        // 更新已完成文件数
                        finishFiles++;
                        // Adds the finished child's own size.
                        finishSize += uploadPostStatus.size;

                        if (uploadPostStatus.getState() == TransferState.COMPLETE &&
                                finishFiles == totalFiles) {
                            mElement.setState(TransferState.COMPLETE);
                            notifyResult(mElement);
                            interrupt();
                        }

                        // Frees the single slot so the loop can start the next child.
                        conCount--;

                        // The parent reports scanned bytes against finished bytes. For example,
                        // with files of 10, 20 and 30 bytes and the first two done, length is 30
                        // of size 60.
                        mElement.setSize(totalSize);
                        mElement.setLength(finishSize);
                        // update mElement time
                        mElement.setTime(uploadPostStatus.getFile().lastModified());
                        // update db
                        executorService.execute(() -> updateDB(false,
                                uploadPostStatus.getFile().lastModified()));
                    }
                } else {
                    // 标记任务已传输完成,已达成目的. A paused upload is not finished: its record
                    // stays unfinished, as DownloadManager counts only COMPLETE and FAILED as finished.
                    boolean isFinished = uploadPostStatus.getState() != TransferState.PAUSE;
                    // isFinished is evaluated here, before queuing, so a later state change does
                    // not alter what this write records.
                    executorService.execute(() -> updateDB(isFinished, System.currentTimeMillis()));
                    notifyResult(uploadPostStatus);
                    interrupt();

                }
            }
        });
        uploadFileAPI.upload();
    }

    private void notifyResult(UploadElement element) {
        // Posts to the main looper, so the listener always runs on the UI thread. It receives the
        // element itself, and sees whatever state the element holds when the post runs.
        mainHandler.post(() -> mResultListener.onResult(element));
    }

    public synchronized void stopUpload() {
        isRunning = false;
        // Null before the first doUpload, when there is nothing to pause yet.
        if (null != uploadFileAPI) {
            uploadFileAPI.pauseUpload();
        }

        // Marks the parent as paused but neither notifies the listener nor writes the database.
        mElement.setState(TransferState.PAUSE);
        interrupt();
        Log.i(TAG, "Stop Upload file");

    }

    public UploadElement getElement() {
        return mElement;
    }

    public void setElement(UploadElement mElement) {
        this.mElement = mElement;
    }

    /**
     * Recurses through subfolders. Hidden entries are skipped, and hidden folders are not entered.
     * A zero-length file is neither counted nor uploaded.
     */
    private void scanFiles(File dir) {

        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isHidden()) {
                    // The remote folder is the target path plus the directory's name plus the
                    // file's parent path relative to the root. For example, toPath "/a/", root
                    // "/sd/pics" and file "/sd/pics/x/y.jpg" give "/a/pics/x" before
                    // FileUtils.formatDirPath.
                    String remoteDirectory = mElement.getToPath() + mElement.getSrcName()
                            + file.getParentFile().getAbsolutePath().replace(rootPath, "");
                    remoteDirectory = FileUtils.formatDirPath(remoteDirectory);

                    if (file.isDirectory()) {
                        scanFiles(file);
                    } else {
                        if (file.length() > 0) {
                            totalFiles++;
                            totalSize += file.length();

                            // Looks up an earlier attempt by user, device serial, root, local path
                            // and remote folder; only the first match is used.
                            List<TransferTemp> infos = TransferTempDao.query(
                                    LoginManage.getInstance().getUserInfo().getUid(),
                                    LoginManage.getInstance().getDeviceInfo().getSn(),
                                    rootPath, file.getPath(), remoteDirectory);

                            // No earlier record means a fresh upload with check on and no pid.
                            if (EmptyUtils.isEmpty(infos)) {
                                Log.d(TAG, "scanFiles: last temp info is null");
                                UploadElement ue = new UploadElement(file, remoteDirectory);
                                ue.setCheck(true);
                                ue.setOverwrite(mElement.getOverwrite());
                                ue.setInsertTransSql(false);
                                ue.setRootPath(rootPath);
                                mUploadList.add(ue);
                            } else {
                                // update
                                TransferTemp temp = infos.get(0);
                                Log.d(TAG, "scanFiles: last temp info is " + temp.toString());

                                // An unfinished earlier attempt resumes with the stored length and
                                // pid, and with check off.
                                if (!temp.getIsComplete()) {
                                    UploadElement ue = new UploadElement(file, remoteDirectory);
                                    ue.setCheck(false);
                                    ue.setOverwrite(mElement.getOverwrite());
                                    ue.setInsertTransSql(false);
                                    ue.setLength(temp.getLength());
                                    ue.setRootPath(rootPath);
                                    ue.setPid(temp.getPid());
                                    mUploadList.add(ue);
                                } else {
                                    // Already sent, so it only advances the finished counters and
                                    // never enters the upload list.
                                    finishFiles++;
                                    finishSize += file.length();
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Update temp file of transfer information.
     *
     * @param isComplete is true when this upload is completed, otherwise is false.
     */
    private void updateDB(boolean isComplete, long lastTime) {
        // 标识更新时间
        long time = System.currentTimeMillis();
        // An update queued before the element completed, and run after it on the pool, still
        // records it as complete. A completed upload stores the current time instead of the
        // passed file time.
        isComplete = isComplete || mElement.getState() == TransferState.COMPLETE;
        if (isComplete) {
            lastTime = time;
        }

        // When there is no user or device information, nothing is written.
        if (LoginManage.getInstance().getUserInfo() == null ||
                LoginManage.getInstance().getDeviceInfo() == null) {
            return;
        }

        String uid = LoginManage.getInstance().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getDeviceInfo().getSn();


        Log.d(TAG, "TransferHistoryKeeper: mElement src path is " + mElement.getSrcPath());
        Log.d(TAG, "TransferHistoryKeeper: mElement to path is " + mElement.getToPath());

        // History records are matched by user, device serial, source and target path, and by
        // whether the action differs from "upload".
        if (mElement.isInsertTransSql()) {
            // From uid, sn, src_path, to_path select data
            List<TransferHistory> infos = TransferHistoryDao.query(uid, sn,
                    mElement.getSrcPath(), mElement.getToPath(), false,
                    !mElement.getUploadAction().equalsIgnoreCase("upload"), false);

            // If nothing is found, record it.
            if (EmptyUtils.isEmpty(infos)) {        // insert
                // A new record starts from the directory totals. For a file, the element's own
                // size, length and pid replace those totals below.
                TransferHistory info = new TransferHistory(null, uid, sn,
                        TransferHistoryDao.getTransferType(false),
                        mElement.getSrcName(), mElement.getSrcPath(),
                        mElement.getToPath(),
                        totalSize, finishSize, lastTime, isComplete,
                        !mElement.getUploadAction().equalsIgnoreCase("upload"),
                        mElement.getFile().isDirectory());

                info.setOverwrite(mElement.getOverwrite());

                // A target path starting with "safebox/" marks the record as a safe box transfer.
                info.setSafeBox(mElement.getToPath().startsWith("safebox/"));
                info.setState(mElement.getState().getName());

                info.setException(mElement.getException().toString());

                if (!mElement.getFile().isDirectory()) {
                    info.setSize(mElement.getSize());
                    info.setLength(mElement.getLength());
                    info.setPid(mElement.getPid());
                }

                Log.d(TAG, "TransferHistoryKeeper: insert history info is " + info.toString());

                TransferHistoryDao.insert(info);
            } else {  // has , update
                TransferHistory info = infos.get(0);

                // An update takes size and length from the element, which onComplete keeps set to
                // the directory totals for a directory upload.
                info.setLength(mElement.getLength());
                info.setSize(mElement.getSize());
                info.setTime(lastTime);
                info.setIsComplete(isComplete);
                info.setState(mElement.getState().getName());
                info.setPid(mElement.getPid());
                info.setException(mElement.getException().toString());

                Log.d(TAG, "TransferHistoryKeeper: update history info is " + info.toString());

                TransferHistoryDao.update(info);
            }
        } else {
            // The temp query passes an empty root, while a new temp record stores the element's
            // root path.
            TransferTemp info = TransferTempDao.query(uid, sn,
                    "", mElement.getSrcPath(), mElement.getToPath(), false);
            if (info == null) {
                TransferTemp info2 = new TransferTemp(null, uid, sn,
                        TransferHistoryDao.getTransferType(false),
                        mElement.getSrcName(), mElement.getRootPath(), mElement.getSrcPath(),
                        mElement.getToPath(),
                        mElement.getSize(), mElement.getLength(), System.currentTimeMillis(),
                        isComplete);

                info2.setPid(mElement.getPid());

                TransferTempDao.insert(info2);
            } else {  // has , update
                info.setLength(mElement.getLength());
                info.setPid(mElement.getPid());
                info.setTime(System.currentTimeMillis());
                info.setIsComplete(isComplete);

                TransferTempDao.update(info);
            }
        }

        // Once the directory is complete, the temp records of its children under this root and
        // target path are removed, so a later scan of the same directory finds no earlier
        // attempts.
        if (isComplete && mElement.getFile().isDirectory()) {
            // 移除所有子文件传输记录
            TransferTempDao.remove(uid, sn, rootPath, mElement.getToPath());
        }
    }

}
