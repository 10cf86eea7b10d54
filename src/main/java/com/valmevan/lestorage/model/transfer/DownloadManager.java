package com.valmevan.lestorage.model.transfer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DownloadFileAPI;
import com.valmevan.lestorage.model.device.bean.OneOSFile;
import com.valmevan.lestorage.repository.database.bean.TransferHistory;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.utils.EmptyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Download queue, the counterpart of UploadManager. At most getConcurrent() elements run, each
 * through its own DownloadFileAPI; a paused or restored element resumes from its temporary file.
 * Progress and results are kept in the element's TransferHistory row. transferList and running
 * change only under the list's monitor.
 */
public class DownloadManager extends TransferManager<DownloadElement> {
    private static final String LOG_TAG = DownloadManager.class.getSimpleName();

    private final boolean isSafeBox;
    private final Map<DownloadElement, DownloadFileAPI> running = new HashMap<>();
    /**
     * One thread, so history writes happen in the order they were asked for.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadManager(boolean isSafeBox) {
        super(false);
        this.isSafeBox = isSafeBox;
    }

    /**
     * Restores the unfinished download records of the current user and device. An element that was
     * running goes back to WAIT; its length is what its temporary file already holds.
     */
    public void initDownloadRecord() {
        executorService.execute(() -> {
            List<TransferHistory> histories = TransferHistoryDao.all(
                    LoginManage.getInstance().getUserInfo().getUid(),
                    LoginManage.getInstance().getDeviceInfo().getSn(),
                    TransferHistoryDao.getTransferType(true), false, isSafeBox);
            Log.d(LOG_TAG, "initDownloadRecord: list is " + histories.size());

            ArrayList<DownloadElement> elements = new ArrayList<>();
            for (TransferHistory history : histories) {
                OneOSFile file = new OneOSFile(history.getSrcPath(), history.getName(), history.getSize());
                DownloadElement element = new DownloadElement(file, history.getToPath());
                element.setId(history.getId());
                element.setLength(new File(history.getToPath(), element.getTmpName()).length());
                element.setState(TransferState.fromName(history.getState()));
                if (element.getState() == TransferState.START) {
                    element.setState(TransferState.WAIT);
                }
                elements.add(element);
            }
            synchronized (transferList) {
                if (transferList.addAll(elements)) {
                    startWaitingTasks();
                    notifyTransferCount();
                }
            }
        });
    }

    /**
     * @return the element's hashCode, or -1 for null
     */
    @Override
    public int enqueue(DownloadElement element) {
        if (element == null) {
            Log.e(LOG_TAG, "Download element is null");
            return -1;
        }
        synchronized (transferList) {
            if (transferList.add(element)) {
                startWaitingTasks();
                notifyTransferCount();
                return element.hashCode();
            }
        }
        return -1;
    }

    /**
     * Starts WAIT elements in list order while slots are free; nothing starts after onDestroy.
     */
    private void startWaitingTasks() {
        synchronized (transferList) {
            if (executorService.isShutdown()) {
                return;
            }
            for (DownloadElement element : transferList) {
                if (running.size() >= getConcurrent()) {
                    break;
                }
                if (element.getState() == TransferState.WAIT) {
                    startDownload(element);
                }
            }
        }
    }

    private void startDownload(DownloadElement element) {
        element.setState(TransferState.START);
        final DownloadFileAPI[] api = new DownloadFileAPI[1];
        api[0] = new DownloadFileAPI(element, new OnTransferStatusListener<DownloadElement>() {
            @Override
            public void onStart(DownloadElement e) {
                Log.i(LOG_TAG, "Start Download file: " + e.getSrcPath());
            }

            @Override
            public void onTransmission(DownloadElement e) {
                record(e, false);
            }

            @Override
            public void onComplete(DownloadElement e) {
                mainHandler.post(() -> onResult(e, api[0]));
            }
        });
        running.put(element, api[0]);
        api[0].doOkhttpDownload();
    }

    /**
     * Completed and failed elements leave the list, a paused one stays. The result frees the
     * element's slot.
     */
    private void onResult(DownloadElement element, DownloadFileAPI api) {
        Log.d(LOG_TAG, "Download file[" + element.getSrcName() + "] Result: " + element.getState());
        synchronized (transferList) {
            if (running.get(element) == api) {
                running.remove(element);
            }
            element.setTime(System.currentTimeMillis());
            TransferState state = element.getState();
            if (state == TransferState.COMPLETE) {
                transferList.remove(element);
                notifyTransferComplete(element);
                notifyTransferCount();
            } else if (state == TransferState.FAILED) {
                transferList.remove(element);
                notifyTransferCount();
            }
            startWaitingTasks();
        }
        record(element, true);
    }

    private void record(DownloadElement element, boolean isResult) {
        if (!executorService.isShutdown()) {
            executorService.execute(() -> updateRecord(element, isResult));
        }
    }

