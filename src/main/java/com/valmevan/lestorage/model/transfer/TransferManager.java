package com.valmevan.lestorage.model.transfer;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the upload, download and backup queues. Subclasses change transferList only while
 * holding its monitor.
 */
public abstract class TransferManager<T extends TransferElement> {
    private static final String TAG = TransferManager.class.getSimpleName();
    /**
     * Number of transfers that run at the same time in one queue.
     */
    static final int CONCURRENT = 3;

    protected final List<T> transferList = new ArrayList<>();
    private final boolean isBackup;

    public TransferManager(boolean isBackup) {
        this.isBackup = isBackup;
    }

    public int getConcurrent() {
        return CONCURRENT;
    }

    protected void notifyTransferComplete(T element) {
        Log.d(TAG, (isBackup ? "Backup" : "Transfer") + " complete: " + element.getSrcPath());
    }

    protected void notifyTransferCount() {
        Log.d(TAG, (isBackup ? "Backup" : "Transfer") + " count: " + transferList.size());
    }

    /**
     * @return a handle for the queued element, or -1 when it was not queued
     */
    public abstract int enqueue(T element);

    public abstract int cancel(String srcPath);

    public abstract boolean cancel();

    public abstract boolean pause(String srcPath);

    public abstract boolean pause();

    public abstract boolean resume(String srcPath);

    public abstract boolean resume();

    public abstract boolean retry();

    public abstract boolean clear();

    public abstract List<T> getTransferList();

    public abstract T findElement(String srcPath);

    public abstract void onDestroy();
}
