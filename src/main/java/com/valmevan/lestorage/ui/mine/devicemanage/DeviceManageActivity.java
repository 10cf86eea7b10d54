/*
 * Serves as the device management hub: it shows the device name and storage usage and routes row
 * taps to the screens for renaming, info, status, switching devices, upgrading, rebooting and disk
 * formatting, or to the unbind flow. Storage usage is fetched again on every resume through
 * getSpaceInfo. Several actions are refused with a toast in native mode or for non-admin users,
 * based on LoginManage's user info. Unbinding runs showUnbindDialog, which requires the user to
 * type a confirmation string. It then calls unbind, which uses the admin or non-admin API and,
 * after a delay, clears local data and returns to device selection.
 */
package com.valmevan.lestorage.ui.mine.devicemanage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.DialogInputType;
import com.alvoza.midialog.LenovoDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.DiskInfoRespData;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.mine.disk.DiskFormatActivity;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.dialog.UnbindDeviceDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备管理
 *
 */
public class DeviceManageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceManageActivity";
    private ProgressBar progressBar;
    private TextView spaceTv;
    private TextView deviceNameTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manage);
        ImmersionBar.with(this).statusBarColor(R.color.bg_f9f9f9).init();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so coming back from another screen rereads the name from
        // LoginManage and fetches usage again.
        getSpaceInfo();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.mine_device_manage);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTransImg(R.drawable.icon_title_more);
        // The icon and its click handler are set, but the image is hidden here, so
        // showUnbindDeviceDialog runs only once the image is made visible.
        mTitleLayout.setTransImgVisibility(View.GONE);
        mTitleLayout.setTransImgClickListener(view -> showUnbindDeviceDialog());

        spaceTv = $(R.id.tv_space);
        progressBar = $(R.id.space_progress);

        deviceNameTv = $(R.id.tv_device_name);

        $(R.id.layout_device_name, this);
        // Rows passed View.GONE start hidden; their onClick branches below stay wired and run only
        // when the row is shown.
        $(R.id.layout_device_info, this, View.GONE);
        $(R.id.layout_device_status, this, View.GONE);
        $(R.id.layout_device_change, this);
        $(R.id.layout_device_health, this, View.GONE);
        $(R.id.layout_device_sql, this, View.GONE);
        $(R.id.layout_device_upgrade, this);
        $(R.id.layout_device_reboot, this, View.GONE);
        $(R.id.layout_disk_format, this, View.GONE);
        $(R.id.layout_unbind, this, View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Returns without acting when ClickUtils.isNormalClick reports false, so a rejected tap
        // opens no screen and no dialog.
        if (!ClickUtils.isNormalClick()) return;

        switch (view.getId()) {
            case R.id.layout_device_name://设备名称
                // Native mode is checked before admin rights, so a native-mode user sees only the
                // no-permission toast and never the admin one.
                if (LoginManage.getInstance().getUserInfo().isNativeMode()) {
                    ToastHelper.showToast(R.string.offline_not_perm); //native模式无此权限
                    return;
                }
                // isAdminUser shows its own toast when it fails, so the false branch needs no
                // message here.
                if (isAdminUser()) {
                    startActivity(new Intent(this, ModifyDeviceNameActivity.class));
                }
                break;
            case R.id.layout_device_info://设备信息
                startActivity(new Intent(this, DeviceInfoActivity.class));
                break;
            case R.id.layout_device_status://设备状态
                startActivity(new Intent(this, DeviceStateActivity.class));
                break;
            case R.id.layout_device_change://变动设备
                if (LoginManage.getInstance().getUserInfo().isNativeMode()) {
                    ToastHelper.showToast(R.string.offline_not_perm); //native模式无此权限
                    return;
                }
                gotoDeviceActivity();
                break;
            case R.id.layout_device_upgrade://设备升级
                startActivity(new Intent(this, DeviceUpgradeActivity.class));
                break;
            case R.id.layout_device_reboot://关机重启
                if (isAdminUser()) {
                    startActivity(new Intent(this, DeviceRebootActivity.class));
                }
                break;
            case R.id.layout_disk_format://磁盘格式化
                if (isAdminUser()) {
                    startActivity(new Intent(this, DiskFormatActivity.class));
                }
                break;
            case R.id.layout_unbind://解绑设备
                showUnbindDialog();
                break;
        }
    }

    /**
     * 判断是否为管理员用户，非管理员无特权
     */
    private boolean isAdminUser() {
        // Returns true for admins; otherwise it shows the need-admin toast as a side effect and
        // returns false, so callers can use it directly as a guard.
        if (!LoginManage.getInstance().getUserInfo().isAdmin()) {
            ToastHelper.showToast(R.string.perm_need_admin);
            return false;
        }
        return true;
    }

    /**
     * 获取空间信息
     */
    private void getSpaceInfo() {
        // Without stored device info nothing is shown or requested, and the name and space views
        // keep their current text.
        if (LoginManage.getInstance().getDeviceInfo() == null)
            return;

        // The name comes from locally stored device info and is set before the network call, so it
        // appears even if the disk request fails.
        deviceNameTv.setText(LoginManage.getInstance().getDeviceInfo().getName());

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // Unlike the other requests, a failure here is only logged, not toasted, and a non-zero
        // code leaves the views unchanged.
        compositeDisposable.add(deviceAPI.getDiskInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if (baseResponse.getCode() == 0) {
                        DiskInfoRespData.Space space = baseResponse.getData().getSpace();
                        if (space != null) {
                            long total = space.getTotal();
                            long used = space.getUsed();

                            // A zero total skips the update to avoid dividing by zero. Otherwise
                            // the percentage is computed in long before the int cast; for example,
                            // used 250 and total 1000 give 250*100/1000 = 25.
                            if (total != 0) {
                                spaceTv.setText(Utils.formatSize(used) + "/" + Utils.formatSize(total));
                                progressBar.setProgress((int) (used * 100 / total));
                            }
                        }
                    }
                }, throwable -> Log.e(TAG, "getSpaceInfo: " + throwable.getMessage())));
    }

    private void showUnbindDeviceDialog() {
        UnbindDeviceDialog dialog = new UnbindDeviceDialog(this);
        dialog.show();
        // The listener is attached after show(); picking the dialog's item leads into the same
        // confirmation flow as the unbind row.
        dialog.setOnItemClickListener(new UnbindDeviceDialog.OnItemClickListener() {
            @Override
            public void onClick() {
                showUnbindDialog();
            }
        });
    }

    /**
     * 解绑设备
     */
    private void showUnbindDialog() {
        int tip, hint;
        // Admins and other users see different prompt and hint texts; the hint is also the exact
        // text the user must type to confirm.
        if (LoginManage.getInstance().getUserInfo().isAdmin()) {
            tip = R.string.unbind_tip_admin;
            hint = R.string.unbind_hint_admin;
        } else {
            tip = R.string.unbind_tip_not_admin;
            hint = R.string.unbind_hint_not_admin;
        }

        new LenovoDialog.Builder(this)
                .title(R.string.unbind_device_sure)
                .prompt(tip).promptGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .inputType(DialogInputType.NORMAL)
                .input(this.getResources().getString(hint), "", false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(LenovoDialog dialog, CharSequence input) {
                        // The typed text must equal the hint string exactly, case and spacing
                        // included; dismiss is called only on a match, and any other text shows an
                        // error toast.
                        if (input.toString().equals(DeviceManageActivity.this.getResources().getString(hint))) {
                            dialog.dismiss();
                            // changeUser and stopOnEventMsgListener run on the service, when it
                            // exists, before unbind sends its request, so they happen whether or
                            // not the unbind later succeeds.
                            FusionService service = MyApplication.getService();
                            if (service != null) {
                                service.changeUser();
                                service.stopOnEventMsgListener();
                            }
                            unbind();
                        } else {
                            ToastHelper.showToast(R.string.unbind_input_error);
                        }
                    }
                }).show();
    }

    /**
     * 调用解绑 API
     */
    private void unbind() {
        showLoading(R.string.unbind_loading);

        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Single<BaseResponse<Object>> single;
        Map<String, Object> params = new HashMap<>();

        // An admin unbinds the device with unbind(); any other user is removed through deleteUser
        // with their own uid, so params stays empty on the admin path.
        if (LoginManage.getInstance().getUserInfo().isAdmin()) {
            single = deviceAPI.unbind();
        } else {
            params.put("uid", LoginManage.getInstance().getUserInfo().getUid());
            single = deviceAPI.deleteUser(params);
        }

        compositeDisposable.add(single
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    // On success the loading indicator stays up for 5 seconds before local data is
                    // cleared and the device selection screen opens.
                    if (baseResponse.getCode() == 0) {
                        //解绑成功，5秒后清除本地数据
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed Runnable goes to a plain main-thread Handler outside
                                // compositeDisposable, so it still fires after the activity
                                // closes; this check keeps it from touching a destroyed activity.
                                if (!isDestroyed()) {
                                    dismissLoading();

                                    clearUserDeviceInfo();//清除本地数据
                                    ToastHelper.showToast(R.string.unbind_device_success);
                                    gotoDeviceActivity();//跳转至设备选择页面
                                    // finish removes this screen so going back does not return to
                                    // management of the unbound device.
                                    finish();
                                }
                            }
                        }, 5 * 1000);
                    } else {
                        // Both failure paths dismiss the loading indicator at once; a non-zero
                        // code shows the code and message mapped by HttpErrorNo, and a thrown
                        // error shows its own mapped message.
                        dismissLoading();
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                    }
                }, throwable -> {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }

}
