/*
 * Shows the signed-in user's PSSD devices and logs into the one the user taps. getDeviceList
 * fetches the list from the server, keeps PSSD entries in mDeviceList, then getDevicesStatus asks
 * for each device's state. A timer repeats this every 10 seconds while the screen is resumed. A
 * tap runs doLogin directly, or first opens a proxy tunnel via connect when the device has an
 * elink. doLogin stores the session in LoginManage, then getDriveList opens MainActivity. The add
 * button leads to scan or QR pairing, whose result goes through a confirm dialog to doBind or
 * doJoin, and then the list is refreshed.
 */
package com.valmevan.lestorage.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.adapter.DeviceListAdapter;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.AccessRespData;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.repository.ppt.PptManager;
import com.valmevan.lestorage.repository.ppt.ProxyListener;
import com.valmevan.lestorage.repository.wl.WLManager;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.login.LoginActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.dialog.TaskManageDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceListActivity extends BaseActivity {
    private static final String TAG = "DeviceListActivity";
    /**
     * Matched in onActivityResult so only the QR screen's result triggers a bind or join.
     */
    private static final int REQUEST_CODE_QR_CODE = 3;
    private DeviceListAdapter mAdapter;
    /**
     * Final and shared with the adapter: getDeviceList clears and refills it in place, so the
     * adapter keeps the same reference and only needs notifyDataSetChanged.
     */
    private final ArrayList<DeviceRespData> mDeviceList = new ArrayList<>();
    private TextView tvTitle;
    /**
     * Set on each device tap and read later by the proxy callbacks, which run after connect
     * returns.
     */
    private DeviceRespData selectDevice;
    /**
     * Counts failed access attempts for the current device; doLogin's error branch uses it to stop
     * retrying after three.
     */
    private int retryTime;
    private RefreshLayout refreshLayout;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity; both the polling runnable and doRetry use it.
     */
    private Handler handler = new Handler();
    /**
     * Fetches the list and then reposts itself 10000 ms later, so polling continues until onPause
     * removes it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            getDeviceList();
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        initView();
        initAdapter();
        Intent intent = getIntent();
        // Callers can set the showDeviceOffline extra to open the offline notice on top of the
        // list.
        if (intent != null && intent.getBooleanExtra("showDeviceOffline", false)) {
            showOfflineDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDeviceList();
        // The post runs the polling runnable on the next loop pass, which fetches again and starts
        // the 10-second cycle.
        handler.post(runnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the polling runnable is removed; retry runnables queued by doRetry remain and still
        // fire.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the shared PptManager so its callbacks no longer reach this finished
        // activity.
        PptManager.getInstance(this).removeEliNetListener(proxyListener);
    }

    @Override
    public void onBackPressed() {
        // While not logged in, back asks for confirmation and leads to the start screen instead of
        // simply closing.
        if (!LoginManage.getInstance().isLogin()) {
            showLogoutDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result arriving while the activity is closing is ignored so no dialog is shown on a
        // dying window.
        if (isFinishing()) {
            return;
        }
        Log.d("onActivityResult: ", "requestCode=" + requestCode + ",resultCode=" + resultCode);
        if (requestCode == REQUEST_CODE_QR_CODE && resultCode == RESULT_OK) {
            // The QR screen marks its result with isBindDevice: true carries an sn to bind, false
            // carries an invite code to join.
            if (data.hasExtra("isBindDevice")) {
                boolean isBindDevice = data.getBooleanExtra("isBindDevice", true);
                Log.d(TAG, "onActivityResult: isBindDevice" + isBindDevice);
                if (isBindDevice) {
                    showBindDialog(data.getStringExtra("sn"));
                } else {
                    showJoinDialog(data.getStringExtra("inviteCode"));
                }
            }
        }
    }

    private void initView() {
        tvTitle = $(R.id.tv_title);
        ImageView ivBack = $(R.id.iv_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LoginManage.getInstance().isLogin()) {
                    showLogoutDialog();
                } else {
                    finish();
                }
            }
        });
        Button btnAdd = $(R.id.btn_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBindDialog();
            }
        });
    }

    private void showLogoutDialog() {
        // Neither back nor an outside touch closes this dialog, so the user must choose; confirm
        // calls gotoStartActivity from BaseActivity.
        new LenovoDialog.Builder(this).title(getString(R.string.device_user_logout)).positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
                gotoStartActivity();
            }
        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).setCancelable(false).setTouchCancelable(false).show();
    }

    /**
     * Item 0 opens the scanner without waiting for a result; any other item opens the QR screen
     * with REQUEST_CODE_QR_CODE so its outcome comes back through onActivityResult.
     */
    private void showBindDialog() {
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.device_add_scan));
        list.add(getString(R.string.device_add_qr));
        TaskManageDialog taskManageDialog = new TaskManageDialog(this, list);
        taskManageDialog.setOnItemClickListener(new TaskManageDialog.OnActionListener() {
            @Override
            public void onClick(int position) {
                // 0普通绑定 1二维码绑定
                if (position == 0) {
                    Intent intent = new Intent(DeviceListActivity.this, DeviceScanActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DeviceListActivity.this, QrCodeActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_QR_CODE);
                }
            }
        });
        taskManageDialog.show();
    }

    private void initAdapter() {
        RecyclerView recyclerView = $(R.id.recycler_view);
        // A span count of 1 gives a single-column list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        mAdapter = new DeviceListAdapter(mDeviceList);
        // The empty-state layout is displayed by the adapter whenever mDeviceList has no items.
        mAdapter.setStateViewEnable(true);
        mAdapter.setStateViewLayout(this, R.layout.layout_state_empty);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener<DeviceRespData>() {
            @Override
            public void onClick(@NonNull BaseQuickAdapter<DeviceRespData, ?> adapter, @NonNull View view, int position) {
                showLoading(R.string.login_loading, false);
                selectDevice = mDeviceList.get(position);
                // Each new tap gets a full set of retries.
                retryTime = 0;
                // Devices with an elink are reached through the proxy first; connect's callbacks
                // then call doLogin. Others log in directly.
                if (selectDevice.getElink() != null) {
                    connect(selectDevice.getElink().getSid(), selectDevice.getApiPort());
                } else {
                    Log.d(TAG, "onClick: success doLogin:" + selectDevice.getName());
                    doLogin(selectDevice);
                }
            }
        });
        refreshLayout = findViewById(R.id.refreshLayout);
        // Pull-to-refresh reuses the same fetch; its doFinally ends the refresh animation.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                getDeviceList();
            }
        });
    }

    /**
     * The single BiConsumer receives either a response or a throwable. doFinally runs after either
     * one, so status requests go out even after a failed fetch, using whatever mDeviceList already
     * holds.
     */
    private void getDeviceList() {
        ServiceApi serviceApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(serviceApi.listDevices()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(() -> {
                    refreshLayout.finishRefresh();
                    getDevicesStatus();
                }).subscribe((resp, throwable) -> {
                    if (throwable != null) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    } else {
                        if (resp.getCode() == 0) {
                            ArrayList<DeviceRespData> list = resp.getData();
                            mDeviceList.clear();
                            Log.d(TAG, "getDeviceList: " + list);
                            if (!EmptyUtils.isEmpty(list)) {
                                for (DeviceRespData data : list) {
                                    // Only PSSD products are kept, ignoring case. The title is
                                    // chosen from the filtered list.
                                    if (data.getProduct().equalsIgnoreCase("PSSD")) {
                                        mDeviceList.add(data);
                                    }
                                }
                            }
                            tvTitle.setText(mDeviceList.isEmpty() ? R.string.device_list_empty : R.string.device_list_select);
                            // The whole list is redrawn because items may have been added, removed
                            // or reordered.
                            mAdapter.notifyDataSetChanged();
                        } else if (resp.getCode() == HttpErrorNo.ERROR_INVALID_TOKEN) {
                            // 未登录
                            startActivity(new Intent(this, LoginActivity.class));
                            finish();
                        } else {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg()));
                        }
                    }
                }));
    }

    /**
     * Called from a tap, from the proxy callbacks and from doRetry. The device previously stored
     * in LoginManage is captured once before the request, and every branch compares against it.
     */
    private void doLogin(DeviceRespData deviceInfo) {
        Log.d(TAG, "doLogin: ...");
        DeviceRespData data = LoginManage.getInstance().getDeviceInfo();
        // 如果登录的设备为当前已登录设备，清空会话后重新登录
        if (data != null && data.getSn().equals(deviceInfo.getSn())) {
            LoginManage.getInstance().getUserInfo().setSession("");
        }
        // The Retrofit instance targets the tapped device's own URL, not the server.
        DeviceAPI deviceApi = RetrofitManager.getRetrofit(DeviceAPI.class, deviceInfo.getDeviceUrl());
        compositeDisposable.add(deviceApi.access()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    // With code 0 but no data, the loading view is dismissed and nothing is stored
                    // or opened.
                    if (baseResponse.getCode() == 0) {
                        AccessRespData resp = baseResponse.getData();
                        if (resp != null) {
                            // The retry count is reset here after a success, and on each new
                            // device tap.
                            retryTime = 0;
                            String mSession = resp.getSession();
                            UserInfo userInfo = LoginManage.getInstance().getUserInfo();
                            userInfo.setSession(mSession);
                            userInfo.setsExpiresAt(resp.getExpireAt());
                            userInfo.setAdmin(resp.getAdmin());
                            LoginManage.getInstance().setUserInfo(userInfo);
                            LoginManage.getInstance().setDeviceInfo(deviceInfo);
                            // 当设备登录成功之后，获取空间信息
                            getDriveList();
                        }
                        dismissLoading();
                    } else {
                        dismissLoading();
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                        // 如果登录的设备为已登录设备，则断开连接
                        if (data != null && data.getSn().equals(deviceInfo.getSn())) {
                            WLManager.getInstance(this).stopConnect();
                        }
                    }
                }, throwable -> {
                    HttpErrorNo.getErrorMsg(throwable);
                    throwable.printStackTrace();
                    // 如果登录的设备为已登录设备，则断开连接
                    if (data != null && data.getSn().equals(deviceInfo.getSn())) {
                        WLManager.getInstance(this).stopConnect();
                    }
                    // Up to 3 retries, so at most 4 access attempts for one click. Once the limit
                    // is hit, the loading view is dismissed and the error is shown.
                    if (retryTime < 3) {
                        doRetry(deviceInfo);
                        retryTime++;
                    } else {
                        dismissLoading();
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    }
                }));
    }

    /**
     * Reposts doLogin for the same device after 2000 ms on the activity's handler.
     */
    private void doRetry(DeviceRespData deviceInfo) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry: success doLogin:" + deviceInfo.getName());
                // 延时后重新登录
                doLogin(deviceInfo);
            }
        }, 2000);
    }

    /**
     * doFinally opens MainActivity after success or failure alike, so a failed drive-list request
     * only leaves the drive list in LoginManage unchanged.
     */
    private void getDriveList() {
        DeviceAPI deviceApi = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceApi.getDriveList()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // 登录成功后去主页面
                    gotoMainActivity();
                }).subscribe(resp -> {
                    if (resp.getCode() == 0) {
                        LoginManage.getInstance().setDriveList(resp.getData());
                    }
                }, throwable -> {
                    Log.d(TAG, "getDriveList: " + HttpErrorNo.getErrorMsg(throwable));
                }));
    }

    /**
     * The service, when present, is told about the login before the proxy listener is dropped.
     */
    private void gotoMainActivity() {
        FusionService service = MyApplication.getService();
        if (service != null) {
            service.notifyUserLogin();
        }
        PptManager.getInstance(this).removeEliNetListener(proxyListener);
        // 成功后，进入MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so back from MainActivity does not
        // return to this list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * An empty or missing sn ends here without a dialog.
     */
    private void showBindDialog(String sn) {
        if (EmptyUtils.isEmpty(sn)) {
            return;
        }
        // The confirmation can't be dismissed by back or an outside touch; only confirm starts the
        // bind request.
        new LenovoDialog.Builder(this).title(getString(R.string.device_bind_sure)).positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
                doBind(sn);
            }
        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).setCancelable(false).setTouchCancelable(false).show();
    }

    /**
     * An empty invite code ends here; otherwise the confirm button sends it to doJoin.
     */
    private void showJoinDialog(String inviteCode) {
        if (EmptyUtils.isEmpty(inviteCode)) {
            return;
        }
        new LenovoDialog.Builder(this).title(R.string.device_join_sure).positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
                doJoin(inviteCode);
            }
        }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).setCancelable(false).setTouchCancelable(false).show();
    }

    /**
     * The BiConsumer gets either the response or the throwable, so dismissLoading runs in both
     * cases. A successful bind refetches the list so the new device appears.
     */
    private void doBind(String sn) {
        showLoading(R.string.bind_device_loading);
        Map<String, Object> params = new HashMap<>();
        params.put("sn", sn);
        ServiceApi serviceApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(serviceApi.bindDevice(params)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((resp, throwable) -> {
                    dismissLoading();
                    if (throwable != null) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    } else {
                        if (resp.getCode() == 0) {
                            // 绑定成功 刷新列表
                            ToastHelper.showToast(R.string.bind_device_success);
                            getDeviceList();
                        } else {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg()));
                        }
                    }
                }));
    }

    /**
     * Same flow as doBind, but sends the invite code under the key "code" to the join endpoint.
     */
    private void doJoin(String code) {
        showLoading(R.string.device_join_loading);
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        ServiceApi serviceApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(serviceApi.joinDevice(params)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((resp, throwable) -> {
                    dismissLoading();
                    if (throwable != null) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    } else {
                        if (resp.getCode() == 0) {
                            // 加入成功 刷新列表
                            ToastHelper.showToast(R.string.device_join_success);
                            getDeviceList();
                        } else {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg()));
                        }
                    }
                }));
    }

    /**
     * 获取设备状态
     */
    private void getDevicesStatus() {
        // One request per device in the list at call time. Each lambda holds its own item, so its
        // result sets that item's state even if the list was refilled meanwhile. Each error raises
        // its own toast, so three failing devices give three toasts.
        for (DeviceRespData data : mDeviceList) {
            ServiceApi serviceApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
            compositeDisposable.add(serviceApi.getDeviceStatus(data.getSn())
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((resp, throwable) -> {
                        if (throwable != null) {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                        } else {
                            if (resp.getCode() == 0) {
                                // The data is turned into text and parsed as JSON, and its integer
                                // "state" is copied onto the item before a full redraw.
                                JSONObject json = new JSONObject(String.valueOf(resp.getData()));
                                data.setState(json.getInt("state"));
                                mAdapter.notifyDataSetChanged();
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg()));
                            }
                        }
                    }));
        }
    }

    /**
     * With an sid, the token is reversed (for example "abc" becomes "cba") and passed to the proxy
     * with the sid and port. Without an sid, the loading view closes and no login is tried.
     */
    private void connect(String sid, String port) {
        if (!EmptyUtils.isEmpty(sid)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(LoginManage.getInstance().getUserInfo().getAccessToken()).reverse();
            // addEliNetListener returns the manager, so the listener is registered before connect
            // starts.
            PptManager.getInstance(this).addEliNetListener(proxyListener).connect(String.valueOf(buffer), sid, port);
        } else {
            dismissLoading();
        }
    }

    /**
     * The callbacks used here run their work through runOnUiThread because they touch views, the
     * list and selectDevice.
     */
    private final ProxyListener proxyListener = new ProxyListener() {
        @Override
        public void connecting() {

        }

        @Override
        public void connectFail(Map<String, String> map) {
            // On proxy failure the tapped device is looked up by sn in the current list and logged
            // into directly. The loading view is already closed, so this attempt shows none.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                    ToastHelper.showToast(R.string.device_login_failed);
                    Log.d(TAG, "connect device by p2p failed,  try lan login");
                    for (DeviceRespData data : mDeviceList) {
                        if (data.getSn().equals(selectDevice.getSn())) {
                            // p2p连接失败，尝试局域网登录
                            Log.d(TAG, "run: failed doLogin:" + data.getName());
                            doLogin(data);
                            WLManager.getInstance(DeviceListActivity.this).stopConnect();
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public void connectSuccess(Map<String, String> map) {
            // Read before switching threads; Map.get gives null if the proxy reports no HTTP_PORT.
            String httpPort = map.get("HTTP_PORT");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 连入后返回，重新登录
                    if (selectDevice != null) {
                        // The device is pointed at the loopback address with the port reported by
                        // the proxy, then the login is repeated for it.
                        selectDevice.setApiPort(httpPort);
                        selectDevice.setLanIp("127.0.0.1");
                        Log.d(TAG, "run: success doLogin:" + selectDevice.getName());
                        doLogin(selectDevice);
                    }
                }
            });
        }

        @Override
        public void reConnecting() {

        }

        @Override
        public void disConnect(String s) {
        }

        @Override
        public void pgEvent(int i, String s) {
        }
    };

    /**
     * 提示用户设备不能进行网络连接。
     */
    private void showOfflineDialog() {
        // Unlike the other dialogs here, this notice can be closed with back or an outside touch
        // as well as its single button.
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_device_not_connect)
                .neutral(R.string.know)
                .setCancelable(true)
                .setTouchCancelable(true)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
