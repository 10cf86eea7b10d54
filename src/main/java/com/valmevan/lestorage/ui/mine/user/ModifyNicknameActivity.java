/*
 * Lets a signed-in user rename themselves from a single text field, with the save action on the
 * title bar's right-hand button. Tapping it reads the field, checks the name locally and only then
 * sends it to the server. On a success reply the cached user record in LoginManage takes the
 * returned nickname and avatar, is saved back, and the screen closes. Failures stay on the screen
 * and show a toast.
 */
package com.valmevan.lestorage.ui.mine.user;

import android.os.Bundle;
import android.view.View;

import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.RespDataUser;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.bean.UserInfo;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.ClearEditText;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改用户昵称
 */
public class ModifyNicknameActivity extends BaseActivity {

    /**
     * Nickname input, looked up in initView and read again on each tap of the right-hand title
     * button.
     */
    private ClearEditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);
        ImmersionBar.with(this).statusBarColor(R.color.bg_f9f9f9).init();
        //初始化界面
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.user_edit_nickname);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTvRight(R.string.complete);
        mTitleLayout.setTvRightVisibility(View.VISIBLE);
        editText = $(R.id.edit_nickname);
        // The listener reads the field only when the button is tapped, so the text sent is
        // whatever is typed at that moment.
        mTitleLayout.setTvRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = String.valueOf(editText.getText());
                modifyName(content);
            }
        });

    }

    /**
     * 修改昵称
     */
    private void modifyName(String nickName) {
        // Empty input returns silently with no toast. Anything else must fully match the pattern
        // below. For example, "ab 12" fails on the space, and a 17-character name fails on length;
        // both get the description toast and no request is sent.
        if (EmptyUtils.isEmpty(nickName)) {
            return;
        }

        // 1-16个字符 字母/数字/汉字
        if (!nickName.matches("^[a-zA-Z0-9\u4e00-\u9fa5]{1,16}$")) {
            ToastHelper.showToast(R.string.user_edit_nickname_desc);
            return;
        }

        // The request body carries only the nickname key, so just that field is sent.
        final Map<String, Object> map = new HashMap<>();
        map.put("nickname", nickName);

        ServiceApi api = RetrofitManager.getServerRetrofit(ServiceApi.class);
        // The subscription is added to the inherited compositeDisposable, which keeps it with the
        // activity's other subscriptions. The result is handled on the main thread so the toast
        // and finish run there.
        compositeDisposable.add(api.modifyUserInfo(map)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    // Code 0 is success. Any other code is turned into a message by HttpErrorNo
                    // from the code and the server text.
                    if (response.getCode() == 0) {
                        ToastHelper.showToast(R.string.user_edit_nickname_success);
                        //更新用户信息
                        RespDataUser newUser = response.getData();
                        LoginManage loginManage = LoginManage.getInstance();
                        UserInfo currentUser = loginManage.getUserInfo();
                        // The nickname and avatar from the response overwrite the cached record,
                        // which is then saved through setUserInfo so other screens see the new
                        // name.
                        currentUser.setNickname(newUser.getNickname());
                        currentUser.setAvatar(newUser.getAvatar());
                        //设置保存用户信息
                        loginManage.setUserInfo(currentUser);
                        finish();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }

                }, item -> {
                    // Network or parse errors arrive here rather than as a response code, and are
                    // mapped to a message from the throwable.
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(item));
                })
        );
    }
}