    /**
     * Writes the element's progress into its unfinished history row. A result adds the row when
     * there is none (a retried task has none); progress does not, since FileDownloadManager adds
     * the row of a new task only after queueing it. A cancelled element (no longer queued and not
     * finished) is not written back.
     */
    private void updateRecord(DownloadElement element, boolean isResult) {
        TransferState state = element.getState();
        boolean isFinished = state == TransferState.COMPLETE || state == TransferState.FAILED;
        // A progress record read after the end is left to the result, whose query would otherwise
        // miss the finished row and add a second one.
        if (!isResult && isFinished) {
            return;
        }
        synchronized (transferList) {
            if (!isFinished && !transferList.contains(element)) {
                return;
            }
        }
        if (LoginManage.getInstance().getUserInfo() == null
                || LoginManage.getInstance().getDeviceInfo() == null) {
            return;
        }
        String uid = LoginManage.getInstance().getUserInfo().getUid();
        String sn = LoginManage.getInstance().getDeviceInfo().getSn();

        List<TransferHistory> infos = TransferHistoryDao.query(uid, sn, element.getSrcPath(),
                element.getToPath(), false, false, isSafeBox);
        TransferHistory info;
        if (EmptyUtils.isEmpty(infos)) {
            if (!isResult) {
                return;
            }
            info = new TransferHistory(null, uid, sn, TransferHistoryDao.getTransferType(true),
                    element.getSrcName(), element.getSrcPath(), element.getToPath(),
                    element.getSize(), element.getLength(), System.currentTimeMillis(), isFinished,
                    false, element.getFile().isDirectory());
            info.setShowPath(element.getToPath());
            info.setSafeBox(isSafeBox);
        } else {
            info = infos.get(0);
        }
        info.setSize(element.getSize());
        info.setLength(element.getLength());
        info.setTime(System.currentTimeMillis());
        info.setIsComplete(isFinished);
        info.setState(state.getName());
        info.setException(element.getException().toString());
        if (info.getId() == null) {
            TransferHistoryDao.insert(info);
        } else {
            TransferHistoryDao.update(info);
        }
    }

    /**
     * A stopped download keeps its slot until its result arrives, so two transfers never write the
     * same temporary file.
     */
    @Override
    public int cancel(String srcPath) {
        synchronized (transferList) {
            DownloadElement element = findElement(srcPath);
            if (element != null && transferList.remove(element)) {
                stopDownload(element);
                notifyTransferCount();
                return element.hashCode();
            }
        }
        return -1;
    }

    /**
     * Drops every task. Their records stay, so a later initDownloadRecord restores them.
     */
    @Override
    public boolean cancel() {
        Log.d(LOG_TAG, "Remove all Download tasks");
        synchronized (transferList) {
            stopAllDownloads();
            transferList.clear();
        }
        notifyTransferCount();
        return true;
    }

    /**
     * Drops every task together with the records of unfinished downloads.
     */
    public boolean clearDownload() {
        cancel();
        if (LoginManage.getInstance().getUserInfo() != null
                && LoginManage.getInstance().getDeviceInfo() != null) {
            String uid = LoginManage.getInstance().getUserInfo().getUid();
            String sn = LoginManage.getInstance().getDeviceInfo().getSn();
            executorService.execute(() -> TransferHistoryDao.clear(uid, sn,
                    TransferHistoryDao.getTransferType(true), false, isSafeBox));
        }
        return true;
    }

    private void stopDownload(DownloadElement element) {
        DownloadFileAPI api = running.get(element);
        if (api != null) {
            api.stopDownload();
        }
    }

    private void stopAllDownloads() {
        for (DownloadFileAPI api : running.values()) {
            api.stopDownload();
        }
    }

    @Override
    public boolean pause(String srcPath) {
        synchronized (transferList) {
            DownloadElement element = findElement(srcPath);
            if (element == null) {
                return false;
            }
            stopDownload(element);
            if (element.getState() != TransferState.COMPLETE && element.getState() != TransferState.FAILED) {
                element.setState(TransferState.PAUSE);
            }
        }
        return true;
    }

    /**
     * Stops the running downloads and pauses every queued one; one that has just finished keeps
     * its result.
     */
    @Override
    public boolean pause() {
        synchronized (transferList) {
            stopAllDownloads();
            for (DownloadElement element : transferList) {
                if (element.getState() != TransferState.COMPLETE && element.getState() != TransferState.FAILED) {
                    element.setState(TransferState.PAUSE);
                }
            }
        }
        return true;
    }

    /**
     * An element whose stopped download has not reported yet stays paused.
     */
    @Override
    public boolean resume(String srcPath) {
        Log.d(LOG_TAG, "Continue Download: " + srcPath);
        synchronized (transferList) {
            DownloadElement element = findElement(srcPath);
            if (element == null) {
                return false;
            }
            if (!running.containsKey(element)) {
                element.setState(TransferState.WAIT);
                startWaitingTasks();
            }
        }
        return true;
    }

    @Override
    public boolean resume() {
        synchronized (transferList) {
            for (DownloadElement element : transferList) {
                if (!running.containsKey(element)) {
                    element.setState(TransferState.WAIT);
                }
            }
            startWaitingTasks();
        }
        return true;
    }

    /**
     * Only FAILED elements are queued again; paused ones stay paused.
     */
    @Override
    public boolean retry() {
        synchronized (transferList) {
            for (DownloadElement element : transferList) {
                if (element.getState() == TransferState.FAILED) {
                    element.setState(TransferState.WAIT);
                }
            }
            startWaitingTasks();
        }
        return true;
    }

    /**
     * Removes the failed tasks.
     */
    @Override
    public boolean clear() {
        synchronized (transferList) {
            Iterator<DownloadElement> it = transferList.iterator();
            while (it.hasNext()) {
                if (it.next().getState() == TransferState.FAILED) {
                    it.remove();
                }
            }
        }
        return true;
    }

    @Override
    public List<DownloadElement> getTransferList() {
        synchronized (transferList) {
            return new ArrayList<>(transferList);
        }
    }

    @Override
    public DownloadElement findElement(String srcPath) {
        synchronized (transferList) {
            for (DownloadElement element : transferList) {
                if (element.getSrcPath().equals(srcPath)) {
                    return element;
                }
            }
        }
        Log.d(LOG_TAG, "Can't find element: " + srcPath);
        return null;
    }

    @Override
    public void onDestroy() {
        notifyTransferCount();
        synchronized (transferList) {
            stopAllDownloads();
        }
        executorService.shutdown();
    }
}
