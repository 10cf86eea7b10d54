/*
 * Lets the user rename the current device. The edit field starts with the name cached in
 * LoginManage. The title bar's "complete" action trims the text and passes it to modifyName, which
 * rejects an empty name, sends the device serial and the new name to the cloud service on an IO
 * thread, and handles the reply on the main thread. On a zero response code the cached device info
 * takes the new name and the screen closes. Any other code, or a network error, shows a toast and
 * leaves the screen open.
 */
package com.valmevan.lestorage.ui.mine.devicemanage;

import android.os.Bundle;
import android.view.View;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.widget.ClearEditText;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改设备名称
 */
public class ModifyDeviceNameActivity extends BaseActivity {

    private ClearEditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_devicename);
        initView();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.device_manage_name);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTvRight(R.string.complete);
        mTitleLayout.setTvRightVisibility(View.VISIBLE);
        // The listener reads editText only when tapped, and by then initView has assigned the
        // field, so declaring the title bar first is harmless.
        mTitleLayout.setTvRightClickListener(v -> modifyName(String.valueOf(editText.getText()).trim()));

        editText = $(R.id.edit_nickname);
        // Without cached device info the field stays empty, so the user has to type a name before
        // completing.
        if (LoginManage.getInstance().getDeviceInfo() != null) {
            editText.setText(LoginManage.getInstance().getDeviceInfo().getName());
        }
    }

    /**
     * Renames the current device in the cloud; on success the cached device takes the new name.
     */
    private void modifyName(final String name) {
        // The name arrives already trimmed, so whitespace-only input also lands here and no
        // request is sent.
        if (name.isEmpty()) {
            ToastHelper.showToast(R.string.device_name_input);
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("sn", LoginManage.getInstance().getSn());
        map.put("name", name);

        ServiceApi api = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(api.modifyDeviceInfo(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Only code 0 counts as success; any other code goes through HttpErrorNo, with
                    // the fixed rename-failed text as the fallback message.
                    if (response.getCode() == 0) {
                        ToastHelper.showToast(R.string.device_name_modify_success);
                        // The cache can be absent even though the rename succeeded remotely; in
                        // that case only the local update is skipped.
                        if (LoginManage.getInstance().getDeviceInfo() != null) {
                            LoginManage.getInstance().getDeviceInfo().setName(name);
                        }
                        finish();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(),
                                getString(R.string.device_name_modify_failed)));
                    }
                }, throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable))));
    }
}
