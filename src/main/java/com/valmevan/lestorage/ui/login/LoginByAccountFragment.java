/*
 * Account-and-mm login page shown inside LoginActivity. onCreateView inflates the layout, wires
 * the views and prefills the phone field with the last stored user's account. The login button
 * checks consent through the host's checkPrivacyPolicy, then validates phone and mm locally before
 * doLogin posts them. A successful reply becomes a UserInfo that is handed to LoginManage and
 * announced to the application service, followed by a switch to the device list. The forget and
 * register links, also gated on consent, open RegisterActivity with isRegister false or true.
 */
package com.valmevan.lestorage.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.LoginRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.repository.database.dao.UserInfoDao;
import com.valmevan.lestorage.ui.BaseFragment;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.UUIDUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class LoginByAccountFragment extends BaseFragment {

    private EditText etPhone, etMm;
    private Button btnComplete;
    private CheckBox cbRemember;
    /**
     * Host activity, through which the consent checks and navigation go; the cast in onCreateView
     * throws ClassCastException if the fragment is attached to any other activity.
     */
    private LoginActivity mActivity;
    private ImageView ivShowHideMm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_by_account, container, false);
        // Read while the fragment is attached and cached for the click handlers.
        mActivity = (LoginActivity) getActivity();
        initView(view);
        // Only the phone is prefilled; the mm field is left empty.
        UserInfo lastUser = UserInfoDao.lastUser();
        if(lastUser != null){
            etPhone.setText(lastUser.getAccount());
        }
        return view;
    }


    private void initView(View view) {
        etPhone = $(view, R.id.editText_phone_number);
        etMm = $(view, R.id.editText_mm);
        cbRemember = $(view, R.id.checkBox_remember);
        ivShowHideMm = $(view, R.id.iv_show_hide_mm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换密码的可见性并更改图标
                toggleShowHideMM();
            }
        });

        btnComplete = $(view, R.id.button_login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is checked before any field, so without consent the dialog path runs and
                // nothing else is validated.
                if(!mActivity.checkPrivacyPolicy()) return;
                String phone = etPhone.getText().toString();
                if (EmptyUtils.isEmpty(phone)) {
                    ToastHelper.showToast(R.string.hint_phone_number);
                    return;
                }
                if(!Utils.isValidPhoneNumber(phone)){
                    ToastHelper.showToast(R.string.login_phone_number_invalid);
                    return;
                }

                // Login accepts 6 to 20 ASCII letters, digits or punctuation, a wider range than
                // the 8-to-20 rule used when setting an mm, so "abc123" passes here but would be
                // refused by AccountMMSetActivity.
                String mm = etMm.getText().toString();
                if (EmptyUtils.isEmpty(mm)) {
                    ToastHelper.showToast(R.string.hint_input_mm);
                    return;
                } else if (
                        !mm.matches("^[a-zA-Z0-9\\p{Punct}]{6,20}$")
                ) {
                    ToastHelper.showToast(R.string.error_password_invalid);
                    return;
                }
                doLogin(phone, mm);
            }
        });

        TextView tvForget = $(view, R.id.tv_forget, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mActivity.checkPrivacyPolicy()) return;
                Intent intent = new Intent(mActivity, RegisterActivity.class);
                // false selects the reset case, while the register link below passes true.
                intent.putExtra("isRegister", false);
                startActivity(intent);
            }
        });

        TextView tvRegister = $(view, R.id.tv_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mActivity.checkPrivacyPolicy()) return;
                Intent intent = new Intent(mActivity, RegisterActivity.class);
                intent.putExtra("isRegister", true);
                startActivity(intent);
            }
        });
    }


    /**
     * Posts the login on the io scheduler with the value of UUIDUtils.getUuid as uuid, the phone,
     * the fixed nation value and the mm, and handles the single result on the main thread.
     */
    private void doLogin(String phone, String pwd) {
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", UUIDUtils.getUuid());
        params.put("phone", phone);
        params.put("nation", "+86");
        params.put("psd", pwd);
        ServiceApi serviceApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        Disposable disposable = serviceApi.login(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((baseResponse, throwable) -> {
                    if (throwable != null) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    } else if (baseResponse != null) {
                        // A code of 0 with null data does nothing: no toast, no saved user and no
                        // navigation.
                        if (baseResponse.getCode() == 0) {
                            LoginRespData respData = baseResponse.getData();
                            if (respData != null) {
                                // Copies the user profile and both tokens with their expiry
                                // values; the remember checkbox decides auto login, and the record
                                // is marked as not logged out, with the current time as login
                                // time.
                                UserInfo userInfo = new UserInfo();
                                userInfo.setUid(respData.getUser().getUid());
                                userInfo.setUsername(respData.getUser().getUsername());
                                userInfo.setAccount(respData.getUser().getPhone());
                                userInfo.setNickname(respData.getUser().getNickname());
                                userInfo.setAvatar(respData.getUser().getAvatar());
                                userInfo.setAccessToken(respData.getAccessToken());
                                userInfo.setAtExpiresIn(respData.getAtExpiredAt());
                                userInfo.setRefreshToken(respData.getRefreshToken());
                                userInfo.setRtExpiresIn(respData.getRtExpiredAt());
                                userInfo.setAutoLogin(cbRemember.isChecked());
                                userInfo.setNativeMode(0);
                                userInfo.setLogout(false);
                                userInfo.setLoginAt(System.currentTimeMillis());

                                // The user is stored through LoginManage before the service is
                                // notified and before the screen changes.
                                LoginManage.getInstance().setUserInfo(userInfo);

                                MyApplication.getService().notifyUserLogin();

                                gotoDeviceListActivity();
                            }
                        } else {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                        }
                    }
                });
        // Registered with the inherited compositeDisposable like the other requests.
        compositeDisposable.add(disposable);
    }

    /**
     * Same masking toggle as in AccountMMSetActivity, bound to this page's single mm field and
     * icon; the caret position is saved and restored around the input type change.
     */
    private void toggleShowHideMM() {
        int cursorPosition = etMm.getSelectionStart();
        if ((etMm.getInputType() & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT &&
                (etMm.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            etMm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ivShowHideMm.setImageResource(R.drawable.icon_mm_hide);
        } else {
            etMm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ivShowHideMm.setImageResource(R.drawable.icon_mm_show);
        }
        etMm.setSelection(cursorPosition);
    }


    /**
     * Finishing the host activity removes the whole login screen, so Back from the device list
     * does not return here.
     */
    private void gotoDeviceListActivity() {
        Intent intent = new Intent(mActivity, DeviceListActivity.class);
        startActivity(intent);
        mActivity.finish();
    }

}
