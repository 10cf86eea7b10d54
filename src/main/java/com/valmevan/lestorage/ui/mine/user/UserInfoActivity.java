/*
 * Shows one member's details, passed in through the intent as a serialized UserRespData, with a
 * single action row. The action depends on whether the member shown is the signed-in user. Viewing
 * yourself leads to an unbind dialog; viewing someone else leads to a delete-user dialog. Both
 * dialogs require typing an exact confirmation text before any request is sent. An unbind sends
 * either an unbind or a self-delete request depending on admin status, waits 5 seconds after
 * success, then clears local data and opens the device screen. A delete removes the shown member
 * and closes the screen.
 */
package com.valmevan.lestorage.ui.mine.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.DialogInputType;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.MyApplication;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.server.bean.UserRespData;
import com.valmevan.lestorage.repository.Retrofit.BaseResponse;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.service.FusionService;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.CustomItemView;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户信息
 * 可以解绑设备或删除用户
 */
public class UserInfoActivity extends BaseActivity {

    private CustomItemView nicknameView;
    private CustomItemView spaceUsedView;
    private CustomItemView loginTimeView;
    private CustomItemView unbindView;
    /**
     * Read from the "userInfo" extra in initData. The click handler and deleteUser rely on it
     * being set.
     */
    private UserRespData userRespData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        //初始化界面
        initView();
        //初始化数据
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * 初始化界面
     */
    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.user_info_attr);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        nicknameView = $(R.id.layout_nickname);
        spaceUsedView = $(R.id.layout_space_used);
        loginTimeView = $(R.id.layout_login_time);
        // The choice between dialogs is made at tap time by comparing the shown uid with the
        // signed-in uid, matching the title chosen in initData.
        unbindView = $(R.id.layout_unbind, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否是本地登录用户
                LoginManage loginManage = LoginManage.getInstance();
                String uid = loginManage.getUserInfo().getUid();
                if (userRespData.getUser().getUid().equals(uid)) {
                    showUnbindDialog();
                } else { // 登录用户不是当前查看的用户，显示删除用户的弹窗
                    showDeleteUserDialog();
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing or the cast gives null, none of the rows are filled.
            userRespData = (UserRespData) intent.getSerializableExtra("userInfo");
            if (userRespData != null) {
                nicknameView.setInfo(userRespData.getUser().getNickname());
                // The last access time is formatted for the device's time zone by
                // Utils.fmtTimeByZone.
                loginTimeView.setInfo(Utils.fmtTimeByZone(userRespData.getAccessAt()));
                LoginManage loginManage = LoginManage.getInstance();
                String uid = loginManage.getUserInfo().getUid();
                // Matching uids mean the member shown is the signed-in user, so the row title
                // becomes the unbind label.
                if (userRespData.getUser().getUid().equals(uid)) { // 表示当前查看的是登录用户本人，按钮标题改为”解绑设备“
                    unbindView.setTitle(getString(R.string.unbind_device));
                    unbindView.setVisibility(View.GONE);
                } else {
                    // For an admin looking at another member, the row title becomes the
                    // delete-user label.
                    if (loginManage.getUserInfo().isAdmin()) { // 表示登录用户为管理员，但是这里是设备使用者信息，需要修改”解绑设备“ 为 ”删除用户“
                        unbindView.setVisibility(View.GONE);
                        unbindView.setTitle(getString(R.string.user_delete));
                    } else {
                        unbindView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void showUnbindDialog() {
        int title = R.string.unbind_device_sure;
        int prompt;
        int hint;
        // Admins and non-admins get different tip and hint strings. The chosen hint is also the
        // exact text that must be typed to confirm.
        if (LoginManage.getInstance().getUserInfo().isAdmin()) {
            prompt = R.string.unbind_tip_admin;
            hint = R.string.unbind_hint_admin;
        } else {
            prompt = R.string.unbind_tip_not_admin;
            hint = R.string.unbind_hint_not_admin;
        }
        new LenovoDialog.Builder(this)
                .title(title)
                .prompt(prompt)
                .promptGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .inputType(DialogInputType.NORMAL)
                .input(getResources().getString(hint), "", false,
                        new LenovoDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                // Only an exact, case-sensitive match proceeds. On a mismatch the
                                // dialog stays open and a toast asks for input again.
                                if (input.toString().equals(getResources().getString(hint))) {

                                    dialog.dismiss();
                                    // The service may be absent, so changeUser and
                                    // stopOnEventMsgListener run only when it exists. They run
                                    // before the request, whatever its outcome.
                                    FusionService fusionService = MyApplication.getService();
                                    if (fusionService != null) {
                                        fusionService.changeUser();
                                        fusionService.stopOnEventMsgListener();
                                    }

                                    unbind();
                                } else {
                                    ToastHelper.showToast(R.string.unbind_input_error);
                                }
                            }
                        })
                .show();
    }

    private void showDeleteUserDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.user_delete_title)
                .promptGravity(DialogGravity.LEFT)
                .prompt(R.string.user_delete_desc)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .inputType(DialogInputType.NORMAL)
                .input(getString(R.string.user_delete_ok), "", false,
                        new LenovoDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                                // Unlike the unbind dialog, this one closes before the check, so a
                                // wrong entry means reopening it.
                                dialog.dismiss();
                                if (input.toString().equals(getResources().getString(R.string.user_delete_ok))) {
                                    deleteUser();
                                } else {
                                    ToastHelper.showToast(R.string.unbind_input_error);
                                }
                            }
                        })
                .show();
    }

    /**
     * 解绑设备请求接口
     */
    private void unbind() {

        // The loading view stays up until the request fails or the delayed success step runs.
        showLoading(R.string.unbind_loading);

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Single<BaseResponse<Object>> single;
        Map<String, Object> map = new HashMap<>();
        // An admin unbinds the whole device. A non-admin instead sends a delete request for their
        // own uid, removing only themselves.
        if (LoginManage.getInstance().getUserInfo().isAdmin()) {
            single = api.unbind();
        } else {
            map.put("uid", LoginManage.getInstance().getUserInfo().getUid());
            single = api.deleteUser(map);
        }
        compositeDisposable.add(single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    if (resp.getCode() == 0) {
                        // 延迟 5 秒后清理信息并跳转
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If the activity is destroyed before the 5 seconds pass, the
                                // cleanup and navigation are skipped.
                                if (!isDestroyed()) {
                                    dismissLoading();
                                    clearUserDeviceInfo();
                                    ToastHelper.showToast(R.string.unbind_device_success);
                                    gotoDeviceActivity();
                                    finish();
                                }
                            }
                        }, 5000L);
                    } else {
                        dismissLoading();
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg()));
                    }
                }, e -> {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                }));
    }

    /**
     * 删除用户
     */
    private void deleteUser() {
        // Unlike unbind, success here finishes at once with no delay and no local cleanup.
        showLoading(R.string.delete_start);

        DeviceAPI api = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        Map<String, Object> map = new HashMap<>();
        // The uid sent is the shown member's, read from userRespData itself rather than from its
        // nested user object.
        map.put("uid", userRespData.getUid());
        Single<BaseResponse<Object>> single = api.deleteUser(map);

        compositeDisposable.add(single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    if (resp.getCode() == 0) {
                        ToastHelper.showToast(R.string.delete_file_success);
                        dismissLoading();
                        finish();
                    } else {
                        dismissLoading();
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg()));
                    }
                }, e -> {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                }));
    }
}
