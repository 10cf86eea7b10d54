/*
 * Shows and toggles the device's Time Machine backup service, which the device knows by the id
 * "netatalk". It reuses the Samba info layout, and initViews overwrites the title, description and
 * state labels with Time Machine text and resolves the account name once. Each resume queries the
 * service state to set the switch. A pressed switch sends an on/off command for admins and is
 * reverted for other users, and every command ends with another state query. Unlike the Samba
 * screen, it fetches no device info, and the description has no highlighted or clickable parts.
 */
package com.valmevan.lestorage.ui.tool;

import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.CustomItemView;
import com.valmevan.lestorage.widget.SwitchButton;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TimeMachineActivity extends BaseActivity {
    private static final String TAG = "TimeMachineActivity";
    /**
     * Id sent in both manage commands and state queries.
     */
    private String appId = "netatalk";
    private CustomItemView userNameLayout;
    private String userName;

    private SwitchButton mStatSwitch;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared layout; the text views it holds are relabelled at the end of initViews.
        setContentView(R.layout.activity_samba_info);

        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();

        getAppStatus();
    }

    private void initViews() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(R.string.tool_time_machine);

        userNameLayout = $(R.id.layout_account);
        TextView appSettingTipsTv = $(R.id.tv_app_info);

        mStatSwitch = $(R.id.btn_state);
        mStatSwitch.setOnCheckedChangeListener(checkedChangeListener);


        // 账号为空时使用用户名
        userName = LoginManage.getInstance().getUserInfo().getAccount();
        if (EmptyUtils.isEmpty(userName)) {
            userName = LoginManage.getInstance().getUserInfo().getUsername();
        }

        // The account name is fixed once at creation, unlike the Samba screen, which rebuilds it
        // after each device-info reply.
        userNameLayout.setInfo(userName);

        appSettingTipsTv.setText(R.string.time_machine_desc);
        TextView tempStateTv = $(R.id.text_app_state);
        tempStateTv.setText(R.string.time_machine_state);
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Programmatic setChecked calls from getAppStatus and from the revert below are not
            // presses, so they return here instead of sending a command.
            if (!compoundButton.isPressed()) {
                return;
            }

            boolean isAdmin = LoginManage.getInstance().getUserInfo().isAdmin();

            if (compoundButton.getId() == R.id.btn_state) {
                if (isAdmin) manage(b);
                else {
                    // 用户权限不足
                    ToastHelper.showToast(R.string.perm_need_admin);
                    // Restores the previous position for non-admins; the guard above ignores this
                    // call because it is not a press.
                    mStatSwitch.setChecked(!b);
                }
            }
        }
    };

    private void manage(boolean on) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", appId);
        params.put("cmd", on ? "on" : "off");

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(
                api.manageApp(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> {
                            // Runs whether the command succeeded, returned an error code or
                            // failed, so the switch is always re-synced with the device's actual
                            // state.
                            getAppStatus();
                        })
                        .subscribe(baseResponse -> {
                            if (baseResponse.getCode() != 0) {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                            }
                        }, throwable -> {
                            Log.d(TAG, "manage: " + throwable.getMessage());
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                        })
        );
    }

    private void getAppStatus() {
        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(
                api.getAppStat(appId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(respData -> {
                            if (respData.getCode() == 0) {
                                // Any case of "on" checks the switch; any other state value
                                // unchecks it.
                                if (Objects.requireNonNull(respData.getData().get("state")).equalsIgnoreCase("on")) {
                                    mStatSwitch.setChecked(true);
                                } else {
                                    mStatSwitch.setChecked(false);
                                }
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(respData.getCode(), respData.getMsg()));
                            }
                        }, throwable -> {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                        })
        );
    }
}
