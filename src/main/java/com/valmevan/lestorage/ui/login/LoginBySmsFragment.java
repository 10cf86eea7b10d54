/*
 * Lets a user sign in with a phone number and an SMS code. The get-code link asks the server to
 * send a code and keeps the returned sid. The login button refuses to run until that sid exists,
 * then posts the phone, the code and the sid. The isCountingDown flag is set before the send
 * request and cleared on any failure or when the 60-second countdown ends, so only one code
 * request is live at a time. A successful login builds a UserInfo, gives it to LoginManage,
 * notifies the application service and opens the device list.
 */
package com.valmevan.lestorage.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.LoginRespData;
import com.valmevan.lestorage.model.server.bean.SmsRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.repository.database.dao.UserInfoDao;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.device.DeviceScanActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.UUIDUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class LoginBySmsFragment extends BaseFragment {
    private final String TAG = LoginBySmsFragment.class.getSimpleName();

    private LoginActivity mActivity;
    private EditText etPhone;
    private EditText etCode;
    /**
     * Session id from the last successful sendSms response. It is null until a code has been sent,
     * and a later failed send leaves the earlier value in place.
     */
    private String sid;
    private TextView tvGetCode;
    private CheckBox cbRemember;
    /**
     * True from the tap that requests a code until that request fails or the countdown finishes,
     * so repeated taps send no extra SMS requests.
     */
    private boolean isCountingDown = false;
    private CountDownTimer countDownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_by_sms, container, false);
        // Assumes the host is LoginActivity, since checkPrivacyPolicy and finish are called on it
        // later.
        mActivity = (LoginActivity) getActivity();
        initView(view);
        // doLogin stores the phone from the login response as the account, so after an earlier SMS
        // login this prefills that phone number.
        UserInfo lastUser = UserInfoDao.lastUser();
        if (lastUser != null){
            etPhone.setText(lastUser.getAccount());
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its callbacks no longer update tvGetCode or call getString after
        // the fragment is destroyed.
        if (countDownTimer != null){
            countDownTimer.cancel();
        }
    }

    private void initView(View view) {
        etPhone = $(view, R.id.editText_phone_number);
        etCode = $(view, R.id.editText_verification_code);

        tvGetCode = $(view, R.id.tv_get_code);
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action on this screen first passes the host's privacy-policy check and
                // does nothing when it returns false.
                if (!mActivity.checkPrivacyPolicy()){
                    return;
                }
                String phone = etPhone.getText().toString();
                if (EmptyUtils.isEmpty(phone)){
                    ToastHelper.showToast(R.string.hint_phone_number);
                }else{
                    if (!Utils.isValidPhoneNumber(phone)){
                        ToastHelper.showToast(R.string.login_phone_number_invalid);
                    }else{
                        // The flag is raised before the request rather than after it, so a second
                        // tap while the request is still pending is ignored; sendSms lowers it
                        // again on any failure.
                        if (!isCountingDown){
                            isCountingDown = true;
                            sendSms(phone);
                        }
                    }
                }
            }
        });

        cbRemember = $(view, R.id.checkBox_remember);
        Button btnLogin = $(view, R.id.button_login, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mActivity.checkPrivacyPolicy()){
                    return;
                }
                String username = etPhone.getText().toString();
                if (EmptyUtils.isEmpty(username)){
                    ToastHelper.showToast(R.string.hint_phone_number);
                }else{
                    if (!Utils.isValidPhoneNumber(username)){
                        ToastHelper.showToast(R.string.login_phone_number_invalid);
                    }else{
                        String password = etCode.getText().toString();
                        if (EmptyUtils.isEmpty(password)){
                            ToastHelper.showToast(R.string.hint_verification_code);
                        }else{
                            // A code typed without a successful send has no sid to go with it, so
                            // login is blocked with the code-invalid message.
                            if (EmptyUtils.isEmpty(sid)){
                                ToastHelper.showToast(R.string.login_phone_code_invalid);
                            }else{
                                doLogin(username, password);
                            }
                        }
                    }
                }
            }
        });

        TextView tvForget = $(view, R.id.tv_forget, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mActivity.checkPrivacyPolicy()){
                    return;
                }
                Intent intent = new Intent(mActivity, RegisterActivity.class);
                intent.putExtra("isRegister", false);
                startActivity(intent);
            }
        });

        TextView tvOffline = $(view, R.id.tv_offline, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mActivity.checkPrivacyPolicy()){
                    return;
                }
                Intent intent = new Intent(mActivity, DeviceScanActivity.class);
                intent.putExtra("isBind", false);
                startActivity(intent);
            }
        });
    }


    /**
     * Counts down 60 s in 1000 ms ticks and shows the whole seconds left. For example,
     * millisUntilFinished 42500 shows "42 s" because the division truncates. onFinish re-enables
     * the link, restores its label and clears isCountingDown so a new code can be requested.
     */
    private void startCountdown() {
        tvGetCode.setEnabled(false);

        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvGetCode.setText(millisUntilFinished / 1000 + " s");
            }

            @Override
            public void onFinish() {
                tvGetCode.setEnabled(true);
                tvGetCode.setText(getString(R.string.login_get_code));
                isCountingDown = false;
            }
        }.start();

        // When reached through sendSms, the flag is already true from the click handler.
        isCountingDown = true;
    }

    /**
     * Sends the phone number with a fixed +86 nation and action 0. The network call runs on an IO
     * thread and the handlers run on the main thread, so they can touch views. The subscription is
     * kept in compositeDisposable from BaseFragment.
     */
    private void sendSms(String phone) {
        Map<String, Object> options = new HashMap<>();
        options.put("phone", phone);
        options.put("nation", "+86");
        options.put("action", 0);
        ServiceApi api = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(api.sendSms(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Only code 0 with non-null data stores the sid and starts the countdown. A
                    // null body, a non-zero code or a thrown error each clear isCountingDown so
                    // the user can try again, and each shows a toast. Non-zero codes are turned
                    // into text by HttpErrorNo together with the server message.
                    if (response.getCode() == 0) {
                        SmsRespData data = response.getData();
                        if (data == null){
                            isCountingDown = false;
                            ToastHelper.showToast(getString(R.string.send_sms_failed));
                            return;
                        }
                        sid = data.getSid();
                        startCountdown();
                        ToastHelper.showToast(getString(R.string.send_sms_success));
                    } else {
                        isCountingDown = false;
                        String msg = HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg());
                        ToastHelper.showToast(msg);
                    }
                }, throwable -> {
                    isCountingDown = false;
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                })
        );

    }
    /**
     * Posts the device uuid, the phone with +86, the sid and the typed code. The sid is added only
     * when it is present; the button handler already refuses to call this method without one.
     */
    private void doLogin(String username, String password) {

        Map<String, Object> options = new HashMap<>();
        options.put("uuid", UUIDUtils.getUuid());
        options.put("phone", username);
        options.put("nation", "+86");
        if (!EmptyUtils.isEmpty(sid)){
            options.put("sid", sid);
        }
        options.put("code", password);
        ServiceApi api = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(api.login(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((response, throwable) -> {
                    if (throwable != null) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    } else if (response != null) {
                        if (response.getCode() == 0) {
                            LoginRespData data = response.getData();
                            // A success code with null data shows no toast and does not navigate.
                            if (data != null) {
                                UserInfo userInfo = new UserInfo();
                                userInfo.setUid(data.getUser().getUid());
                                userInfo.setUsername(data.getUser().getUsername());
                                userInfo.setAccount(data.getUser().getPhone());
                                userInfo.setNickname(data.getUser().getNickname());
                                userInfo.setAvatar(data.getUser().getAvatar());
                                userInfo.setAccessToken(data.getAccessToken());
                                userInfo.setAtExpiresIn(data.getAtExpiredAt());
                                userInfo.setRefreshToken(data.getRefreshToken());
                                userInfo.setRtExpiresIn(data.getRtExpiredAt());
                                // Stores nativeMode 0, against the 1 set by the LAN login in
                                // OfflineLoginActivity. autoLogin follows the remember checkbox.
                                userInfo.setNativeMode(0);
                                userInfo.setAutoLogin(cbRemember.isChecked());
                                userInfo.setLogout(false);
                                userInfo.setLoginAt(System.currentTimeMillis());
                                // The user is stored before the service is notified and the screen
                                // changes, so LoginManage already holds the new user at that
                                // point.
                                LoginManage.getInstance().setUserInfo(userInfo);

                                MyApplication.getService().notifyUserLogin();
                                gotoDeviceListActivity();
                            }
                        } else {
                            String msg = HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg());
                            ToastHelper.showToast(msg);
                        }
                    }
                })
        );
    }

    /**
     * Finishing the host activity after starting the device list removes the login screen from the
     * back stack.
     */
    private void gotoDeviceListActivity(){
        Intent intent = new Intent(mActivity, DeviceListActivity.class);
        startActivity(intent);
        mActivity.finish();
    }
}
