/*
 * Acts as the startup screen: it reads the last saved user and decides whether to show the login
 * screen or sign in to the storage device without user input. In native mode it reaches the device
 * through the saved LAN address (loginDevice). Otherwise it fetches the server's device list,
 * picks the device whose serial matches the saved one, and opens a PptManager connection; the
 * listener's connectSuccess then calls doLogin. After device access succeeds, the session goes
 * into LoginManage and the drive list is fetched, plus full device info in native mode, before
 * MainActivity opens. Every failure path goes to the login screen or the device list instead, and
 * each exit finishes this activity.
 */
package com.valmevan.lestorage.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.AccessRespData;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.repository.database.dao.UserInfoDao;
import com.valmevan.lestorage.repository.ppt.PptManager;
import com.valmevan.lestorage.repository.ppt.ProxyListener;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.login.LoginActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.utils.AppVersionUtils;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileLogger;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Map;

public class LauncherActivity extends BaseActivity {
    private static final String TAG = "LauncherActivity";
    /**
     * Bound to the main looper, so the runnables posted here, the service poll and the login
     * retry, run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 500 ms until the application's FusionService exists, then calls notifyUserLogin
     * on it once. It is posted just before finish() and re-posts itself, and nothing in this class
     * removes it, so polling can continue after the activity is gone.
     */
    private final Runnable checkServiceRunnable = new Runnable() {
        @Override
        public void run() {
            FusionService service = MyApplication.getInstance().getService();
            if (service != null) {
                service.notifyUserLogin();
            } else {
                handler.postDelayed(this, 500);   // 500 ms 再查一次
            }
        }
    };
    /**
     * Counts failed doLogin attempts. Only one retry is allowed: the first error sees 0, sets it
     * to 1 and retries; the second error sees 1 and gives up.
     */
    private int retryTime = 0;
    /**
     * Set in handleDeviceListResponse before the proxy connect and read in connectSuccess, so the
     * callback must not fire before a device is chosen.
     */
    private DeviceRespData selectDevice;

    /**
     * Registered in handleDeviceListResponse and removed in finish(); only the fail and success
     * callbacks act, and the rest ignore their events.
     */
    private final ProxyListener proxyListener = new ProxyListener() {
        @Override
        public void reConnecting() {
        }

        @Override
        public void connecting() {

        }

        @Override
        public void connectFail(Map<String, String> param) {
            dismissLoading();
            gotoDeviceListActivity(true);
        }

        @Override
        public void disConnect(String reason) {

        }

        @Override
        public void pgEvent(int event, String reason) {
        }

        @Override
        public void connectSuccess(Map<String, String> param) {
            // Points the chosen device at the loopback address and the port the proxy reports
            // under "HTTP_PORT", so the later device calls go through the proxy.
            String port = param.get("HTTP_PORT");
            selectDevice.setApiPort(port);
            selectDevice.setLanIp("127.0.0.1");
            doLogin(selectDevice);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        printDeviceHardwareInfo();
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // Unregisters after finishing so PptManager no longer calls back into this activity.
        PptManager.getInstance(this).removeEliNetListener(proxyListener);
    }

    private void initData() {
        // Decision tree: no saved user, a logged-out user, or auto-login off leads to
        // LoginActivity. A user with logout false, auto-login true and native mode false takes the
        // server path through getDeviceList.
        UserInfo lastUser = UserInfoDao.lastUser();
        if (lastUser != null) {
            Log.d(TAG, "initData: " + lastUser.toString());
            if (lastUser.getLogout()) {
                gotoLoginActivity();
            } else {
                if (lastUser.getAutoLogin()) {
                    // Stored before either path starts, because doLogin and loginDevice read this
                    // user back from LoginManage.
                    LoginManage.getInstance().setUserInfo(lastUser);
                    //是否本地模式
                    if (lastUser.isNativeMode()) {
                        loginDevice();
                    } else {
                        getDeviceList();
                    }
                } else {
                    gotoLoginActivity();
                }
            }
        } else {
            gotoLoginActivity();
        }
    }

    private void gotoDeviceListActivity() {
        gotoDeviceListActivity(false);
    }

    /** deviceOffline: the last device could not be reached, which the list then tells. */
    private void gotoDeviceListActivity(boolean deviceOffline) {
        startActivity(new Intent(this, DeviceListActivity.class).putExtra("showDeviceOffline", deviceOffline));
        finish();
    }

    private void gotoLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void gotoMainActivity() {
        // Posted before starting MainActivity so the service is told of the login once it is
        // available, even if it is not bound yet.
        handler.post(checkServiceRunnable);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void getDeviceList() {
        ServiceApi serverRetrofit = RetrofitManager.getServerRetrofit(ServiceApi.class);
        // A transport error skips the response handler and goes straight to the device list
        // without the offline flag.
        compositeDisposable.add(serverRetrofit
                .listDevices()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    Log.d(TAG, "getDeviceList: doFinally");
                })
                .subscribe(this::handleDeviceListResponse, e -> {
                    Log.d(TAG, "getDeviceList: error");
                    gotoDeviceListActivity();

                }));
    }


