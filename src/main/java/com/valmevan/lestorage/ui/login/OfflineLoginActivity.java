/*
 * Signs a user in directly against a storage device on the local network, whose address and serial
 * number arrive as the lanIp and sn intent extras. The Next button is enabled only while both
 * fields hold non-blank text, and it starts three chained requests. doLogin posts the username and
 * password to the device at lanIp, loginDevice asks the device for a session, and getDeviceInfo
 * fetches the device record. Each step runs only after the previous one returns code 0 with
 * non-null data, and each adds to the user and device state held by LoginManage. The last step
 * notifies the app service, saves the LAN IP and opens MainActivity.
 */
package com.valmevan.lestorage.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.AccessRespData;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;
import com.valmevan.lestorage.model.server.bean.LoginRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.pssd.MainActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class OfflineLoginActivity extends BaseActivity {
    private EditText etPhone;
    private EditText etMm;
    private Button btnNext;

    private ImageView ivShowHideMm;

    /**
     * Read once in onCreate. lanIp becomes the host of the device base URL and is stored with the
     * device info; sn goes into the first device record.
     */
    private String lanIp;
    private String sn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_login);
        Intent intent = getIntent();
        if (intent != null){
            lanIp = intent.getStringExtra("lanIp");
            sn = intent.getStringExtra("sn");
        }
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView(){
        $(R.id.iv_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etMm = $(R.id.editText_mm);
        etPhone = $(R.id.editText_phone_number);
        // Both fields share one watcher, so an edit in either one re-evaluates whether Next is
        // enabled.
        etPhone.addTextChangedListener(textWatcher);
        etMm.addTextChangedListener(textWatcher);

        btnNext = $(R.id.button_next, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = etPhone.getText().toString();
                if (EmptyUtils.isEmpty(phoneNumber)){
                    ToastHelper.showToast(R.string.hint_phone_number);
                }else{
                    // The watcher checks only for blank text, so the phone format is validated
                    // here on click.
                    if (!Utils.isValidPhoneNumber(phoneNumber)){
                        ToastHelper.showToast(R.string.login_phone_number_invalid);
                    }else{
                        String mm = etMm.getText().toString();
                        if (EmptyUtils.isEmpty(mm)){
                            ToastHelper.showToast(R.string.hint_input_mm);
                        }else{
                            doLogin();
                        }
                    }
                }
            }
        });
        // Starts disabled because both fields are empty at first; updateButtonState enables it
        // once both hold text.
        btnNext.setEnabled(false);

        ivShowHideMm = $(R.id.iv_show_hide_mm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowHideMM();
            }
        });
    }

    // Implement the TextWatcher interface to listen for text changes
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Update the button's state based on the text in the EditText
            updateButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Trims before testing, so a field of only spaces keeps Next disabled. The click handler does
     * not trim, so it sees the raw text.
     */
    private void updateButtonState() {
        // Check if the EditText is empty or not
        boolean isPhoneNumberEmpty = etPhone.getText().toString().trim().isEmpty();
        boolean isMmEmpty = etMm.getText().toString().trim().isEmpty();

        // Enable or disable the button based on the EditText's content
        btnNext.setEnabled(!isPhoneNumberEmpty && !isMmEmpty);
    }

    /**
     * Visible mode is detected by masking the input type with the class and visible-password bits.
     * For example, a masked field has type 0x81; 0x81 & 0x90 gives 0x80, not 0x90, so it falls to
     * the else branch and becomes visible.
     */
    private void toggleShowHideMM(){
        int selectionStart = etMm.getSelectionStart(); // 获取当前光标位置
        if ((etMm.getInputType() & InputType.TYPE_CLASS_TEXT) ==  InputType.TYPE_CLASS_TEXT &&
                (etMm.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
            etMm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ivShowHideMm.setImageResource(R.drawable.icon_mm_hide);
        }else{
            etMm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ivShowHideMm.setImageResource(R.drawable.icon_mm_show);
        }
        etMm.setSelection(selectionStart); // 恢复光标位置
    }

    /**
     * The loading dialog covers only this first request. doFinally dismisses it when the request
     * succeeds or fails, and loginDevice and getDeviceInfo then run with no dialog shown.
     */
    private void doLogin(){
        showLoading(R.string.login_loading);
        Map<String, Object> options = new HashMap<>();
        options.put("username", etPhone.getText().toString());
        options.put("password", etMm.getText().toString());
        DeviceAPI deviceApi = RetrofitManager.getRetrofit(DeviceAPI.class, "http://" + lanIp);
        compositeDisposable.add(deviceApi.login(options)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(()->{
                    dismissLoading();
                })
                .subscribe(response -> {
                    // A non-zero code or an error shows a toast and ends the chain. A success with
                    // null data ends it silently.
                    if (response.getCode() == 0) {
                        LoginRespData data = response.getData();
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
                            // Stores nativeMode 1, and autoLogin is always true here, unlike the
                            // SMS login where the remember checkbox decides.
                            userInfo.setNativeMode(1);
                            userInfo.setAutoLogin(true);
                            userInfo.setLogout(false);
                            userInfo.setLoginAt(System.currentTimeMillis());
                            // The user must be stored now, because loginDevice reads the same
                            // UserInfo back from LoginManage to add the session fields.
                            LoginManage.getInstance().setUserInfo(userInfo);
                            loginDevice();
                        }
                    } else {
                        String msg = HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg());
                        ToastHelper.showToast(msg);
                    }
                }, throwable -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                })
        );
    }

    private void loginDevice(){
        DeviceAPI deviceApi = RetrofitManager.getRetrofit(DeviceAPI.class, "http://" + lanIp);
        compositeDisposable.add(deviceApi.access()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        AccessRespData data = response.getData();
                        if (data != null) {
                            String sessionId = data.getSession();
                            // Takes the UserInfo saved by doLogin, adds the session, its expiry
                            // and the admin flag, and saves it again.
                            UserInfo userInfo =  LoginManage.getInstance().getUserInfo();
                            userInfo.setSession(sessionId);
                            userInfo.setsExpiresAt(data.getExpireAt());
                            userInfo.setAdmin(data.getAdmin());
                            LoginManage.getInstance().setUserInfo(userInfo);

                            // A minimal device record with only sn and lanIp is stored before
                            // getDeviceInfo runs. getDeviceInfo builds its client with
                            // getDeviceRetrofit instead of from lanIp, and it then replaces this
                            // record.
                            DeviceRespData deviceInfo = new DeviceRespData();
                            deviceInfo.setSn(sn);
                            deviceInfo.setLanIp(lanIp);
                            LoginManage.getInstance().setDeviceInfo(deviceInfo);
                            getDeviceInfo();
                        }
                    } else {
                        String msg = HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg());
                        ToastHelper.showToast(msg);
                    }
                }, throwable -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                })
        );
    }

    private void getDeviceInfo(){
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getDeviceInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() == 0) {
                        DeviceRespData deviceInfo = response.getData();
                        if (deviceInfo != null) {
                            // The lanIp from the intent overwrites any address in the response
                            // before the record replaces the minimal one.
                            deviceInfo.setLanIp(lanIp);
                            LoginManage.getInstance().setDeviceInfo(deviceInfo);
                            MyApplication.getService().notifyUserLogin();
                            // The LAN address is persisted under KEY_LAN_IP only after all three
                            // steps have succeeded.
                            SharedPreferencesHelper.put("KEY_LAN_IP", lanIp);
                            Intent intent = new Intent(this, MainActivity.class);
                            startActivity(intent);
                            // Finishing this screen after starting MainActivity removes the
                            // offline login from the back stack.
                            finish();
                        }
                    } else {
                        String msg = HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg());
                        ToastHelper.showToast(msg);
                    }
                }, throwable -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                })
        );
    }
}
