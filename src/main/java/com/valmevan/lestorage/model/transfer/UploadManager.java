/*
 * Keeps a shared queue of upload elements and drives a background queue thread that runs them.
 * Callers add, cancel, pause, resume, retry and clear elements, then wake the thread with
 * notifyNewUploadTask so it can fill a free slot. Changes to the list itself are made while
 * holding the list's lock. The thread reports each finished element to the result listener. The
 * listener drops completed and failed elements from the queue, sends the completion and count
 * notices, and tells the thread to stop that task and start the next. initUploadRecord refills the
 * queue from stored history on a worker pool, and onDestroy stops both the queue thread and the
 * pool.
 */
package com.valmevan.lestorage.model.transfer;

import android.util.Log;

import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.repository.database.bean.TransferHistory;
import com.valmevan.lestorage.repository.database.dao.TransferHistoryDao;
import com.valmevan.lestorage.utils.EmptyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadManager extends TransferManager<UploadElement> {
    private static final String LOG_TAG = UploadManager.class.getSimpleName();

    /**
     * Passed to the history lookup so only records of the matching box are restored; nothing else
     * in this class reads it.
     */
    private boolean isSafeBox = false;
    public UploadManager(boolean isSafeBox) {
        super(false);
        this.isSafeBox = isSafeBox;
        // mUploadResultListener is already set here even though it is declared below, because Java
        // runs field initializers before the constructor body. The thread shares transferList with
        // this manager, so every access to that list must synchronize on it.
        handlerQueueThread = new HandlerUploadThread(transferList, mUploadResultListener);
        if (!handlerQueueThread.isRunning)
            handlerQueueThread.start();
    }

    // 添加上传结果回调监听
    private final OnTransferResultListener<UploadElement> mUploadResultListener = new OnTransferResultListener<UploadElement>() {
        // Called by the queue thread when an element ends. COMPLETE and FAILED elements leave the
        // queue and the count is refreshed, and only COMPLETE also sends the completion notice.
        // Any other state is only logged, and the element stays queued with no follow-up.
        @Override
        public void onResult(UploadElement uploadElement) {
            Log.e(LOG_TAG, "Upload file[" + uploadElement.getSrcName() + "] Result: " + uploadElement.getState());
            synchronized (transferList) {
                uploadElement.setTime(System.currentTimeMillis());
                TransferState state = uploadElement.getState();
                if (state == TransferState.COMPLETE) {
                    transferList.remove(uploadElement);
                    notifyTransferComplete(uploadElement);
                    notifyTransferCount();
                } else if (state == TransferState.FAILED) {
                    transferList.remove(uploadElement);
                    notifyTransferCount();
                } else
                    Log.e(LOG_TAG, "Upload Exception: " + state);
            }
            // The sleep and the stop and start calls run after the synchronized block ends, so
            // transferList is not held while the thread is told to drop this task and pick the
            // next one.
            if (uploadElement.getState() == TransferState.COMPLETE
                    || uploadElement.getState() == TransferState.FAILED) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "Interrupted while sleeping", e);
                }
                // 停止当前任务
                handlerQueueThread.notifyStopUploadTask(uploadElement);
                // 开始新任务
                handlerQueueThread.notifyNewUploadTask();
            }
        }
    };

    // 处理上传队列的线程
    private final HandlerUploadThread handlerQueueThread;

    /**
     * Five threads, used only by initUploadRecord so the database read and file checks stay off
     * the caller's thread; shut down in onDestroy.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    public void initUploadRecord() {
        executorService.execute(() -> {
            List<TransferHistory> transferHistories =
                    TransferHistoryDao.all(
                            LoginManage.getInstance().getUserInfo().getUid(),
                            LoginManage.getInstance().getDeviceInfo().getSn(),
                            2, false, isSafeBox
                    );
            Log.d(LOG_TAG, "initUploadRecord: list is " + transferHistories.size());

            ArrayList<UploadElement> uploadElementList = new ArrayList<>();
            // Records whose source file no longer exists are dropped silently, so the restored
            // queue can be shorter than the history.
            for (TransferHistory transferHistory: transferHistories) {
                File file = new File(transferHistory.getSrcPath());
                if (file.exists()) {
                    UploadElement uploadElement = new UploadElement(file, transferHistory.getToPath());
                    uploadElement.setId(transferHistory.getId());
                    uploadElement.setPid(transferHistory.getPid());
                    uploadElement.setOverwrite(transferHistory.getOverwrite());
                    uploadElement.setLength(transferHistory.getLength());
                    uploadElement.setSize(transferHistory.getSize());
                    uploadElement.setState(TransferState.fromName(transferHistory.getState()));

                    // A freshly built element has no running worker, so a record saved mid-upload
                    // is put back as WAIT; left as START, resume and retry would count it as
                    // running.
                    if (uploadElement.getState() == TransferState.START) {
                        uploadElement.setState(TransferState.WAIT);
                    }
                    uploadElementList.add(uploadElement);
                }
            }
            synchronized (transferList) {
                // addAll reports no change for an empty list, so restoring nothing wakes no thread
                // and sends no count.
                if (transferList.addAll(uploadElementList)){
                    handlerQueueThread.notifyNewUploadTask();
                    notifyTransferCount();
                }
            }
        });
    }

    /**
     * 添加上传文件
     *
     * @return hashcode
     */
    @Override
    public int enqueue(UploadElement uploadElement) {
        // Returns the element's hashCode as its handle, or -1 when the element is null or the list
        // reports no change. The queue thread is woken while the lock is still held.
        if (uploadElement != null) {
            synchronized (transferList) {
                if (transferList.add(uploadElement)) {
                    handlerQueueThread.notifyNewUploadTask();
                    notifyTransferCount();
                    return uploadElement.hashCode();
                }
            }
        } else {
            Log.e(LOG_TAG, "Upload element is null");
        }
        return -1;
    }

    /**
     * Returns how many elements were appended, or -1 for a null or empty list or when nothing
     * changed; for example, three new elements give 3 and one wake-up of the queue thread.
     */
    public int addTaskList(ArrayList<UploadElement> addList) {
        if (EmptyUtils.isEmpty(addList))
            return -1;
        synchronized (transferList) {
            if (transferList.addAll(addList)) {
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
                return addList.size();
            }
            return -1;
        }
    }

    /**
     * 取消指定上传文件
     *
     * @return hashcode
     */
    @Override
    public int cancel(String srcPath) {
        // isStart is read before stopping, so only a running element frees a slot and triggers a
        // new task; a waiting or paused one is just removed. Returns -1 if the path is unknown or
        // the element was already removed, for example by the result listener in between.
        UploadElement uploadElement = findElement(srcPath);
        if (uploadElement != null) {
            boolean isStart = uploadElement.getState() == TransferState.START;
            if (isStart) {
                if (handlerQueueThread != null)
                    handlerQueueThread.stopUploadThread(uploadElement);
            }
            synchronized (transferList) {
                if (transferList.remove(uploadElement)) {
                    if (isStart) {
                        handlerQueueThread.notifyNewUploadTask();
                    }
                    notifyTransferCount();
                    return uploadElement.hashCode();
                }
            }
        }
        return -1;
    }

    public int cancelByPid(String pid) {
        // Same steps as cancel(String) but matched by pid. An empty pid never matches, because
        // findElementByPid skips elements without one.
        UploadElement uploadElement = findElementByPid(pid);
        if (uploadElement != null) {
            boolean isStart = uploadElement.getState() == TransferState.START;
            if (isStart) {
                if (handlerQueueThread != null)
                    handlerQueueThread.stopUploadThread(uploadElement);
            }
            synchronized (transferList) {
                if (transferList.remove(uploadElement)) {
                    if (isStart) {
                        handlerQueueThread.notifyNewUploadTask();
                    }
                    notifyTransferCount();
                    return uploadElement.hashCode();
                }
            }
        }
        return -1;
    }

    /**
     * 取消队列中的全部任务
     */
    @Override
    public boolean cancel() {
        // Workers are stopped before the list is cleared, and the count is sent after the lock is
        // released.
        Log.d(LOG_TAG, "Remove all Upload tasks");
        if (handlerQueueThread != null)
            handlerQueueThread.stopAllUploadThread(false);
        synchronized (transferList) {
            transferList.clear();
        }
        notifyTransferCount();
        return true;
    }

    /**
     * Does the same as cancel(): it stops all workers with the same flag, empties the queue and
     * sends the count.
     */
    public boolean clearUpload() {
        Log.d(LOG_TAG, "Remove all Upload tasks");
        if (handlerQueueThread != null)
            handlerQueueThread.stopAllUploadThread(false);
        synchronized (transferList) {
            transferList.clear();
        }
        notifyTransferCount();
        return true;
    }

    @Override
    public boolean pause(String srcPath) {
        UploadElement uploadElement = findElement(srcPath);
        return pauseElement(uploadElement);

    }

    public boolean pauseByPid(String pid) {
        UploadElement uploadElement = findElementByPid(pid);
        return pauseElement(uploadElement);
    }


    /**
     * CHECKING counts as running here, as well as START. The element becomes PAUSE unless it has
     * just completed or failed, and true is returned for any element found.
     */
    private boolean pauseElement(UploadElement uploadElement) {
        // The worker is stopped before the state is set to PAUSE, and the wake-up comes last, so
        // the element is already PAUSE when the queue thread looks for the next task.
        if (uploadElement == null)
            return false;

        boolean isStart = uploadElement.getState() == TransferState.START
                || uploadElement.getState() == TransferState.CHECKING;
        Log.d(LOG_TAG, "Pause Upload: " + uploadElement.getSrcName() + "; state: " + uploadElement.getState());
        if (isStart && handlerQueueThread != null)
            handlerQueueThread.stopUploadThread(uploadElement);
        if (uploadElement.getState() != TransferState.COMPLETE && uploadElement.getState() != TransferState.FAILED)
            uploadElement.setState(TransferState.PAUSE);
        if (isStart)
            handlerQueueThread.notifyNewUploadTask();
        return true;
    }


    /**
     * 暂停队列中全部任务
     */
    @Override
    public boolean pause() {
        // Only stops every worker with the pause flag; this method changes no element state and
        // does not touch the list.
        if (handlerQueueThread != null)
            handlerQueueThread.stopAllUploadThread(true);
        return true;
    }

    @Override
    public boolean resume(String srcPath) {
        Log.d(LOG_TAG, "Continue Upload: " + srcPath);
        UploadElement uploadElement = findElement(srcPath);
        return resumeElement(uploadElement);
    }

    public boolean resumeByPid(String pid) {
        Log.d(LOG_TAG, "Continue Upload: " + pid);
        UploadElement uploadElement = findElementByPid(pid);
        return resumeElement(uploadElement);
    }

    /**
     * A found element becomes WAIT whatever its current state, and the queue thread is woken; this
     * runs without the list lock.
     */
    private boolean resumeElement(UploadElement uploadElement) {
        if (uploadElement == null)
            return false;

        uploadElement.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();
        return true;

    }

    @Override
    public boolean resume() {
        // START and CHECKING elements are left running and counted; every other element, including
        // PAUSE and FAILED, is set to WAIT. With a concurrency of 3 and one running element, count
        // is 1, so the queue thread is woken; with 3 running it is not.
        Log.d(LOG_TAG, "result all Uploads");
        int count = 0;
        if (transferList != null) {
            synchronized (transferList) {
                for (UploadElement uploadElement : transferList) {
                    Log.d(LOG_TAG, "resume Upload, name: " + uploadElement.getSrcName() + "; state: " + uploadElement.getState());
                    if (uploadElement.getState() == TransferState.START
                            || uploadElement.getState() == TransferState.CHECKING)
                        count++;
                    else
                        uploadElement.setState(TransferState.WAIT);
                }
                Log.d(LOG_TAG, "resume Upload, count: " + count + "; getConcurrent: " + getConcurrent());

                // 运行中的任务小于并发数则开启新任务
                if (count < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    @Override
    public boolean retry() {
        // Unlike resume, only FAILED elements go back to WAIT, and only START counts as running,
        // so CHECKING elements do not hold back the wake-up.
        Log.d(LOG_TAG, "retry all Uploads");
        int count = 0;
        if (transferList != null) {
            synchronized (transferList) {
                for (UploadElement uploadElement : transferList) {
                    if (uploadElement.getState() == TransferState.START)
                        count++;
                    else if (uploadElement.getState() == TransferState.FAILED)
                        uploadElement.setState(TransferState.WAIT);
                }
                // 运行中的任务小于并发数则开启新任务
                if (count < getConcurrent())
                    handlerQueueThread.notifyNewUploadTask();
            }
        }
        return true;
    }

    /**
     * 清除失败的任务
     */
    @Override
    public boolean clear() {
        // Removes FAILED elements through the iterator, because removing from the list inside a
        // for-each loop would throw ConcurrentModificationException. No count notification
        // follows.
        Log.d(LOG_TAG, "clear all Uploads");
        if (transferList != null) {
            synchronized (transferList) {
                Iterator<UploadElement> it = transferList.iterator();
                while (it.hasNext()) {
                    if (it.next().getState() == TransferState.FAILED) {
                        it.remove();
                    }
                }
            }
        }
        return true;
    }

    @Override
    public List<UploadElement> getTransferList() {
        synchronized (transferList) {
            // Collections.copy needs a destination at least as long as the source, so a list of
            // nulls of the same size is built first; three queued elements give [null, null,
            // null], which copy then fills. The caller gets a snapshot it can iterate without the
            // lock.
            List<UploadElement> uploadElements = new ArrayList<>(Arrays.asList(new UploadElement[transferList.size()]));
            Collections.copy(uploadElements, transferList);
            return uploadElements;
        }
    }

    @Override
    public void onDestroy() {
        // The count is sent first, then the queue thread and the history pool are stopped;
        // shutdown still lets a restore that was already submitted finish.
        notifyTransferCount();
        handlerQueueThread.stopThread();
        executorService.shutdown();
    }

    @Override
    public UploadElement findElement(String path) {
        // Returns the first element whose source path equals path exactly, or null; a null path
        // matches nothing.
        synchronized (transferList) {
            Log.d(LOG_TAG, "Find element: " + transferList.toString());
            for (UploadElement element : transferList) {
                if (element.getSrcPath().equals(path))
                    return element;
            }
        }
        Log.d(LOG_TAG, "Can't find element: " + path);
        return null;
    }

    // 查找任务通过pid
    public UploadElement findElementByPid(String pid) {
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (!EmptyUtils.isEmpty(element.getPid())
                        && element.getPid().equals(pid))
                    return element;
            }
        }
        Log.d(LOG_TAG, "Can't find element: " + pid);
        return null;
    }

}
