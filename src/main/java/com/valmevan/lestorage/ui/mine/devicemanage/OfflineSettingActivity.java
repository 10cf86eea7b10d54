/*
 * Shows and changes the device's offline-login (native mode) setting for the logged-in account.
 * Each time the screen resumes, it asks the device for the current status through
 * manageOfflineLogin("status"). It then sets the switch and the extra settings row from the reply,
 * so changes made in ModifyOfflineActivity show up on return. Turning the switch on opens
 * ModifyOfflineActivity, and turning it off sends "close" to the same endpoint. The switch
 * listener reacts only to presses by the user, so the many setChecked calls in the reply handlers
 * never loop back into requests.
 */
package com.valmevan.lestorage.ui.mine.devicemanage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.CustomItemView;
import com.valmevan.lestorage.widget.SwitchButton;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class OfflineSettingActivity extends BaseActivity {

    /**
     * Row with the offline password entry. It is visible only while the last reply reported native
     * mode as on.
     */
    private LinearLayout mOpenLayout;
    private SwitchButton mSwitchButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_offline_setting);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume rather than once in onCreate, so returning from
        // ModifyOfflineActivity reloads the status from the device.
        initData();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.mine_offline_setting);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        mOpenLayout = $(R.id.layout_open);

        $(R.id.layout_offline_login_pwd, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSettingActivity();
            }
        });

        mSwitchButton = $(R.id.switch_offline_login);
        mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked calls from code also fire this listener. Checking isPressed drops
                // them, so the reverts and status updates below never send requests or open
                // screens.
                if (!buttonView.isPressed()) {
                    return;
                }

                // A user logged in under native mode may not change the setting. The toast shows
                // and the switch is flipped back to where it was.
                if (LoginManage.getInstance().isLogin() && LoginManage.getInstance().getUserInfo().isNativeMode()) {
                    ToastHelper.showToast(R.string.offline_not_perm);
                    mSwitchButton.setChecked(!isChecked);
                } else {
                    if (isChecked) {
                        // Enabling calls no API here. The switch stays on until the next resume
                        // replaces it with the device's reported status.
                        gotoSettingActivity();
                    } else {
                        manageOfflineLogin("close");
                    }
                }
            }
        });
    }

    private void initData() {
        // The call is asynchronous, so the switch and the open row keep their current state until
        // the reply arrives.
        manageOfflineLogin("status");

        CustomItemView accountLayout = $(R.id.layout_account);
        accountLayout.setArrowVisible(View.GONE);
        accountLayout.setInfo(LoginManage.getInstance().getUserName());
    }

    private void gotoSettingActivity() {
        Intent intent = new Intent(OfflineSettingActivity.this, ModifyOfflineActivity.class);
        startActivity(intent);
    }

    /**
     * 查询或设置离线模式状态，并刷新界面
     *
     * @param action status / close
     */
    private void manageOfflineLogin(String action) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", action);
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.nativeMode(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A code of 0 trusts getNativeMode: 0 means off and any other value means on.
                    // Any non-zero code is treated as off. For example, a "close" that succeeds
                    // and returns nativeMode 0 leaves the switch off and hides the row.
                    if (response.getCode() == 0) {
                        if (response.getData().getNativeMode() == 0) {
                            mSwitchButton.setChecked(false);
                            mOpenLayout.setVisibility(View.GONE);
                        } else {
                            mSwitchButton.setChecked(true);
                            mOpenLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mSwitchButton.setChecked(false);
                        mOpenLayout.setVisibility(View.GONE);
                    }
                }, throwable -> {
                    String errorString = HttpErrorNo.getErrorMsg(throwable);
                    ToastHelper.showToast(errorString);
                    // On a request failure only a "close" is undone, because the user had just
                    // moved the switch to off. A failed "status" leaves the view as it was.
                    if ("close".equals(action)) {
                        mSwitchButton.setChecked(true);
                    }
                }));
    }
}