    private void handleDeviceListResponse(BaseResponse response) {
        if (response == null) {
            gotoDeviceListActivity();
            return;
        }
        if (response.getCode() == 0) {
            ArrayList<DeviceRespData> data = (ArrayList<DeviceRespData>) response.getData();
            String deviceSN = (String) SharedPreferencesHelper.get("KEY_DEVICE_SN", "");
            // Takes the first device whose serial equals the one saved from a previous login; if
            // none matches, the user picks from the list.
            DeviceRespData deviceRespData = data.stream().filter(item -> deviceSN.equals(item.getSn())).findFirst().orElse(null);
            if (deviceRespData != null) {
                selectDevice = deviceRespData;
                String userToken = LoginManage.getInstance().getUserInfo().getAccessToken();
                // Passes the access token to the proxy with its characters reversed, e.g. "abc"
                // becomes "cba", together with the device's sid and API port.
                String reverse = String.valueOf(new StringBuffer().append(userToken).reverse());
                PptManager.getInstance(this)
                        .addEliNetListener(proxyListener)
                        .connect(reverse, selectDevice.getElink().getSid(), selectDevice.getApiPort());
            } else {
                gotoDeviceListActivity();
            }
        } else if (response.getCode() == HttpErrorNo.ERROR_INVALID_TOKEN) {
            gotoLoginActivity();
        } else {
            gotoDeviceListActivity();
        }
    }

