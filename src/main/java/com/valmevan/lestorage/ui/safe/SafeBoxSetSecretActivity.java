/*
 * Collects a new safe box password, its confirmation and a hint, checks them locally, then calls
 * the device API's createSafeBox. The checks run in this order: all three fields filled, the
 * password passes isValidPassword, both entries are equal, and the hint is 4 to 30 characters. The
 * first failing check shows a toast and stops. On success it shows a toast, opens FileListActivity
 * at "safebox/" and finishes. Two eye icons toggle visibility of the two password fields
 * independently.
 */
package com.valmevan.lestorage.ui.safe;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.FileListActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.TitleLayout;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class SafeBoxSetSecretActivity extends BaseActivity  {
    /**
     * Log tag used only when the create request fails.
     */
    private static final String TAG = "SafeBoxSetSecretActivity";

    private EditText mEtSecret, mEtSecretAgain, mEtSecretTip;
    private ImageView ivShowHideMm, ivShowHideMmAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safebox_set_secret);

        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.tool_safebox);
        mTitleLayout.setOnClickBack(this); // 处理返回键点击事件

        initViews();
    }

    private void initViews(){
        mEtSecret = $(R.id.et_safebox_secret);
        mEtSecretAgain = $(R.id.et_safebox_secret_again);
        mEtSecretTip = $(R.id.et_safebox_secret_tip);

        $(R.id.btn_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String secret = mEtSecret.getText().toString();
                String secretAgain = mEtSecretAgain.getText().toString();
                String secretTip = mEtSecretTip.getText().toString();
                // Any empty field stops here with one shared message, before any format check.
                if(EmptyUtils.isEmpty(secret) || EmptyUtils.isEmpty(secretAgain) || EmptyUtils.isEmpty(secretTip)){
                    ToastHelper.showToast(R.string.safebox_secret_input_all);
                    return;
                }
                // E.g. "abc12" fails here with the rule message even if the confirmation matches,
                // since it has no symbol and only 5 characters.
                if(!isValidPassword(secret)){
                    ToastHelper.showToast(R.string.safebox_set_secret_desc);
                    return;
                }
                if(!secret.equals(secretAgain)){
                    // 密码不符合要求不用检查是否相等了
                    ToastHelper.showToast(R.string.safebox_secret_input_not_same);
                    return;
                }

                // Length counts Java chars, e.g. "abc" fails and "abcd" passes; the hint is sent
                // as typed, without trimming.
                if(secretTip.length() < 4 || secretTip.length() > 30){
                    // 提示只允许 4~30字
                    ToastHelper.showToast(R.string.safebox_secret_input_tip_ok);
                    return;
                }

                // Only input that passed all checks reaches the request.
                initSafebox(secret, secretTip);
            }
        });

        ivShowHideMm = $(R.id.iv_show_hide_mm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field has its own eye icon, so toggling one leaves the other's visibility
                // unchanged.
                toggleShowHideMM(mEtSecret, ivShowHideMm);
            }
        });

        ivShowHideMmAgain = $(R.id.iv_show_hide_mm_again, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowHideMM(mEtSecretAgain, ivShowHideMmAgain);
            }
        });
    }

    // 显示或隐藏 EditText的 密码
    private void toggleShowHideMM(EditText editText, ImageView hideSecretV) {
        // Saved so the caret stays in place after the input type is replaced below.
        int index = editText.getSelectionStart();
        // 当 TYPE_CLASS_TEXT 和 TYPE_TEXT_VARIATION_VISIBLE_PASSWORD 全部存在时
        if ((editText.getInputType() & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT
                && (editText.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            // 设置为隐藏
            editText.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The field was showing plain text, so it is masked and the icon shows the hidden
            // state.
            hideSecretV.setImageResource(R.drawable.icon_mm_hide);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            hideSecretV.setImageResource(R.drawable.icon_mm_show);
        }
        // Restores the caret saved at the start of this method.
        editText.setSelection(index);
    }

    /**
     * 密码是长度为6-12位的任意字符组合<br>
     * 需至少包含英文、数字和符号各一个<br>
     */
    private boolean isValidPassword(String password) {
        // The three lookaheads need at least one letter, one digit and one listed symbol (space
        // counts), and .{6,12} bounds the whole length, e.g. "abc12!" passes while "abcdef1" fails
        // for lack of a symbol.
        String regex = "^(?=.*[A-Za-z])(?=.*\\d)(?=.*[~!@#$%^&*()_+`\\-={}|:\\\"<>?,./\\\\\\[\\];' ]).{6,12}$";
        // matches() must cover the whole string, and the pattern is compiled again on each call.
        return password.matches(regex);
    }

    private void initSafebox(String key, String hint){
        // When logged out nothing is sent and no message is shown.
        if (!LoginManage.getInstance().isLogin()){
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        // The hint is sent together with the password in the same create request.
        params.put("hint", hint);
        DeviceAPI stDeviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(stDeviceRetrofit.createSafeBox(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            if (response.getCode() == 0) {
                                ToastHelper.showToast(R.string.safebox_init_success);
                                // 跳转到安全箱文件列表页
                                Intent intent = new Intent(this, FileListActivity.class);
                                intent.putExtra("path", "safebox/");
                                startActivity(intent);
                                // Finishing here means back from the file list does not return to
                                // password setup.
                                finish();
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        },
                        e -> {
                            // A failed request is logged and toasted; the entered fields stay
                            // filled so the user can retry.
                            Log.d(TAG, "initSafebox: error");
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                        }));
    }
}
