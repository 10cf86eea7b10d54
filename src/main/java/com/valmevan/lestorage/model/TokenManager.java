/*
 * Keeps the logged-in user's access token current by scheduling a refresh ten minutes before it
 * expires and then calling the server's refresh endpoint. startTokenRefresh reads the user from
 * LoginManage, scheduleTokenRefresh either posts a delayed Runnable on the handler or calls
 * refreshToken at once, and refreshToken writes the new tokens back through LoginManage. The
 * isRefreshing flag, the waitingRequests queue and the single refreshCallback are shared by these
 * steps, and the queue is drained after a refresh succeeds or fails. accessToDevice separately
 * fetches a device session, and stopTokenRefresh cancels the pending Runnable and all in-flight
 * requests.
 */
package com.valmevan.lestorage.model;

import android.os.Handler;
import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.AccessRespData;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.LoginRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.bean.UserInfo;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TokenManager {
    private static final String TAG = "TokenManager";  // 日志标签
    private static TokenManager instance;  // TokenManager 单例
    /**
     * Created with the no-argument constructor, so it posts to the Looper of whichever thread
     * first calls getInstance, and that thread must have a Looper.
     */
    private Handler handler = new Handler();  // 用于延时刷新的Handler
    /**
     * Holds the refresh and device-access subscriptions so stopTokenRefresh can cancel them
     * together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();  // RxJava 事件管理
    private Runnable refreshRunnable;  // Token刷新任务

    /**
     * Set by compareAndSet in refreshToken and cleared in doFinally, so at most one refresh
     * request is in flight; startTokenRefresh also refuses to start while it is true.
     */
    private AtomicBoolean isRefreshing = new AtomicBoolean(false);  // 标记当前是否正在进行Token刷新
    /**
     * Capacity 100: put in waitUntilTokenRefreshed blocks once it holds 100 entries, and both
     * notify methods empty it.
     */
    private BlockingQueue<Runnable> waitingRequests = new ArrayBlockingQueue<>(100);  // 阻塞队列，存储等待中的请求
    /**
     * Only one callback is kept: each accepted startTokenRefresh call replaces the previous one,
     * and it is read when the response arrives, not when the request starts.
     */
    private TokenRefreshCallback refreshCallback;  // Token刷新回调接口

    // 私有构造函数，单例模式
    private TokenManager() {}

    // 获取TokenManager的单例实例
    public static synchronized TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    // 开始Token刷新时调用的方法，未传递回调时使用
    public void startTokenRefresh() {
        startTokenRefresh(null);  // 调用带回调的刷新方法
    }

    // 开始Token刷新，接收Token刷新回调
    public void startTokenRefresh(TokenRefreshCallback callback) {
        UserInfo userInfo = LoginManage.getInstance().getUserInfo();  // 获取当前用户信息
        // A call rejected here reports failure to its own callback without touching
        // refreshCallback, so the callback stored by an earlier call is still notified by the
        // running refresh.
        if (userInfo == null || isRefreshing.get()) {  // 如果用户信息为空或者正在刷新，跳过本次刷新
            Log.d(TAG, "Token refresh already in progress or no user info available.");
            if (callback != null) {
                callback.onTokenRefreshFailed();  // 回调刷新失败
            }
            return;
        }

        this.refreshCallback = callback;  // 设置回调
        scheduleTokenRefresh(userInfo);  // 安排Token刷新任务
    }

    // 安排Token刷新任务
    private void scheduleTokenRefresh(UserInfo userInfo) {
        long currentTime = System.currentTimeMillis();  // 获取当前时间
        // getAtExpiresIn is treated as an absolute expiry time in epoch seconds, since after
        // scaling it is compared with currentTimeMillis.
        long expirationTime = userInfo.getAtExpiresIn() * 1000L;  // 获取Token到期时间（毫秒）

        // 计算下次刷新时间，提前10分钟刷新
        long delay = expirationTime - currentTime - TimeUnit.MINUTES.toMillis(10);

        Log.d(TAG, "Scheduling token refresh in " + delay + " milliseconds.");

        // Example: an expiry 3600 s from now gives a delay of 3,600,000 − 600,000 = 3,000,000 ms,
        // so the refresh runs in 50 minutes; an expiry 5 minutes away gives a negative delay and
        // refreshes immediately.
        if (delay > 0) {  // 如果延迟时间大于0，安排定时刷新
            // The Runnable captures this UserInfo object, so the refresh uses the refresh token
            // held at scheduling time; it is kept in refreshRunnable so stopTokenRefresh can
            // remove it.
            refreshRunnable = () -> refreshToken(userInfo);  // 创建刷新Token的Runnable
            handler.postDelayed(refreshRunnable, delay);  // 延迟执行刷新任务
        } else {
            refreshToken(userInfo);  // 即将过期或已经过期，立即刷新
        }
    }

    // 执行Token刷新
    private void refreshToken(UserInfo userInfo) {
        // The atomic compareAndSet keeps a scheduled Runnable and a direct call from both sending
        // a request.
        if (isRefreshing.compareAndSet(false, true)) {  // 如果未在刷新中，设置为刷新中
            Map<String, Object> map = new HashMap<>();  // 创建请求参数
            map.put("refresh_token", userInfo.getRefreshToken());  // 添加刷新Token

            ServiceApi api = RetrofitManager.getServerRetrofit(ServiceApi.class);  // 获取API实例
            // No observeOn is applied, so the success and error handlers, including the callbacks,
            // are not moved to the main thread. doFinally also runs when the subscription is
            // disposed, so clearing it in stopTokenRefresh resets the flag.
            Disposable refreshDisposable = api.refreshToken(map)  // 执行刷新请求
                    .subscribeOn(Schedulers.io())  // 在IO线程执行
                    .doFinally(() -> isRefreshing.set(false))  // 请求结束后重置刷新标记
                    .subscribe(baseResponse -> {  // 处理响应
                        // Codes other than 0 and -1001 leave the user info unchanged and report a
                        // failure.
                        if (baseResponse.getCode() == 0) {  // 请求成功
                            // With code 0 but null data, nothing is updated, the queue is left as
                            // it is and no callback fires.
                            LoginRespData data = baseResponse.getData();  // 获取响应数据
                            if (data != null) {  // 数据不为空时更新
                                userInfo.setAccessToken(data.getAccessToken());  // 更新 AccessToken
                                userInfo.setAtExpiresIn(data.getAtExpiredAt());  // 更新 AccessToken 过期时间
                                userInfo.setRefreshToken(data.getRefreshToken());  // 更新 RefreshToken
                                userInfo.setRtExpiresIn(data.getRtExpiredAt());  // 更新 RefreshToken 过期时间

                                // The same UserInfo instance is changed and then stored, so a
                                // later startTokenRefresh schedules from the new expiry.
                                LoginManage.getInstance().setUserInfo(userInfo);  // 保存更新后的用户信息
                                // 通知等待中的请求继续执行
                                notifyAllRequests();

                                // Exceptions from the callback are caught here so they do not
                                // reach the RxJava error handler, which would otherwise report a
                                // failure after the tokens were already saved.
                                try {
                                    if (refreshCallback != null) {
                                        refreshCallback.onTokenRefreshed();  // 回调刷新成功
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (baseResponse.getCode() == -1001) {
                            //Token刷新失败，进行重新登录
                            MyApplication.getInstance();
                            // Code -1001 asks the running service to log the user out before the
                            // waiting requests and the callback are told of the failure.
                            MyApplication.getService().notifyUserLogout(); //通知用户重新登录

                            notifyAllRequestsFailed();  // 通知所有请求失败
                            if (refreshCallback != null) {
                                refreshCallback.onTokenRefreshFailed();  // 回调刷新失败
                            }
                        } else {
                            notifyAllRequestsFailed();
                            if (refreshCallback != null) {
                                refreshCallback.onTokenRefreshFailed();
                            }
                        }
                    }, error -> {  // 处理请求失败
                        // Network and conversion errors take this path; getMessage may be null and
                        // is then logged as "null".
                        Log.e(TAG, "Error refreshing token: " + error.getMessage());
                        notifyAllRequestsFailed();  // 通知所有请求失败
                        if (refreshCallback != null) {
                            refreshCallback.onTokenRefreshFailed();  // 回调刷新失败
                        }
                    });
            compositeDisposable.add(refreshDisposable);  // 将刷新任务加入到RxJava事件管理
        } else {
            // A refresh is already in flight, so instead of sending another request a no-op entry
            // is queued for the next drain.
            waitUntilTokenRefreshed();  // 如果已经在刷新中，等待刷新完成
        }
    }

    /**
     * Fetches a device session. It is skipped when not logged in; otherwise it calls the device at
     * the URL from LoginManage's device info and, on code 0 with data, stores the session, its
     * expiry and the admin flag on the current user. Results arrive on the main thread, other
     * codes are ignored and errors are only logged.
     */
    public void accessToDevice() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        Log.d(TAG, "accessToDevice");
        DeviceAPI api = RetrofitManager.getRetrofit(DeviceAPI.class, LoginManage.getInstance().getDeviceInfo().getDeviceUrl());
        Disposable disposable = api.access()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(accessRespDataBaseResponse -> {
                    if (accessRespDataBaseResponse.getCode() == 0) {
                        AccessRespData respData = accessRespDataBaseResponse.getData();
                        if (respData != null) {
                            String session = respData.getSession();
                            UserInfo userInfo = LoginManage.getInstance().getUserInfo();
                            userInfo.setSession(session);
                            userInfo.setsExpiresAt(respData.getExpireAt());
                            userInfo.setAdmin(respData.getAdmin());
                            LoginManage.getInstance().setUserInfo(userInfo);
                            Log.d(TAG, "accessToDevice success");
                        }
                    }
                }, throwable -> {
                    Log.d(TAG, String.valueOf(throwable.getMessage()));
                });
        compositeDisposable.add(disposable);
    }

    // 刷新进行中时，将一个占位请求加入等待队列
    private void waitUntilTokenRefreshed() {
        try {
            // The queued Runnable does nothing, so draining it later only empties the queue; put
            // blocks the calling thread while 100 entries are already waiting.
            waitingRequests.put(() -> {});  // 将等待中的请求加入队列
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();  // 重新设置线程的中断标志
            Log.e(TAG, "Thread interrupted while waiting for token refresh", e);  // 记录异常
        }
    }

    // 通知所有等待的请求继续执行
    private void notifyAllRequests() {
        Runnable request;
        // poll returns null on an empty queue, ending the loop without blocking; entries added
        // during the loop are run too.
        while ((request = waitingRequests.poll()) != null) {  // 如果队列中有请求
            request.run();  // 执行每个请求
        }
    }

    // 通知所有等待的请求失败
    private void notifyAllRequestsFailed() {
        Runnable request;
        while ((request = waitingRequests.poll()) != null) {  // 如果队列中有请求
            request.run();  // 执行每个请求
        }
    }

    // 停止Token刷新任务
    public void stopTokenRefresh() {
        // Removes only the most recently scheduled Runnable.
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);  // 移除定时任务
        }
        // clear disposes the current subscriptions but keeps the container usable, so later
        // refreshes can still add to it.
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.clear();  // 清除RxJava事件管理
        }
    }

    // 定义一个Token刷新回调接口
    public interface TokenRefreshCallback {
        void onTokenRefreshed();  // Token刷新成功回调
        void onTokenRefreshFailed();  // Token刷新失败回调
    }
}
