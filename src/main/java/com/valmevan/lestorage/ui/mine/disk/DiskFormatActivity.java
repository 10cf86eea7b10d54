/*
 * Formats the device disk after the user retypes a confirmation text, then polls the device until
 * formatting ends and returns to the device screen. The confirm dialog calls changeUser on the app
 * service and then doFormat, which sends the format request with mode "LVM". A zero reply code
 * starts getStats, which re-posts checkStatusRunnable on the main-thread handler once a second
 * while the state is 0 or 1. State 2, state -1, empty data, a non-zero code or an error all lead
 * to doFinish, which stops polling, waits two seconds, toasts the result, tells the service the
 * device logged out and opens the device screen. isFromMainViews, read from the launching intent,
 * decides whether leaving by back also opens the device screen.
 */
package com.valmevan.lestorage.ui.mine.disk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.DialogInputType;
import com.alvoza.midialog.LenovoDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class DiskFormatActivity extends BaseActivity {

    /**
     * Main-looper handler that carries the polling. doFinish removes checkStatusRunnable from it
     * to stop further polls.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isFromMainViews;

    /**
     * Kept as one instance so that handler.removeCallbacks can find and drop a poll that is still
     * pending.
     */
    private Runnable checkStatusRunnable = new Runnable() {
        @Override
        public void run() {
            getStats();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_format);
        ImmersionBar.with(this).statusBarColor(R.color.bg_f9f9f9).init();

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false when the extra is absent, so back then behaves as usual.
            isFromMainViews = intent.getBooleanExtra("isFromMainViews", false);
        }

        initView();
    }

    @Override
    public void onBackPressed() {
        // When launched from the main views, both the system back key and the title bar back open
        // the device screen. Otherwise system back uses the default handling and title back just
        // finishes.
        if (isFromMainViews) {
            gotoDeviceActivity();
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.disk_format);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFromMainViews) {
                    gotoDeviceActivity();
                }
                finish();
            }
        });

        $(R.id.button_format, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFormatDialog();
            }
        });
    }

    private void showFormatDialog() {
        String hint = getResources().getString(R.string.disk_format_hint);
        new LenovoDialog.Builder(this)
                .title(R.string.disk_format_sure)
                .prompt(R.string.disk_format_desc)
                .promptGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .inputType(DialogInputType.NORMAL)
                .inputGravity(DialogGravity.LEFT)
                .input(hint, "", false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(LenovoDialog dialog, CharSequence input) {
                        // Only an exact, case-sensitive match with the hint text goes ahead. On a
                        // mismatch the dialog is not dismissed, so the user can retype.
                        if (input.toString().equals(hint)) {
                            dialog.dismiss();

                            FusionService service = MyApplication.getService();
                            if (service != null) {
                                // Runs before the format request is sent, and is skipped when the
                                // application has no service.
                                service.changeUser();
                            }

                            doFormat();
                        } else {
                            //不一致
                            ToastHelper.showToast(R.string.unbind_input_error);
                        }
                    }
                })
                .show();
    }

    /**
     * 格式化磁盘
     */
    private void doFormat() {
        // The loading indicator stays up across the request and all polls. It is dismissed only on
        // a failure here or when getStats reaches an end state.
        showLoading(R.string.disk_format_loading, false);

        Map<String, Object> map = new HashMap<>();
        map.put("mode", "LVM");
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Disposable disposable = deviceAPI.formatDisk(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        // A zero code only means the request was accepted. The outcome comes from
                        // polling the status.
                        getStats();
                    } else {
                        dismissLoading();
                        ToastHelper.showToast(getString(R.string.disk_format_fail) + "(" + response.getCode() + ")");
                    }
                }, throwable -> {
                    dismissLoading();
                    String errorString = HttpErrorNo.getErrorMsg(throwable);
                    ToastHelper.showToast(errorString);
                });

        compositeDisposable.add(disposable);
    }

    /**
     * 获取格式化状态
     */
    private void getStats() {
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Disposable disposable = deviceAPI.formatDiskStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        if (response.getData() != null) {
                            int state = response.getData().getState();
                            // States 0 and 1 both schedule another check in 1000 ms, so polling
                            // lasts as long as the device reports either of them. A state outside
                            // 0, 1, 2 and -1 schedules nothing and calls nothing further.
                            if (state == 0) {
                                //未操作
                                handler.postDelayed(checkStatusRunnable, 1000);
                            } else if (state == 1) {
                                //操作中
                                handler.postDelayed(checkStatusRunnable, 1000);
                            } else if (state == 2) {
                                //操作完成
                                dismissLoading();
                                doFinish(true);
                            } else if (state == -1) {
                                //操作失败
                                dismissLoading();
                                doFinish(false);
                            }
                        } else {
                            // Missing data, a non-zero code and a request error are all reported
                            // as a failed format.
                            dismissLoading();
                            doFinish(false);
                        }
                    } else {
                        dismissLoading();
                        doFinish(false);
                    }
                }, throwable -> {
                    dismissLoading();
                    doFinish(false);
                });
        compositeDisposable.add(disposable);
    }

    private void doFinish(final boolean isSuccess) {
        // Drops a poll that is already queued, so no status request follows the result.
        handler.removeCallbacks(checkStatusRunnable);

        showLoading(R.string.loading);

        // This runnable is posted on a new handler, not on handler, so removeCallbacks above does
        // not reach it. The isDestroyed check keeps it from toasting and navigating after the
        // activity is gone. Success and failure both end with the device logout notice and the
        // device screen.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    if (isSuccess) {
                        ToastHelper.showToast(R.string.disk_format_success);
                    } else {
                        ToastHelper.showToast(R.string.disk_format_fail);
                    }

                    FusionService service = MyApplication.getService();
                    if (service != null) {
                        service.notifyDeviceLogout();
                    }
                    gotoDeviceActivity();
                    finish();
                }
            }
        }, 2000);
    }
}
