package com.valmevan.lestorage.model.transfer;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Starts an UploadFileThread for each WAIT element of a queue, at most TransferManager.CONCURRENT
 * at a time. The queue's owner signals it with notifyNewUploadTask whenever a slot may be free or a
 * task was added.
 */
public class HandlerUploadThread extends Thread {
    private static final String TAG = HandlerUploadThread.class.getSimpleName();

    private final List<UploadElement> transferList;
    private final OnTransferResultListener<UploadElement> resultListener;
    private final List<UploadFileThread> uploadThreads = new ArrayList<>();
    private final Object signal = new Object();
    private boolean hasNewTask = false;
    public volatile boolean isRunning = false;

    public HandlerUploadThread(List<UploadElement> transferList, OnTransferResultListener<UploadElement> listener) {
        this.transferList = transferList;
        this.resultListener = listener;
    }

    @Override
    public synchronized void start() {
        if (!isRunning) {
            isRunning = true;
            super.start();
        }
    }

    @Override
    public void run() {
        while (isRunning) {
            synchronized (signal) {
                while (!hasNewTask && isRunning) {
                    try {
                        signal.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Interrupted while waiting", e);
                    }
                }
                hasNewTask = false;
            }
            if (isRunning) {
                startWaitingTasks();
            }
        }
    }

    /**
     * Threads whose element is no longer running free their slot first. Lock order is always
     * transferList, then uploadThreads.
     */
    private void startWaitingTasks() {
        synchronized (transferList) {
            synchronized (uploadThreads) {
                Iterator<UploadFileThread> it = uploadThreads.iterator();
                while (it.hasNext()) {
                    TransferState state = it.next().getElement().getState();
                    if (state != TransferState.START && state != TransferState.CHECKING) {
                        it.remove();
                    }
                }
                for (UploadElement element : transferList) {
                    if (uploadThreads.size() >= TransferManager.CONCURRENT) {
                        break;
                    }
                    if (element.getState() == TransferState.WAIT) {
                        element.setState(TransferState.START);
                        UploadFileThread thread = new UploadFileThread(element, resultListener);
                        uploadThreads.add(thread);
                        thread.start();
                    }
                }
            }
        }
    }

    public void notifyNewUploadTask() {
        synchronized (signal) {
            hasNewTask = true;
            signal.notify();
        }
    }

    /**
     * Forgets the thread of a finished element, so its slot is free.
     */
    public void notifyStopUploadTask(UploadElement element) {
        synchronized (uploadThreads) {
            Iterator<UploadFileThread> it = uploadThreads.iterator();
            while (it.hasNext()) {
                if (it.next().getElement() == element) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Stops the running upload of this element; it ends in PAUSE.
     */
    public void stopUploadThread(UploadElement element) {
        synchronized (uploadThreads) {
            Iterator<UploadFileThread> it = uploadThreads.iterator();
            while (it.hasNext()) {
                UploadFileThread thread = it.next();
                if (thread.getElement() == element) {
                    thread.stopUpload();
                    it.remove();
                }
            }
        }
    }

    /**
     * Stops every running upload. With isPause, every unfinished element of the queue is also
     * set to PAUSE, so none starts again until it is resumed.
     */
    public void stopAllUploadThread(boolean isPause) {
        synchronized (transferList) {
            synchronized (uploadThreads) {
                for (UploadFileThread thread : uploadThreads) {
                    thread.stopUpload();
                }
                uploadThreads.clear();
            }
            if (isPause) {
                for (UploadElement element : transferList) {
                    if (element.getState() != TransferState.COMPLETE && element.getState() != TransferState.FAILED) {
                        element.setState(TransferState.PAUSE);
                    }
                }
            }
        }
    }

    /**
     * Ends this thread after stopping the running uploads.
     */
    public void stopThread() {
        stopAllUploadThread(false);
        isRunning = false;
        synchronized (signal) {
            signal.notify();
        }
    }
}
