/*
 * Refreshes the device session for the logged-in user by calling the device's access API and
 * storing the returned session, expiry and admin flag through LoginManage. An AtomicBoolean allows
 * only one refresh at a time. The callback passed to startSessionRefresh is kept in a shared field
 * and told the outcome. A bounded queue holds tasks from callers that found a refresh running, and
 * it is drained after success or failure. stopTokenRefresh disposes pending requests.
 */
package com.valmevan.lestorage.model;

import android.os.Handler;
import android.util.Log;

import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.AccessRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.bean.UserInfo;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionManager {
    private static SessionManager instance;
    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
     * that thread must have a Looper.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private AtomicBoolean isRefreshing = new AtomicBoolean(false);
    /**
     * Holds at most 100 entries; put blocks while it is full.
     */
    private BlockingQueue<Runnable> waitingRequests = new ArrayBlockingQueue<>(100);
    private TokenRefreshCallback refreshCallback;
    private static final String TAG = "SessionManager";

    // 私有构造函数，防止外部实例化
    private SessionManager() {
    }

    // 获取单例实例
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * 开始刷新设备session
     */
    public synchronized void startSessionRefresh(TokenRefreshCallback callback) {
        UserInfo user = LoginManage.getInstance().getUserInfo();
        // With no user, or with a refresh already running, the caller gets onTokenRefreshFailed at
        // once instead of waiting.
        if (user != null && !isRefreshing.get()) {
            // Replaces any earlier callback, so only the latest caller hears the result.
            this.refreshCallback = callback;
            refreshToken(user);
        } else {
            Log.d(TAG, "Session refresh already in progress or no user info available.");
            if (callback != null) {
                callback.onTokenRefreshFailed();
            }
        }
    }

    /**
     * 刷新当前连接设备的session
     */
    private void refreshToken(UserInfo user) {
        // compareAndSet claims the flag; a caller that loses the race goes to the waiting queue.
        if (isRefreshing.compareAndSet(false, true)) {
            // Without a device nothing is requested: success is reported and the flag is released
            // straight away.
            if (LoginManage.getInstance().getDeviceInfo() == null) {
                if (refreshCallback != null) {
                    refreshCallback.onTokenRefreshed();
                }
                isRefreshing.set(false);
                return;
            }
            // The stored session is emptied before the request, so readers see an empty session
            // until success; after any failure it stays empty.
            LoginManage.getInstance().getUserInfo().setSession("");
            // With no observeOn, the callbacks below run on an io thread. doFinally releases the
            // flag after success, error or disposal.
            Disposable disposable = RetrofitManager.getRetrofit(DeviceAPI.class, LoginManage.getInstance().getDeviceInfo().getDeviceUrl())
                    .access()
                    .subscribeOn(Schedulers.io())
                    .doFinally(() -> isRefreshing.set(false))
                    .subscribe(response -> {
                        // Code 0 means success, but a missing data body is still treated as a
                        // failure.
                        if (response.getCode() == 0) {
                            AccessRespData accessRespData = response.getData();
                            if (accessRespData != null) {
                                user.setSession(accessRespData.getSession());
                                user.setsExpiresAt(accessRespData.getExpireAt());
                                user.setAdmin(accessRespData.getAdmin());

                                // setUserInfo also inserts the updated user into its DAO.
                                LoginManage.getInstance().setUserInfo(user);
                                Log.d(TAG, "accessToDevice success");
                                // Waiting tasks run before the callback is told.
                                notifyAllRequests();
                                if (refreshCallback != null) {
                                    refreshCallback.onTokenRefreshed();
                                }
                            } else {
                                notifyAllRequestsFailed();
                                Log.d(TAG, "accessToDevice failed accessRespData is null");
                                if (refreshCallback != null) {
                                    refreshCallback.onTokenRefreshFailed();
                                }
                            }
                        } else {
                            Log.d(TAG, "accessToDevice failed, " + response.getMsg());
                            notifyAllRequestsFailed();

                            if (refreshCallback != null) {
                                refreshCallback.onTokenRefreshFailed();
                            }
                        }
                    }, error -> {
                        Log.e(TAG, "Error refreshing session: " + error.getMessage());
                        notifyAllRequestsFailed();

                        if (refreshCallback != null) {
                            refreshCallback.onTokenRefreshFailed();
                        }
                    });

            // Kept so that stopTokenRefresh can dispose the request.
            compositeDisposable.add(disposable);
        } else {
            // Caller threads that lose the race only enqueue a task and return; they do not wait
            // for the refresh.
            waitUntilTokenRefreshed();
        }
    }

    private void waitUntilTokenRefreshed() {
        try {
            // The task does nothing when run, so draining it only empties the queue.
            waitingRequests.put(() -> {
                // A no-op placeholder task
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e(TAG, "Thread interrupted while waiting for token refresh", e);
        }
    }

    private void notifyAllRequests() {
        Runnable task;
        // poll does not block, and each task runs on the thread that delivered the response.
        // Draining stops as soon as the queue is empty.
        while ((task = waitingRequests.poll()) != null) {
            task.run();
        }
    }

    private void notifyAllRequestsFailed() {
        Runnable task;
        // Drains the same way as after success, since the queued tasks do not tell the two
        // outcomes apart.
        while ((task = waitingRequests.poll()) != null) {
            task.run();
        }
    }

    /**
     * 停止session刷新
     */
    public void stopTokenRefresh() {
        if (refreshRunnable != null) {
            // Removes any pending post of refreshRunnable from the handler.
            handler.removeCallbacks(refreshRunnable);
        }
        if (!compositeDisposable.isDisposed()) {
            // clear disposes the current request, which also resets the flag through doFinally,
            // and leaves the container usable for later refreshes.
            compositeDisposable.clear();
        }
    }

    /**
     * 获取session的回调接口
     */
    public interface TokenRefreshCallback {
        /**
         * Also called when no device is set, even though no session was fetched.
         */
        void onTokenRefreshed();

        void onTokenRefreshFailed();
    }
}
