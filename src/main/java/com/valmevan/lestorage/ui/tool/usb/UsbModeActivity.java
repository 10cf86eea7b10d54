/*
 * Shows the device's USB mode state and lets an admin switch it on or off, reset it or browse its
 * files. onResume calls getUsbMode(0), and updateView switches between an init layout and an info
 * layout from the fetched state. The same fetch runs again before each user action, with an action
 * code, so a busy device brings up a busy dialog instead of going ahead. setUsbMode and reset send
 * their change and then refetch with action 0. mUsbMode holds the last state passed to updateView;
 * it is null until a fetch reaches updateView, and the switch listener and setUsbMode read it.
 */
package com.valmevan.lestorage.ui.tool.usb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.LenovoDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.OneOSFileType;
import com.valmevan.lestorage.model.device.bean.usbdisk.UsbMode;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.FileListActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.SwitchButton;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * usb模式
 */

public class UsbModeActivity extends BaseActivity {

    private static final String TAG = "UsbModeActivity";

    private SwitchButton switchBtn;
    private LinearLayout layoutInit;
    private LinearLayout layoutInfo;
    private TextView tvUsbSpace;
    private TextView tvType;
    /**
     * Last state passed to updateView; the switch listener writes the requested mode into it, and
     * setUsbMode sends its mode, type and size.
     */
    private UsbMode mUsbMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarColor(R.color.bg_f9f9f9).init();
        setContentView(R.layout.activity_usb_mode);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every resume, so changes saved in UsbModeSettingActivity show up once that
        // screen finishes and this one returns.
        getUsbMode(0);
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.tool_usb);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
    }

    /**
     * Confirming dismisses the dialog and calls reset(); cancelling only dismisses it.
     */
    private void showResetDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.usb_mode_reset)
                .content(R.string.usb_mode_reset_hint)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
                reset();
            }
        }).
                negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).checkBox(true).enableCheck(true)
                .setCheckBoxContent(R.string.usb_mode_reset_know)
                .show();
    }

    private void initView() {
        initTitleLayout();

        layoutInit = $(R.id.layout_init);
        layoutInfo = $(R.id.layout_usb_mode_info);
        switchBtn = $(R.id.switch_btn_usb_mode);

        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user presses go on, so setChecked calls made in code, such as the one in
                // updateView, do not send requests.
                if (!buttonView.isPressed()) {
                    return;
                }
                if (!LoginManage.getInstance().getUserInfo().isAdmin()) {
                    ToastHelper.showToast(R.string.error_user_no_perm);
                    // Non-admins see the switch put back to where it was, and nothing is sent.
                    switchBtn.setChecked(!isChecked);
                    return;
                }
                // The requested mode is stored before any request. Turning on sends it at once;
                // turning off first refetches with action 1, so a busy device shows the busy
                // dialog instead of being changed.
                mUsbMode.setMode(isChecked ? "1" : "0");
                if (isChecked) {
                    setUsbMode();
                } else {
                    getUsbMode(1);
                }
            }
        });

        tvUsbSpace = $(R.id.tv_usb_space);
        tvType = $(R.id.tv_type);

        $(R.id.layout_reset, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action 3 opens the reset dialog only after a fresh fetch shows the device is not
                // busy.
                getUsbMode(3);
            }
        });

        $(R.id.layout_set, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UsbModeActivity.this, UsbModeSettingActivity.class);
                startActivity(intent);
            }
        });

        $(R.id.layout_mode_info, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing can be browsed until a fetched state has at least one info entry.
                if (mUsbMode == null || EmptyUtils.isEmpty(mUsbMode.getInfo())) {
                    return;
                }
                getUsbMode(2);
            }
        });
    }

    /**
     * Drops a null state or a finishing activity, then on the UI thread hides loading, stores the
     * state and fills whichever layout it calls for.
     */
    private void updateView(final UsbMode usbMode) {
        if (usbMode == null) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                mUsbMode = usbMode;
                if (usbMode.isSet()) {
                    layoutInit.setVisibility(View.GONE);
                    layoutInfo.setVisibility(View.VISIBLE);

                    switchBtn.setChecked("1".equals(usbMode.getMode()));
                    tvType.setText(String.format(getString(R.string.usb_mode_type), usbMode.getType()));
                    // At first both placeholders get the configured size; when there are info
                    // entries, the first one is replaced by the formatted used space of the first
                    // entry.
                    tvUsbSpace.setText(String.format(getString(R.string.usb_mode_space), usbMode.getSize(), usbMode.getSize()));
                    if (usbMode.getInfo() != null && usbMode.getInfo().size() > 0) {
                        long used = usbMode.getInfo().get(0).getSpace().getUsed();
                        tvUsbSpace.setText(String.format(getString(R.string.usb_mode_space), Utils.formatSize(used), usbMode.getSize()));
                    }
                } else {
                    layoutInfo.setVisibility(View.GONE);
                    layoutInit.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Action codes: 0 only refreshes the view; 1 applies the mode stored by the switch; 2 opens
     * the file list; 3 shows the reset dialog. For any code other than 0, a busy device updates
     * the view and shows the busy dialog instead. A nonzero response code or a request error
     * becomes a toast.
     */
    private void getUsbMode(int action) {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        DeviceAPI deviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(
                deviceRetrofit.getUsbModeState()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            if (response.getCode() == 0) {
                                UsbMode usbMode = response.getData();
                                if (action == 0) {
                                    updateView(usbMode);
                                } else {
                                    // The busy check applies only to user actions; a plain refresh
                                    // with action 0 just shows the state.
                                    if (usbMode.isBusy()) {
                                        updateView(usbMode);
                                        showBusyDialog();
                                    } else {
                                        if (action == 1) {
                                            setUsbMode();
                                        } else if (action == 2) {
                                            // Reads path and name from the state just fetched, not
                                            // from mUsbMode, which holds the last refresh.
                                            if (EmptyUtils.isEmpty(usbMode.getInfo())) {
                                                // With no info entries there is nothing to open, so
                                                // the fresh state is shown instead.
                                                updateView(usbMode);
                                                return;
                                            }
                                            Intent fileList = new Intent(this, FileListActivity.class);
                                            fileList.putExtra("path", usbMode.getPath());
                                            // The file list gets the fetched path, the EXFAT file
                                            // type and the name of the first info entry.
                                            fileList.putExtra("mFileType", OneOSFileType.EXFAT);
                                            fileList.putExtra("name", usbMode.getInfo().get(0).getName());
                                            startActivity(fileList);
                                        } else if (action == 3) {
                                            showResetDialog();
                                        }
                                    }
                                }
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        }, e -> {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                        })
        );
    }

    /**
     * Sends the mode, type and size held in mUsbMode; on success it refetches with action 0, so
     * the switch and the texts match what the device reports.
     */
    private void setUsbMode() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("mode", mUsbMode.getMode());
        map.put("type", mUsbMode.getType());
        map.put("size", mUsbMode.getSize());
        DeviceAPI deviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(
                deviceRetrofit.confUsbMode(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            if (response.getCode() == 0) {
                                getUsbMode(0);
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        }, e -> {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                        })
        );
    }

    private void reset() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        // The loading view cannot be cancelled; doFinally hides it after success, error or
        // disposal.
        showLoading(R.string.loading, false);
        DeviceAPI deviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(
                deviceRetrofit.resetUsbMode()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(this::dismissLoading)
                        .subscribe(response -> {
                            if (response.getCode() == 0) {
                                ToastHelper.showToast(R.string.usb_mode_reset_success);
                                // The refetch after a reset redraws from the device's new state,
                                // which decides whether the init or the info layout is shown.
                                getUsbMode(0);
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        }, e -> {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                        })
        );
    }

    /**
     * An information-only dialog; its single neutral button just dismisses it.
     */
    private void showBusyDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.usb_mode_busy)
                .content(R.string.usb_mode_busy_desc)
                .contentGravity(DialogGravity.LEFT)
                .neutral(R.string.know).onNeutral(new LenovoDialog.SingleButtonCallback() {
            @Override
            public void onClick(LenovoDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }


}
