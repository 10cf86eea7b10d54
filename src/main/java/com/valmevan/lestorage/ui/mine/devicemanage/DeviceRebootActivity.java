/*
 * Offers shutdown and restart of the connected device, each behind a confirmation dialog. Tapping
 * a row opens its dialog, and confirming dismisses it and calls haltDevice or rebootDevice. Those
 * show a loading indicator, send the request on the io scheduler and handle the result on the main
 * thread. On code 0 the running service is told the device logged out. After a fixed wait (10
 * seconds for reboot, 5 for shutdown), the screen shows a success toast, opens device selection
 * and finishes. Any other code, or a thrown error, dismisses the loading indicator and shows a
 * toast.
 */
package com.valmevan.lestorage.ui.mine.devicemanage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * 关机重启
 *
 */
public class DeviceRebootActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_reboot);

        setNeedAddMsgListener(false);

        initView();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.device_manage_on_off);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        // Each row only opens a dialog; no request is sent until the user confirms in it.
        $(R.id.layout_device_off, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOffDeviceDialog();
            }
        });

        $(R.id.layout_device_reboot, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRebootDeviceDialog();
            }
        });
    }

    /**
     * 显示关机弹窗
     */
    private void showOffDeviceDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.device_manage_off_sure)
                .content(R.string.device_manage_off_desc)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        // The dialog is dismissed before haltDevice shows its loading indicator,
                        // so the confirmation is gone when loading appears.
                        dialog.dismiss();
                        haltDevice();
                    }
                })
                .negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Same structure as showOffDeviceDialog, with the reboot texts and rebootDevice as the confirm
     * action.
     */
    private void showRebootDeviceDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.device_manage_reboot_sure)
                .content(R.string.device_manage_reboot_desc)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        rebootDevice();
                    }
                })
                .negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 重启设备
     */
    private void rebootDevice() {
        // The loading indicator stays up through the whole 10-second wait on success and is
        // dismissed at once on failure.
        showLoading(R.string.device_manage_reboot_loading, false);
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.reboot()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if (baseResponse.getCode() == 0) {
                        // The service is notified as soon as code 0 arrives, before the wait;
                        // without a running service this step is skipped and only the navigation
                        // follows.
                        FusionService service = MyApplication.getService();
                        if (service != null) {
                            service.notifyDeviceLogout();
                        }

                        //10秒后跳至设备选择页面
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The Handler post is not tracked by compositeDisposable, so the
                                // Runnable can fire after the screen is gone; isDestroyed makes it
                                // do nothing then.
                                if (!isDestroyed()) {
                                    dismissLoading();
                                    ToastHelper.showToast(R.string.device_manage_reboot_success);
                                    gotoDeviceActivity();//跳转至设备选择页面
                                    finish();
                                }
                            }
                        }, 10 * 1000);
                    } else {
                        // A non-zero code is treated as failure: HttpErrorNo turns the code and
                        // message into text, and the user stays on this screen.
                        dismissLoading();
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                    }
                }, throwable -> {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }

    /**
     * Mirrors rebootDevice; it differs in the API called, the loading and success texts, and a
     * 5-second instead of 10-second wait.
     */
    private void haltDevice() {
        showLoading(R.string.device_manage_halt_loading, false);
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.halt()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if (baseResponse.getCode() == 0) {
                        FusionService service = MyApplication.getService();
                        if (service != null) {
                            service.notifyDeviceLogout();
                        }

                        //5秒后跳至设备选择页面
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Same guard as in rebootDevice: everything is skipped if the
                                // activity was destroyed during the 5-second wait.
                                if (!isDestroyed()) {
                                    dismissLoading();
                                    ToastHelper.showToast(R.string.device_manage_halt_success);
                                    gotoDeviceActivity();//跳转至设备选择页面
                                    finish();
                                }
                            }
                        }, 5 * 1000);
                    } else {
                        dismissLoading();
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                    }
                }, throwable -> {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }
}
