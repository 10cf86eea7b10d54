/*
 * Shows the WebDAV service on the connected device: a switch that reflects and toggles its on/off
 * state, the user's account name, and a usage text with the account, address and port highlighted.
 * Each onResume asks the device again for the service state and the device info. When the device
 * info arrives, its LAN IP is stored and initData builds the text, so the text depends on that
 * response. Only admins can toggle the switch. A toggle sends an on/off command, and then the
 * state is fetched again so the switch follows the device. Tapping the account or the address in
 * the text copies it to the clipboard.
 */
package com.valmevan.lestorage.ui.tool;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.CustomItemView;
import com.valmevan.lestorage.widget.SwitchButton;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebDAV 页面
 */
public class WebDAVActivity extends BaseActivity {
    private static final String TAG = "WebDAVActivity";
    /**
     * Service id sent with both the status query and the on/off command.
     */
    private String appId = "webdav";

    private TextView mAppInfoTv;
    private SwitchButton mStatSwitch;
    private CustomItemView userNameLayout;

    private String lanIp;
    /**
     * Fixed port used to build the address shown to the user.
     */
    private String port = "5005";
    private String userName;
    private String webUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webdav_info);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The two requests run independently. The usage text is built only once getDeviceInfo
        // returns.
        getAppStatus();
        getDeviceInfo();
    }

    private void initViews() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(R.string.tool_webdav);

        userNameLayout = $(R.id.layout_account);
        mAppInfoTv = $(R.id.tv_app_info);

        mStatSwitch = $(R.id.btn_state);
        mStatSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    private void initData() {
        // 获取用户的 account
        userName = LoginManage.getInstance().getUserInfo().getAccount();
        // account 为空时, 使用 username
        if (EmptyUtils.isEmpty(userName)) {
            // Falls back to the username when the account is empty.
            userName = LoginManage.getInstance().getUserInfo().getUsername();
        }
        userNameLayout.setInfo(userName);
        webUrl = "http://" + lanIp + ":" + port;
        // The format string takes, in order, the name, the address, the IP and the port.
        String appInfo = String.format(getResources().getString(R.string.webdav_use_desc), userName, webUrl, lanIp, port);

        // autoSplitText colors every occurrence of these strings. The IP also lies inside webUrl,
        // so that part is colored twice.
        String[] keys = {userName, lanIp, port, webUrl};
        autoSplitText(mAppInfoTv, appInfo, keys);
    }

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Ignores changes not made by touch, such as setChecked from getAppStatus, so
            // refreshing the state never sends a command.
            if (!buttonView.isPressed()) {
                return;
            }
            boolean isAdmin = LoginManage.getInstance().getUserInfo().isAdmin();
            final int id = buttonView.getId();
            if (id == R.id.btn_state) {
                // A non-admin gets a message and the switch is turned back.
                if (isAdmin) {
                    manage(isChecked);
                } else {
                    ToastHelper.showToast(R.string.perm_need_admin);
                    mStatSwitch.setChecked(!isChecked);
                }
            }
        }
    };

    /**
     * 应用开关管理
     */
    private void manage(boolean isChecked) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", appId);
        // The checked state maps to the on or off command.
        params.put("cmd", isChecked ? "on" : "off");

        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(retrofit.manageApp(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::getAppStatus)
                .subscribe(appIdRespDataBaseResponse -> {
                    // A nonzero code means the device refused the command, and its message is
                    // shown.
                    if (appIdRespDataBaseResponse.getCode() != 0) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(appIdRespDataBaseResponse.getCode(), appIdRespDataBaseResponse.getMsg()));
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }

    /**
     * 获取 app 当前状态
     */
    private void getAppStatus() {
        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(retrofit.getAppStat(appId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse<Map<String, String>>>() {
                    @Override
                    public void accept(BaseResponse<Map<String, String>> mapBaseResponse) {
                        // Only the state key is read. Any value other than on, in any letter case,
                        // unchecks the switch.
                        if (mapBaseResponse.getCode() == 0) {
                            String state = mapBaseResponse.getData().get("state");
                            if (Objects.requireNonNull(state).equalsIgnoreCase("on")) {
                                mStatSwitch.setChecked(true);
                            } else {
                                mStatSwitch.setChecked(false);
                            }
                        } else {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(mapBaseResponse.getCode(), mapBaseResponse.getMsg()));
                        }
                    }
                }, throwable -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }

    /**
     * Colors each case-insensitive match of each non-empty key. Then it makes the first exact
     * occurrence of userName and of webUrl tappable to copy them.
     */
    private void autoSplitText(final TextView tv, final String temp, String[] keys) {
        final SpannableStringBuilder style = new SpannableStringBuilder(temp);
        for (String key : keys) {
            // Empty keys are skipped, since an empty pattern would match at every position.
            if (!key.isEmpty()) {
                // Quoting makes the dots in the IP or address literal rather than wildcards.
                Pattern pattern = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(temp);

                while (matcher.find()) {
                    // 获取匹配到的起始位置和结束位置
                    int start = matcher.start();
                    int end = matcher.end();
                    Log.d(TAG, "autoSplitText:" + key + " start " + start + ". to " + end);
                    // 设置字体颜色
                    style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        ClickableSpan accountClickSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (copy(userName)) {
                    ToastHelper.showToast(R.string.samba_user_account_copy_success);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.main_color));
            }
        };
        ClickableSpan webUrlClickSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (copy(webUrl)) {
                    ToastHelper.showToast(R.string.tip_copy_success);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.main_color));
            }
        };
        // indexOf is case-sensitive and finds only the first occurrence, so only that occurrence
        // can be tapped.
        style.setSpan(accountClickSpan, temp.indexOf(userName), temp.indexOf(userName) + userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(webUrlClickSpan, temp.indexOf(webUrl), temp.indexOf(webUrl) + webUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what passes taps on to the ClickableSpans.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(style);
    }

    /**
     * Returns false on any exception, so the caller skips the success message.
     */
    private boolean copy(String text) {
        boolean result = true;
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    private void getDeviceInfo() {
        // Skips the request when not logged in, and the usage text is then not built.
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }

        DeviceAPI retrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(retrofit.getDeviceInfo().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse<DeviceRespData>>() {
                    @Override
                    public void accept(BaseResponse<DeviceRespData> response) {
                        // A nonzero code or null data leaves the earlier text in place with no
                        // message. Only request errors show a message.
                        if (response.getCode() == 0) {
                            // 请求成功，更新设备 IP 和说明信息
                            DeviceRespData device = response.getData();
                            if (device != null) {
                                lanIp = device.getLanIp();

                                initData();
                            }
                        }
                    }
                }, throwable -> {
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }
}
