/*
 * Entry screen that gates sign-in on a stored privacy-consent flag and logs the user in through a
 * Lenovo ID account. Once consent is given, the start button opens the Lenovo account page, or
 * runs getUserID if the account is already online; onResume also runs getUserID whenever the
 * account is online. getUserID reads the user id and phone on a background thread, and getUkiInfo
 * adds the nickname. doLogin then posts them with the SDK token to the server, saves the returned
 * UserInfo and opens the device list. doLogin's callbacks share retryCount, which logs the Lenovo
 * ID out after repeated failures.
 */
package com.valmevan.lestorage.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.LoginRespData;
import com.valmevan.lestorage.model.server.bean.WebUrlType;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.SharedPreferencesHelper;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.device.DeviceListActivity;
import com.valmevan.lestorage.ui.mine.WebViewActivity;
import com.valmevan.lestorage.utils.UUIDUtils;
import com.valmevan.lestorage.widget.dialog.UserPrivacyDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;
import com.lenovo.lsf.lenovoid.AccountInfo;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.UkiInfo;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description: 启动APP页面
 */
public class StartUseActivity extends BaseActivity {

    private static final String TAG = StartUseActivity.class.getSimpleName();
    private CheckBox checkBox;

    /**
     * Counts failed server logins in this activity instance. It only grows, and doFinally logs the
     * Lenovo ID out once it passes 2.
     */
    private int retryCount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before onResume and the button handlers query it.
        LenovoIDApi.init(this,"com.lenovo.smartpan",null);
        LenovoIDApi.removeLog(true);
        setContentView(R.layout.activity_login_start);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so an account that is online at that moment
        // goes straight to login without a tap.
        getAppStatus();
    }

    private void initViews() {

        Button btnStart = findViewById(R.id.btn_start_use);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If consent is missing, this goes to showPrivateDialog with isShow true and login
                // does not start.
                if(checkPrivacyPolicy(true)){
                    showLoginView();
                }
            }
        });

        TextView tvUrl = findViewById(R.id.tv_url);
        autoSplitText(tvUrl,getString(R.string.user_privacy_url));
        checkBox = findViewById(R.id.cb_privacy);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // isPressed filters out setChecked calls made by code, so only a user's tap on the box
            // writes the consent flag here.
            if (!buttonView.isPressed())return;
            SharedPreferencesHelper.put("KEY_AGREE_PRIVACY_POLICY",isChecked);
        });
        // Syncs the box with the stored flag at startup, passing isShow false to the dialog when
        // consent is missing.
        checkPrivacyPolicy(false);
    }

    private void showLoginView(){
        // An offline account gets the SDK account page; login carries on from onResume once the
        // status is online.
        if(LOGIN_STATUS.ONLINE == LenovoIDApi.getStatus(this)){
            getUserID();
        }else{
            LenovoIDApi.showAccountPage(this, "com.lenovo.smartpan", null);
        }
    }

    private void getAppStatus(){
        boolean isLogin = false;
        if(LOGIN_STATUS.ONLINE == LenovoIDApi.getStatus(this)){
            isLogin = true;
        }
        Log.d(TAG, "lenovo login status: "+isLogin);
        if(isLogin){
            getUserID();
        }
    }

    /**
     * The SDK result is moved onto the UI thread before doLogin. If the SDK reports an error code,
     * login still goes ahead with an empty nickname instead of the alias.
     */
    private void getUkiInfo(String phone) {
        LenovoIDApi.getUkiInfo(this, new OnUkiInfoListener() {
            @Override
            public void onResult(UkiInfo uKiInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(uKiInfo.getErrorcode())) {
                            String nickname = uKiInfo.getAlias();
                            doLogin(phone,nickname);
                        } else {
                            doLogin(phone,"");
                        }
                    }
                });
            }
        }, "com.lenovo.smartpan");
    }

    /**
     * The loading indicator shown here stays up through getUkiInfo. doLogin's doFinally dismisses
     * it, or the branch below does when no user id comes back.
     */
    private void getUserID(){
        showLoading(R.string.loading);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // The three SDK calls run on one background thread. The result is posted to the main
        // looper before it touches views or starts the next step.
        executorService.execute(()->{
            String stData = LenovoIDApi.getStData(StartUseActivity.this, "com.lenovo.smartpan");
            final AccountInfo accountinfo = LenovoIDApi.getUserId(StartUseActivity.this, stData, "com.lenovo.smartpan");
            final AccountInfo accountinfo2 = LenovoIDApi.getAccountInfo(StartUseActivity.this, stData, "com.lenovo.smartpan");
            // The phone number comes from the second lookup and is copied onto the first result
            // only when that lookup returned something.
            if (accountinfo2 != null) {
                accountinfo.setPhoneNumber(accountinfo2.getPhoneNumber());

            }
            handler.post(()->{
                String uid = accountinfo.getUserId();
                String phone = accountinfo.getPhoneNumber();
                if (!TextUtils.isEmpty(uid)) {
                    SharedPreferencesHelper.put("LENOVO_UID",uid);
                    getUkiInfo(phone);
                } else {
                    // Without a user id the flow stops here and shows the SDK's error message.
                    dismissLoading();
                    String error = accountinfo.getErrorMessage();
                    ToastHelper.showToast(error);
                }
            });
        });
    }

    private void doLogin(String phone,String nickname) {
        // Stored as the native mode of the new session; it is always 0 on this path.
        int model = 0;
        Map<String, Object> mParam = new HashMap<>();
        mParam.put("uuid", UUIDUtils.getUuid());
        mParam.put("phone", phone);
        mParam.put("nation", "+86");
        mParam.put("nickname", nickname);
        // The Lenovo ST data is read again here and sent as the code field.
        mParam.put("code", LenovoIDApi.getStData(this,"com.lenovo.smartpan"));
        ServiceApi mServiceApi = RetrofitManager.getServerRetrofit(ServiceApi.class);

        compositeDisposable.add(
                mServiceApi.oauthLenovo(mParam)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(()->{
                            // doFinally runs after the subscriber callback, so the logout comes on
                            // the failure that raises retryCount from 2 to 3, the third one.
                            if(retryCount>2){
                                LenovoIDApi.setLogout(this);
                            }
                            dismissLoading();
                        })
                        .subscribe((response, throwable) -> {
                            // An error signal shows the mapped error text and counts as a failed
                            // attempt.
                            if(null != throwable){
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                                retryCount ++;
                            }else if(response != null){
                                if(response.getCode()==0){
                                    LoginRespData data = response.getData();
                                    // Code 0 with null data does nothing beyond dismissing the
                                    // loading indicator: no toast, no navigation and no change to
                                    // retryCount.
                                    if(data != null) {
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
                                        userInfo.setNativeMode(model);
                                        // Marks the new session for automatic login and as not
                                        // logged out, and stamps it with the current time.
                                        userInfo.setAutoLogin(true);
                                        userInfo.setLogout(false);
                                        userInfo.setLoginAt(System.currentTimeMillis());
                                        // The user info is saved before the service is notified
                                        // and the next screen opens.
                                        LoginManage.getInstance().setUserInfo(userInfo);
                                        MyApplication.getInstance().getService().notifyUserLogin();
                                        gotoDeviceListActivity();
                                    }
                                }else{
                                    // A non-zero code is mapped together with the server message
                                    // and also counts as a failure.
                                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(),response.getMsg()));
                                    retryCount ++;
                                }
                            }
                        })
        );
    }

    private void gotoDeviceListActivity() {
        Intent mIntent = new Intent(this, DeviceListActivity.class);
        startActivity(mIntent);
        // Finishing keeps the start screen off the back stack after login.
        finish();
    }

    /**
     * Reads the stored consent (false when unset), mirrors it into the box and returns it. The
     * setChecked call is not a tap, so the listener does not write the flag back.
     */
    public boolean checkPrivacyPolicy(boolean isShow) {
        boolean isAgree = (boolean) SharedPreferencesHelper.get("KEY_AGREE_PRIVACY_POLICY",false);
        checkBox.setChecked(isAgree);
        if (!isAgree) {
            showPrivateDialog(isShow);
        }
        return isAgree;
    }

    /**
     * Refuse and agree update both the box and the stored flag; the other two item types open the
     * licence or privacy page.
     */
    private void showPrivateDialog(boolean isShow) {
        UserPrivacyDialog mDialog =new  UserPrivacyDialog(StartUseActivity.this,isShow);
        mDialog.setOnItemClickListener(new UserPrivacyDialog.OnItemClickListener(){
            @Override
            public void onItemClick(int itemType) {
               if(itemType== UserPrivacyDialog.DIALOG_TYPE_REFUSE){
                   checkBox.setChecked(false);
                   SharedPreferencesHelper.put("KEY_AGREE_PRIVACY_POLICY",false);
               }else if(itemType== UserPrivacyDialog.DIALOG_TYPE_AGREE){
                   checkBox.setChecked(true);
                   SharedPreferencesHelper.put("KEY_AGREE_PRIVACY_POLICY",true);
               }else if(itemType== UserPrivacyDialog.DIALOG_TYPE_ALLOWANCE){
                   gotoAllowanceActivity();
               }else if(itemType== UserPrivacyDialog.DIALOG_TYPE_PRIVACY){
                   gotoPrivacyActivity();
               }
            }
        });
    }

    /**
     * Both phrases must occur in text, and only their first occurrences get a clickable span. One
     * opens the licence page and the other the privacy page.
     */
    private void autoSplitText(final TextView tv, final String text) {
        final String agreement = getString(R.string.user_service_agreement);
        final String privacy = getString(R.string.user_privacy_protection);
        final SpannableStringBuilder sp = new SpannableStringBuilder(text);

        ClickableSpan click_agreement = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoAllowanceActivity();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Replaces the default link look after the base styling has been applied.
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // 去掉下划线
                ds.setColor(getResources().getColor(R.color.main_color));
                ds.bgColor = Color.TRANSPARENT; // 设置背景为透明
            }
        };
        ClickableSpan click_privacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gotoPrivacyActivity();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // 去掉下划线
                ds.setColor(getResources().getColor(R.color.main_color));
                ds.bgColor = Color.TRANSPARENT; // 设置背景为透明
            }
        };
        sp.setSpan(click_agreement, text.indexOf(agreement), text.indexOf(agreement) + agreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(click_privacy, text.indexOf(privacy), text.indexOf(privacy) + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod routes touches on the TextView to the spans' onClick.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(sp);
    }

    private void gotoAllowanceActivity() {
        // The load id chooses the web page and the licence string gives its title. This screen
        // stays open, so back returns here.
        Intent mIntent = new Intent(StartUseActivity.this, WebViewActivity.class);
        mIntent.putExtra("mLoadId", WebUrlType.APP_ALLOWANCE);
        mIntent.putExtra("mTitle", getString(R.string.app_about_license));
        startActivity(mIntent);
    }

    private void gotoPrivacyActivity() {
        Intent mIntent = new Intent(StartUseActivity.this, WebViewActivity.class);
        mIntent.putExtra("mLoadId", WebUrlType.APP_PRIVACY);
        mIntent.putExtra("mTitle", getString(R.string.app_about_privacy));
        startActivity(mIntent);
    }
}
