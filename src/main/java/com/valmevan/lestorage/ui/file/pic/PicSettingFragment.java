/*
 * Shows and controls the device's smart picture feature through a single switch. Each time the
 * fragment resumes, it asks the device for the current state with cmd "state" and sets the switch
 * from the reply; a user tap sends "on" or "off" instead. Every request shows the host's loading
 * indicator until it ends, and the "state" value in a successful reply sets the switch position.
 */
package com.valmevan.lestorage.ui.file.pic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.widget.SwitchButton;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class PicSettingFragment extends BaseFragment {
    private SwitchButton mStatusSwitch;

    public static PicSettingFragment newInstance() {
        return new PicSettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity is set here, before onResume, because manageSmart uses it for the loading
        // indicator.
        mActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state is read again on every resume, not just once, so the switch reflects the
        // device each time the page is shown.
        manageSmart("state");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pic_setting, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mStatusSwitch = $(view, R.id.switch_status);
        mStatusSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only presses by the user send a command. The setChecked calls made from a response
            // also fire this listener, but they stop here, so they do not start another request.
            if (!buttonView.isPressed()) return;
            manageSmart(isChecked ? "on" : "off");
        });
    }

    private void manageSmart(String cmd) {
        mActivity.showLoading(R.string.loading);
        Map<String, Object> map = new HashMap<>();
        map.put("cmd", cmd);
        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // doFinally hides the loading indicator whether the request succeeds, fails or is
        // disposed.
        compositeDisposable.add(retrofit.smartManage(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    mActivity.dismissLoading();
                })
                .subscribe(response -> {
                    // A non-zero code answering "on" or "off" returns the switch to its previous position.
                    if (response.getCode() == 0) {
                        // A zero code is expected to carry a map with a string "state"; any value
                        // other than "on", including a missing one, turns the switch off.
                        Map<String, Object> map1 = (Map<String, Object>) response.getData();
                        String state = (String) map1.get("state");
                        if ("on".equals(state)) {
                            mStatusSwitch.setChecked(true);
                        } else {
                            mStatusSwitch.setChecked(false);
                        }
                    } else if (!"state".equals(cmd)) {
                        mStatusSwitch.setChecked(!"on".equals(cmd));
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, throwable -> {
                    // A failed request shows a toast for every command, including the background
                    // "state" query.
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }
}
