/*
 * Polls transfer, backup and message status every two seconds and pushes the results to registered
 * listeners on the main thread. A TaskThread posts MSG_REFRESH_TASK to a main-looper Handler. On
 * each tick the Handler refreshes transfer counts for the task-count listeners and backup progress
 * for the backup listener, and on every third tick it fetches the message count. Adding any
 * listener starts or resumes the thread, and removing the last of the three kinds pauses it;
 * onDestroy stops it and disposes outstanding requests. Counts come from the FusionService
 * transfer managers, while the other-task total and the message counts come from device HTTP
 * requests held in compositeDisposable.
 */
package com.valmevan.lestorage.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.backup.BackupType;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.transfer.TransferState;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.bean.BackupTask;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class TransTaskManage {
    private static TransTaskManage Instance;
    private static final String TAG = TransTaskManage.class.getSimpleName();

    /**
     * Message code posted by TaskThread on each tick; the Handler acts on no other code beyond the
     * super call.
     */
    private static final int MSG_REFRESH_TASK = 10086;
    private static final int MSG_REFRESH_BACKUP_TASK = 10010;

    private TransTaskManage() {
    }

    public static TransTaskManage getInstance() {
        if (Instance == null) {
            Instance = new TransTaskManage();
        }
        return Instance;
    }

    /**
     * Stops the polling thread, drops all task-count listeners and disposes pending requests; a
     * later add call creates a new thread because mThread is then null.
     */
    public void onDestroy() {
        stopRefreshThread();
        listenerList.clear();
        compositeDisposable.clear();
    }

    /**
     * Null until the first listener is added, and again after onDestroy.
     */
    private TaskThread mThread;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Task-count listeners: addTaskCountListener rejects duplicates, and the thread is paused when
     * this list is empty and both single listeners are null.
     */
    private Vector<onTransTaskListener> listenerList = new Vector<>();

    /**
     * Last total of mv and cp tasks reported by the device; it starts at 0 and reaches listeners
     * on the tick after each response.
     */
    private int otherTransformCount = 0;
    private OnMessageCountListener messageCountListener;
    private OnBackupListener onBackupListener;

    /**
     * Tick counter for the message count: it cycles through 0, 1 and 2, so with 2-second ticks the
     * count is fetched about every 6 seconds.
     */
    private int intervalCount = 0;
    private int backupType = BackupType.ALBUM;

    public interface onTransTaskListener{
        /**
         * backupTask carries two values from refreshTransferList: index 0 is 1 while a backup is
         * running and 0 otherwise, and index 1 is the backup list size.
         */
        void taskCount(int uploadTaskCount, int downloadTaskCount, int uploadBoxTaskCount,
                       int downloadBoxTaskCount, int otherTaskCount, int ...backupTask);
    }

    public interface OnBackupListener{
        void task(BackupTask allBackupTask,BackupTask albumTask,BackupTask videoTask);
    }

    /**
     * Replaces any previous backup listener, since there is a single slot.
     */
    public void addBackupListener(OnBackupListener onBackupListener){
        this.onBackupListener = onBackupListener;
        startRefreshThread();
    }

    public void removeBackupListener(){
        this.onBackupListener = null;
        // The thread is paused rather than stopped, so a later add resumes the same thread.
        if (listenerList.size() <= 0 && messageCountListener == null && onBackupListener == null) {
            Log.d(TAG, "removeTaskCountListener: pause refresh ");
            pauseRefreshThread();
        }
    }

    public interface OnMessageCountListener {
        void messageCount(int unread, int count);
    }

    /**
     * Single slot: a new listener replaces the old one.
     */
    public void addMessageCountListener(OnMessageCountListener messageCountListener) {
        this.messageCountListener = messageCountListener;
        startRefreshThread();
    }

    public void removeMessageCountListener() {
        this.messageCountListener = null;
        if (listenerList.size() <= 0 && messageCountListener == null && onBackupListener == null) {
            Log.d(TAG, "removeTaskCountListener: pause refresh ");
            pauseRefreshThread();
        }
    }

    public void addTaskCountListener(onTransTaskListener listener) {
        // contains uses equals, so adding the same listener twice keeps one entry, though the
        // thread is still started or resumed.
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
        Log.d(TAG, "addTaskCountListener: listenerList size is " + listenerList.size());
        Log.d(TAG, "addTaskCountListener: start refresh");
        startRefreshThread();
    }

    public void removeTaskCountListener(onTransTaskListener listener) {
        listenerList.remove(listener);
        Log.d(TAG, "removeTaskCountListener: listenerList size is " + listenerList.size());
        if (listenerList.size() <= 0 && messageCountListener == null && onBackupListener == null) {
            Log.d(TAG, "removeTaskCountListener: pause refresh ");
            pauseRefreshThread();
        }
    }


    private void startRefreshThread() {
        // A thread that has ended cannot be restarted, so a new one is created; a live but paused
        // thread is only woken.
        if (mThread != null && mThread.isAlive()) {
            mThread.resumeThread();
        } else {
            mThread = new TaskThread();
            mThread.start();
        }
    }

    private void pauseRefreshThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    private void stopRefreshThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    public class TaskThread extends Thread {
        /**
         * stop ends the loop at its next check; pause makes the loop wait on this thread's monitor
         * before posting the next tick.
         */
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // Rechecking pause under the monitor means a resumeThread that ran
                            // between the outer check and here is not missed, since it clears
                            // pause under the same lock.
                            if (pause) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt from stopThread lands here or in sleep; the exception
                        // clears the interrupt flag, and the loop ends when stop is next checked.
                        e.printStackTrace();
                    }
                }
                try {
                    // Posts one tick to the main-thread Handler and then sleeps 2 seconds, so
                    // ticks arrive at least 2 s apart.
                    Message message = new Message();
                    message.what = MSG_REFRESH_TASK;
                    handler.sendMessage(message);
                    Thread.sleep(2 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                pause = false;
                // notify wakes the run loop if it is waiting in wait(); a sleeping thread simply
                // carries on.
                this.notify();
            }
        }

        public void pauseThread() {
            // Takes effect at the start of the next loop pass, so one more tick may already have
            // been posted.
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // Interrupting wakes a waiting or sleeping loop so it can reach the stop check.
            interrupt();
        }
    }

    /**
     * Bound to the main Looper, so every listener callback and the tick bookkeeping run on the
     * main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_TASK) {

                if (messageCountListener != null) {
                    // Example: starting at 0, ticks 1 and 2 raise intervalCount to 1 and 2, and
                    // tick 3 sees 2, resets it to 0 and fetches, giving one fetch per three ticks.
                    if(intervalCount >= 2){
                        intervalCount = 0;
                        getMessageCount();
                    }else{
                        intervalCount++;
                    }
                }
                if (listenerList.size() > 0) {
                    refreshTransferList();
                }
                if(onBackupListener != null){
                    getBackupTask();
                }

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns quietly if the service is not available. Counts are the sizes of the four transfer
     * lists; otherTransformCount is the value from the previous getOtherTaskList response, because
     * the new request starts only after listeners are notified.
     */
    private synchronized void refreshTransferList() {
        FusionService fusionService = MyApplication.getService();
        if(fusionService == null){
            return;
        }
        int uploadTaskCount = fusionService.getUploadManager().getTransferList().size();
        int downloadTaskCount = fusionService.getDownloadManager().getTransferList().size();
        int uploadBoxTaskCount = fusionService.getUploadBoxManager().getTransferList().size();
        int downloadBoxTaskCount = fusionService.getDownloadBoxManager().getTransferList().size();

        int backupCount = fusionService.getBackupListSize();
        int isBackup = fusionService.isBackupFile() ? 1:0;

        for (onTransTaskListener listener : listenerList) {
            listener.taskCount(uploadTaskCount, downloadTaskCount,
                    uploadBoxTaskCount, downloadBoxTaskCount, otherTransformCount,isBackup,backupCount);
        }
        getOtherTaskList();
    }

    /**
     * Sends the single task of the given type as the first argument, with null for the album and
     * video slots.
     */
    private synchronized void getBackupTask(int backupType){
        FusionService fusionService = MyApplication.getService();
        if(fusionService == null){
            return;
        }

        BackupTask task = fusionService.getBackupTask(backupType);
        if(onBackupListener != null){
            onBackupListener.task(task,null,null);
        }

    }

    private synchronized void getBackupTask() {
        FusionService fusionService = MyApplication.getService();
        if(fusionService == null){
            return;
        }
        // Sums totals, counts and speeds over all backup tasks; the state is the last task's
        // state, or WAIT if the list is empty. Example: tasks with totals 10 and 5 and counts 4
        // and 5 give total 15 and count 9.
        ArrayList<BackupTask> tempTasks = fusionService.getAllBackupTasks();
        BackupTask albumTask = fusionService.getBackupTask(BackupType.ALBUM);
        BackupTask videoTask = fusionService.getBackupTask(BackupType.VIDEO);

        TransferState state = TransferState.WAIT;
        int totalAll = 0;
        int totalCount = 0;
        long totalSpeed = 0;
        for(BackupTask task : tempTasks){
            totalAll+=task.getTotal();
            totalCount+=task.getCount();
            totalSpeed += task.getSpeed();
            state = task.getState();
        }
        // The aggregate is a fresh object, so setting its fields does not change any task held by
        // the service.
        BackupTask task = new BackupTask();
        task.setTotal(totalAll);
        task.setCount(totalCount);
        task.setSpeed(totalSpeed);
        task.setState(state);
        if(onBackupListener != null){
            onBackupListener.task(task,albumTask,videoTask);
        }
    }

    private void getOtherTaskList() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // Asks for tasks with status 0, 1 or 2 and type mv or cp; the total field of the returned
        // JSON object is read.
        int[] status = {0, 1, 2};
        String[] type = {"mv", "cp"};
        map.put("status", status); //查询状态段
        map.put("type", type);

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // The array lets the doFinally lambda refer to the Disposable, which exists only after
        // subscribe returns. The delete is posted to the main-thread handler so it runs after
        // holder[0] is set on this call, and finished requests leave compositeDisposable instead
        // of piling up on every tick.
        final Disposable[] holder = new Disposable[1];
        Disposable disposable = api.getTaskStat(map)
                .doFinally(() -> handler.post(() -> compositeDisposable.delete(holder[0])))
                .subscribe(taskRespDataBaseResponse -> {
                    if (taskRespDataBaseResponse.getCode() == 0) {
                        if (taskRespDataBaseResponse.getData() != null) {
                            // getData is turned into text with String.valueOf and parsed, so it
                            // must render as a JSON object; a parse error or a missing total goes
                            // to the error handler, which only prints it.
                            JSONObject obj = new JSONObject(String.valueOf(taskRespDataBaseResponse.getData()));
                            otherTransformCount = obj.getInt("total");
                        }
                    } else {
                        // A non-zero code shows a toast with the message mapped from that code, on
                        // every tick while the code persists.
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(taskRespDataBaseResponse.getCode(), taskRespDataBaseResponse.getMsg()));
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                });
        holder[0] = disposable;
        compositeDisposable.add(disposable);
    }


    /**
     * Unlike in getOtherTaskList, the subscription is not removed when it finishes and stays in
     * compositeDisposable until onDestroy clears it.
     */
    private synchronized void getMessageCount() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Disposable disposable = api.getMsgCount()
                .subscribe(msgCountBaseResponse -> {
                    if (msgCountBaseResponse.getCode() == 0) {
                        if (msgCountBaseResponse.getData() != null) {
                            JSONObject obj = new JSONObject(String.valueOf(msgCountBaseResponse.getData()));
                            // Reads unread and total from the JSON form of getData; the listener
                            // is rechecked because it may have been removed while the request was
                            // running.
                            int unReadSize = obj.getInt("unread");
                            int allSize = obj.getInt("total");
                            if (messageCountListener != null) {
                                messageCountListener.messageCount(unReadSize, allSize);
                            }
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                });
        compositeDisposable.add(disposable);
    }

}
