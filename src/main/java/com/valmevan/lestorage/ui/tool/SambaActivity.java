/*
 * Shows and toggles the device's Samba file-sharing service. Views are bound once in onCreate.
 * Every onResume asks the device for the service state, which sets the switch, and for device
 * info, whose LAN IP must be known before the account and connection instructions can be built.
 * When the logged-in user is an admin, a tap on the switch sends an on/off command, and each
 * command is followed by a fresh state query so the switch ends up matching the device. The
 * instruction text highlights the account, the two share paths and the disconnect command, and
 * tapping the account or the command copies it to the clipboard.
 */
package com.valmevan.lestorage.ui.tool;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SambaActivity extends BaseActivity {
    private static final String TAG = "SambaActivity";
    /**
     * Service id sent both as the "id" of manage commands and as the argument of the state query.
     */
    private String appId = "samba";
    private CustomItemView userNameLayout;
    private TextView mAppInfoTv;
    private String userName;
    /**
     * Set only from a successful device-info reply; initData reads it, and initData is called only
     * after this field has been filled.
     */
    private String lanIp;

    /**
     * Disconnect command copied to the clipboard when its span is tapped; the clickable span
     * covers the first place this exact text appears in the built string.
     */
    private final static String smbCode = "net use * /del /y";
    private SwitchButton mStatSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samba_info);

        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both requests run again on every resume, so the switch and the instructions reflect
        // changes made while the screen was away.
        getAppStatus();
        getDeviceInfo();
    }

    private void initViews() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(R.string.tool_samba);

        userNameLayout = $(R.id.layout_account);
        mAppInfoTv = $(R.id.tv_app_info);


        mStatSwitch = $(R.id.btn_state);
        mStatSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    private void initData() {
        // 账号为空时使用用户名
        userName = LoginManage.getInstance().getUserInfo().getAccount();
        if (EmptyUtils.isEmpty(userName)) {
            userName = LoginManage.getInstance().getUserInfo().getUsername();
        }

        userNameLayout.setInfo(userName);

        String info = String.format(getResources().getString(R.string.txt_app_samba), userName, "\\\\" + lanIp, "smb://" + lanIp);
        String[] highLightList = {
                userName,
                "\\\\" + lanIp,
                "smb://" + lanIp,
                "net use \\* /del /y"
        };
        autoSplitText(mAppInfoTv, info, highLightList);
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // setChecked calls from getAppStatus and from the revert below are not presses, so
            // this guard keeps them from sending another command.
            if (!compoundButton.isPressed()) {
                return;
            }

            boolean isAdmin = LoginManage.getInstance().getUserInfo().isAdmin();

            if (compoundButton.getId() == R.id.btn_state) {
                if (isAdmin) manage(b);
                else {
                    // 用户权限不足
                    ToastHelper.showToast(R.string.perm_need_admin);
                    // Puts the switch back because the change was refused; this call is not a
                    // press, so the guard above ignores it.
                    mStatSwitch.setChecked(!b);
                }
            }
        }
    };

    private void manage(boolean on) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", appId);
        // The command body is {id: "samba", cmd: "on"} or {id: "samba", cmd: "off"}, following the
        // new checked state.
        params.put("cmd", on ? "on" : "off");

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(
                api.manageApp(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> {
                            // Runs after success, an error-code reply or a failure alike, so a
                            // refused or failed command re-reads the real state and the switch is
                            // corrected.
                            getAppStatus();
                        })
                        .subscribe(baseResponse -> {
                            // A reply with a nonzero code is shown as a message; code 0 needs no
                            // action here because the status refresh in doFinally updates the
                            // switch.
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
                                // Any case of "on", e.g. "ON" or "On", checks the switch; every
                                // other state value unchecks it.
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

    /**
     * 文本拆分着色
     */
    private void autoSplitText(TextView tv, String allInfo,
                               String[] separates) {
        // Spans are added to the builder while matching runs on the plain allInfo, and both hold
        // the same text, so match offsets are valid span offsets.
        final SpannableStringBuilder sp = new SpannableStringBuilder(allInfo);

        for (String divide : separates) {
            // An empty pattern would match at offset 0 with zero length, so blank entries are
            // skipped.
            if (EmptyUtils.isEmpty(divide)) continue;

            StringBuilder regEx = new StringBuilder();
            char[] arrays = divide.toCharArray();
            for (char s : arrays) {
                String special = "*.?+$^[](){}|\\/";
                if (special.contains(String.valueOf(s))) {
                    regEx.append("\\").append(s);
                } else {
                    regEx.append(s);
                }
            }

            // Case-insensitive, so text that differs from the entry only in letter case is
            // coloured too.
            Pattern pattern = Pattern.compile(regEx.toString(),
                    Pattern.CASE_INSENSITIVE);
            Matcher m = pattern.matcher(allInfo);

            while (m.find()) {
                int start = m.start();
                int end = m.end();
                sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Only for the "●" entry are all matches coloured and shrunk to 10dp; for every
                // other entry the loop breaks after the first match, so only the first occurrence
                // is coloured.
                if ("●".equals(divide)) {
                    // 缩小密码
                    sp.setSpan(new AbsoluteSizeSpan(10, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    break;
                }
            }
        }

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // 用户账户复制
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

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // 清除连接命令复制
                if (copy(smbCode)) {
                    ToastHelper.showToast(R.string.samba_clean_code_copy_success);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.main_color));
            }
        };

        // The click areas cover the first occurrence of the account and of the disconnect command
        // in the built text; the LinkMovementMethod set below is what lets these spans receive
        // taps.
        sp.setSpan(clickableSpan, allInfo.indexOf(userName), allInfo.indexOf(userName) + userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(clickableSpan2, allInfo.indexOf(smbCode), allInfo.indexOf(smbCode) + smbCode.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(sp);
    }

    /**
     * Returns false if the clipboard service is unavailable or if building or setting the clip
     * throws; the caller then shows no success toast.
     */
    private boolean copy(String content) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Label", content);
            if (cm == null) return false;

            cm.setPrimaryClip(clipData);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 获取设备信息
     */
    private void getDeviceInfo() {
        // Skips the request when no user is logged in, so lanIp stays unset and the instruction
        // text is not built.
        if (!LoginManage.getInstance().isLogin()) return;

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(
                api.getDeviceInfo()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(respData -> {
                            if (respData.getCode() == 0) {
                                DeviceRespData data = respData.getData();
                                Log.d(TAG, "getDeviceInfo: " + data);
                                // Only a successful reply that carries data sets lanIp and builds
                                // the instructions; a nonzero code is dropped without a message,
                                // while a transport failure is shown as a toast.
                                if (data != null) {
                                    lanIp = data.getLanIp();
                                    initData();
                                }
                            }
                        }, throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable)))
        );
    }
}