    private void doLogin(DeviceRespData selectDevice) {
        // Builds a client from the device URL, which connectSuccess has just rewritten to the
        // proxy address.
        DeviceAPI deviceApi = RetrofitManager.getRetrofit(DeviceAPI.class, selectDevice.getDeviceUrl());
        compositeDisposable.add(deviceApi
                .access()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Only a zero code with non-null data moves on; a zero code with null data
                    // leaves the screen without navigating.
                    if (response.getCode() == 0) {
                        AccessRespData data = response.getData();
                        if (data != null) {
                            String session = data.getSession();
                            UserInfo userInfo = LoginManage.getInstance().getUserInfo();
                            userInfo.setSession(session);
                            userInfo.setsExpiresAt(data.getExpireAt());
                            userInfo.setAdmin(data.getAdmin());
                            //保存临时token
                            LoginManage.getInstance().setUserInfo(userInfo);
                            // Records the list's device as current so the drive list and later
                            // calls have a target.
                            LoginManage.getInstance().setDeviceInfo(selectDevice);
                            getDriveList(false);
                        }
                    } else {
                        gotoDeviceListActivity();
                    }
                }, e -> {
                    // A transport error is retried once after one second; a second failure opens
                    // the device list with the offline notice.
                    if (retryTime < 1) {
                        retryTime += 1;
                        doRetry(selectDevice);
                    } else {
                        gotoDeviceListActivity(true);
                    }
                }));
    }

    private void doRetry(DeviceRespData lanDeviceData) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doLogin(lanDeviceData);
            }
        }, 1000);
    }

    private void loginDevice() {
        // Native mode needs both the saved LAN IP and serial; if either is empty, the user signs
        // in again.
        String lanIp = (String) SharedPreferencesHelper.get("KEY_LAN_IP", "");
        String sn = (String) SharedPreferencesHelper.get("KEY_DEVICE_SN", "");
        DeviceAPI deviceApi = RetrofitManager.getRetrofit(DeviceAPI.class, "http://" + lanIp);
        if (EmptyUtils.isEmpty(sn) || EmptyUtils.isEmpty(lanIp)) {
            gotoLoginActivity();
            return;
        }
        compositeDisposable.add(deviceApi
                .access()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        AccessRespData data = response.getData();
                        if (data != null) {
                            String session = data.getSession();
                            UserInfo userInfo = LoginManage.getInstance().getUserInfo();
                            userInfo.setSession(session);
                            userInfo.setsExpiresAt(data.getExpireAt());
                            userInfo.setAdmin(data.getAdmin());
                            //保存临时token
                            LoginManage.getInstance().setUserInfo(userInfo);
                            // Only the serial and LAN IP are known here; getDeviceInfo replaces
                            // this placeholder with the device's full info.
                            DeviceRespData deviceData = new DeviceRespData();
                            deviceData.setSn(sn);
                            deviceData.setLanIp(lanIp);
                            LoginManage.getInstance().setDeviceInfo(deviceData);

                            getDriveList(true);
                        }
                    } else {
                        // Native-mode failures show the mapped error message and return to login,
                        // since there is no device list to fall back on.
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                        gotoLoginActivity();
                    }
                }, e -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                    gotoLoginActivity();
                }));
    }

    private void getDriveList(boolean isLanLogin) {
        DeviceAPI deviceApi = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // doFinally runs after success or error alike, so a failed drive-list fetch still moves
        // on, just with no drive list stored.
        compositeDisposable.add(deviceApi
                .getDriveList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // Native mode still needs full device info; the server path already has it
                    // from the device list.
                    if (isLanLogin) {
                        getDeviceInfo();
                    } else {
                        gotoMainActivity();
                    }
                })
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        // Stored only for a zero code; any other code leaves the drive list
                        // unchanged.
                        LoginManage.getInstance().setDriveList((ArrayList) response.data);
                    }
                }, e -> {
                    Log.d(TAG, "getDriveList: " + HttpErrorNo.getErrorMsg(e));
                }));
    }

    /**
     * Native mode only. On success it stores the full device info, then opens the main screen.
     */
    private void getDeviceInfo() {
        DeviceAPI deviceApi = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceApi
                .getDeviceInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        DeviceRespData data = response.getData();
                        if (data != null) {
                            LoginManage.getInstance().setDeviceInfo(data);
                            gotoMainActivity();
                        }
                    } else {
                        // Any non-zero code or transport error ends native auto-login at the login
                        // screen.
                        gotoLoginActivity();
                    }
                }, e -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                    gotoLoginActivity();
                }));
    }

    private void printDeviceHardwareInfo() {
        // Writes a framed banner with the app version and the Android build fields to the file log
        // on each launch, before any login work starts.
        FileLogger.d("=========================================================");
        FileLogger.d("  App Version:   " + AppVersionUtils.formatAppVersion(AppVersionUtils.getAppVersion()));
        FileLogger.d("  Build.BRAND:   " + Build.BRAND);
        FileLogger.d("  Build.DISPLAY: " + Build.DISPLAY);
        FileLogger.d("  Build.ID:      " + Build.ID);
        FileLogger.d("  Build.MODEL:   " + Build.MODEL);
        FileLogger.d("  Build.PRODUCT: " + Build.PRODUCT);
        FileLogger.d("  Build.VERSION: " + Build.VERSION.RELEASE);
        FileLogger.d("  Build.SDK_INT: " + Build.VERSION.SDK_INT);
        FileLogger.d("=========================================================");
    }

}
