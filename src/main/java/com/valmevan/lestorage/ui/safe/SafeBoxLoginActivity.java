/*
 * Asks for the safe box password and sends it to the device API's accessSafeBox call. A zero code
 * opens FileListActivity at "safebox/" and closes this screen. A wrong-password code shows an
 * error tip and counts failures; from the second failure on, the hint from the response is also
 * shown. Other codes and network errors show a toast, and the eye icon toggles whether the entered
 * password is visible.
 */
package com.valmevan.lestorage.ui.safe;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.file.FileListActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class SafeBoxLoginActivity extends BaseActivity {

    private TextView mTvSecertTip, mTvErrorTip;
    private EditText mEtSecret;
    private ImageView mHideSecretIv;
    /**
     * Counts wrong-password responses for this screen instance; it is never reset, so the hint
     * stays shown once reached.
     */
    private int errorCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safebox_login);

        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.tool_safebox);
        mTitleLayout.setOnClickBack(this); // 处理返回键点击事件

        mTvSecertTip = $(R.id.tv_safebox_secret_tip);
        mTvErrorTip = $(R.id.tv_safebox_error_tip);
        mEtSecret = $(R.id.et_safebox_secret);
        mHideSecretIv = $(R.id.iv_show_hide, new View.OnClickListener() {
            @Override
            public void onClick(View evt) {
                toggleShowHideMM(mEtSecret, mHideSecretIv);
            }
        });

        $(R.id.btn_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View evt) {
                String secret = mEtSecret.getText().toString();
                // An empty password shows a tip and sends nothing.
                if (EmptyUtils.isEmpty(secret)) {
                    ToastHelper.showToast(R.string.hint_input_pdd);
                    return;
                }

                doLoginSafeBox(secret);
            }
        });
    }

    // 显示或隐藏 EditText的 密码
    private void toggleShowHideMM(EditText editText, ImageView hideSecretV) {
        // The cursor position is saved because the input type is replaced below, and it is
        // restored afterwards so the caret does not move.
        int index = editText.getSelectionStart();
        // 当 TYPE_CLASS_TEXT 和 TYPE_TEXT_VARIATION_VISIBLE_PASSWORD 全部存在时
        if ((editText.getInputType() & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT
                && (editText.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            // 设置为隐藏
            editText.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // The text was visible (both class and visible-password bits set), so it is masked and
            // the icon switches to the hidden state.
            hideSecretV.setImageResource(R.drawable.icon_mm_hide);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // Any other input type, including the initial masked one, is switched to visible text.
            hideSecretV.setImageResource(R.drawable.icon_mm_show);
        }
        editText.setSelection(index);
    }

    private void doLoginSafeBox(String secret) {
        // When logged out the call returns without any message, so the confirm button appears to
        // do nothing.
        if (!LoginManage.getInstance().isLogin()){
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("key", secret);
        DeviceAPI stDeviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(stDeviceRetrofit.accessSafeBox(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            if(response.getCode() == 0){
                                // 登录成功, 跳转到安全箱文件列表页面
                                Intent intent = new Intent(this, FileListActivity.class);
                                // The file list opens at the safe box root path.
                                intent.putExtra("path", "safebox/");
                                startActivity(intent);
                                // This screen is finished so back from the file list skips the
                                // password prompt.
                                finish();
                            } else if(response.getCode() == HttpErrorNo.ERROR_SAFEBOX_SECRET){
                                mTvErrorTip.setVisibility(View.VISIBLE);
                                errorCount++;
                                // The first wrong attempt shows only the error tip; the second and
                                // later ones also show the hint from the response data, e.g.
                                // errorCount 2 shows it.
                                if(errorCount >= 2){
                                    mTvSecertTip.setVisibility(View.VISIBLE);
                                    mTvSecertTip.setText(String.format(getString(R.string.safebox_set_secret_tip_format), response.getData().getHint()));
                                }
                            }else {
                                // Codes other than success and wrong password only toast; the
                                // error count is unchanged.
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        },
                        throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable))));

    }
}
