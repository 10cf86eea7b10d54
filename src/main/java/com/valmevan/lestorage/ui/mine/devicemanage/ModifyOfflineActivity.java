/*
 * Collects an offline-login password twice and turns offline login on at the device. The confirm
 * button checks that both fields are filled and equal before it calls openOfflineLogin. That
 * method posts action "open" with the password through the device Retrofit API on an IO thread and
 * reads the reply on the main thread. A zero code shows a success toast and closes the screen;
 * otherwise the server's message or the network error is shown and the user can try again.
 */
package com.valmevan.lestorage.ui.mine.devicemanage;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 开启离线登录并设置离线登录密码
 */
public class ModifyOfflineActivity extends BaseActivity {

    /**
     * Password and confirmation fields, both read as raw untrimmed text, so leading or trailing
     * spaces count and must match exactly.
     */
    private EditText etMm, etMmAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_offline);
        initView();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.offline_modify_pwd);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        etMm = $(R.id.editText_mm);
        etMmAgain = $(R.id.editText_mm_again);
        $(R.id.btn_confirm, v -> {
            String mm = etMm.getText().toString();
            // Emptiness is tested before equality, so two empty fields give the enter-password
            // toast instead of passing the match check.
            if (EmptyUtils.isEmpty(mm) || EmptyUtils.isEmpty(etMmAgain.getText().toString())) {
                ToastHelper.showToast(R.string.offline_input_pwd);
            } else if (!mm.equals(etMmAgain.getText().toString())) {
                ToastHelper.showToast(R.string.setting_mm_not_same);
            } else {
                openOfflineLogin(mm);
            }
        });
    }

    /**
     * Turns offline login on with the given password; OfflineSettingActivity shows the new state
     * when it resumes.
     */
    private void openOfflineLogin(String password) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "open");
        map.put("password", password);
        // This request goes to the device's own API through getDeviceRetrofit, whereas the rename
        // screen uses the cloud service.
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.nativeMode(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        ToastHelper.showToast(R.string.tip_setting_success);
                        finish();
                    } else {
                        // The response's own msg is passed as the fallback text, whereas the
                        // rename screen passes a fixed string.
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable))));
    }
}
