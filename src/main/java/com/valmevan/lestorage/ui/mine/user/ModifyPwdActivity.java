/*
 * Changes the signed-in user's password, confirmed by an SMS code sent to the account's phone.
 * Both the "get code" and "complete" taps run the same checks first: the two password fields are
 * non-empty, they are equal, and the password matches the allowed pattern. Sending a code stores
 * the server's sid and starts a 60-second lock on the button, with isCountingDown blocking repeat
 * sends. The final request posts phone, sid, code and the new password together. It closes the
 * screen on success and shows a toast otherwise.
 */
package com.valmevan.lestorage.ui.mine.user;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.SmsRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录用户修改登录密码
 */
public class ModifyPwdActivity extends BaseActivity {

    private AppCompatEditText etMm;
    private AppCompatEditText etMmAgain;
    private AppCompatEditText etCode;
    private ImageView ivShowHideMm, ivShowHideMmAgain;
    private TextView tvGetCode;
    /**
     * Created only after a code is sent successfully. It is cancelled in onDestroy so ticks stop
     * updating the view once the screen is gone.
     */
    private CountDownTimer countDownTimer;
    private String phone, code;
    /**
     * Set from the SMS reply and sent with the change request, so the server can pair the code
     * with that send.
     */
    private String sid;
    /**
     * Set to true as soon as a send starts, before any reply arrives. It returns to false on any
     * failure or when the countdown ends, so only one request or countdown runs at a time.
     */
    private boolean isCountingDown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_user_pwd);
        // Without a signed-in user there is no account phone to read below, so the screen closes
        // before any view is set up.
        if (!LoginManage.getInstance().isLogin()) {
            finish();
            return;
        }

        // The account value is used as the phone number for both the SMS and the change request.
        phone = LoginManage.getInstance().getUserInfo().getAccount();
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.user_modify_pwd);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTvRight(R.string.complete);
        mTitleLayout.setTvRightVisibility(View.VISIBLE);
        // The listener is set before the fields below are assigned. This works because it only
        // reads them when tapped, after initView has finished.
        mTitleLayout.setTvRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mm = etMm.getText().toString();
                if (EmptyUtils.isEmpty(mm)) {
                    ToastHelper.showToast(R.string.hint_input_mm);
                    return;
                }

                String mmAgain = etMmAgain.getText().toString();
                if (EmptyUtils.isEmpty(mmAgain)) {
                    ToastHelper.showToast(R.string.hint_input_mm_again);
                    return;
                }

                if (!mm.equals(mmAgain)) {
                    ToastHelper.showToast(R.string.setting_mm_not_same);
                    return;
                }

                // Example: "abc12345" (8 characters) passes, "abc 12345" fails on the space, and a
                // 21-character password fails on length.
                if (!mm.matches("^[a-zA-Z0-9\\p{Punct}]{8,20}$")) { // 8-20字符 数字/字母/符号
                    ToastHelper.showToast(R.string.setting_mm_tip);
                    return;
                }

                // The code is only checked for being non-empty; whether it is correct is left to
                // the server.
                String code = etCode.getText().toString();
                if (EmptyUtils.isEmpty(code)) {
                    ToastHelper.showToast(R.string.hint_verification_code);
                    return;
                }

                modify(mm, code);
            }
        });
        etMm = $(R.id.edit_pdd);
        etMmAgain = $(R.id.edit_pdd_again);
        etCode = $(R.id.editText_verification_code);
        ivShowHideMm = $(R.id.iv_show_hide_mm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowHideMM(etMm, ivShowHideMm);
            }
        });

        ivShowHideMmAgain = $(R.id.iv_show_hide_mm_again, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShowHideMM(etMmAgain, ivShowHideMmAgain);
            }
        });

        tvGetCode = $(R.id.tv_get_code);
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mm = etMm.getText().toString();
                if (EmptyUtils.isEmpty(mm)) {
                    ToastHelper.showToast(R.string.hint_input_mm);
                    return;
                }

                String mmAgain = etMmAgain.getText().toString();
                if (EmptyUtils.isEmpty(mmAgain)) {
                    ToastHelper.showToast(R.string.hint_input_mm_again);
                    return;
                }

                if (!mm.equals(mmAgain)) {
                    ToastHelper.showToast(R.string.setting_mm_not_same);
                    return;
                }

                // ASCII letters, digits and \p{Punct}, 8 to 20 characters.
                if (!mm.matches("^[a-zA-Z0-9\\p{Punct}]{8,20}$")) { // 8-20字符 数字/字母/符号
                    ToastHelper.showToast(R.string.setting_mm_tip);
                    return;
                }

                // Setting the flag before the call stops a second tap from sending again while the
                // first request is still pending.
                if (!isCountingDown) {
                    isCountingDown = true;
                    sendSms(phone);
                }
            }
        });
    }

    /**
     * 切换显示隐藏密码
     *
     * @param editText  密码输入框
     * @param imageView 显示/隐藏图标
     */
    private void toggleShowHideMM(EditText editText, ImageView imageView) {
        // The caret position is saved first and put back last, so switching between hidden and
        // visible does not move the cursor.
        int index = editText.getSelectionStart();
        // Both the text-class bits and the visible-password variation bits must be set to count as
        // "shown". In that case the field switches to hidden; any other state switches to visible.
        if ((editText.getInputType() & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT &&
                (editText.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            imageView.setImageResource(R.drawable.icon_mm_hide);
        } else {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            imageView.setImageResource(R.drawable.icon_mm_show);
        }
        editText.setSelection(index);
    }

    /**
     * 发送验证码
     *
     * @param phone 用户手机号
     */
    private void sendSms(String phone) {
        // The target phone is always the signed-in account's number, not any typed input.
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("nation", "+86");
        map.put("action", 2);

        ServiceApi api = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(api.sendSms(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    // A code is counted as sent only when the code is 0 and the data carries a
                    // sid. Otherwise the flag is cleared so the user can try again.
                    if (resp.getCode() == 0) {
                        SmsRespData sms = resp.getData();
                        if (sms != null) {
                            this.sid = sms.getSid();
                            startCountdown();
                            ToastHelper.showToast(getString(R.string.send_sms_success));
                        } else {
                            isCountingDown = false;
                            ToastHelper.showToast(getString(R.string.send_sms_failed));
                        }
                    } else {
                        isCountingDown = false;
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg()));
                    }
                }, e -> {
                    isCountingDown = false;
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                })
        );
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        tvGetCode.setEnabled(false);
        // Runs for 60000 ms and ticks every 1000 ms. Each tick shows whole seconds left, so 45000
        // ms remaining shows "45 s".
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvGetCode.setText((millisUntilFinished / 1000) + " s");
            }

            @Override
            public void onFinish() {
                tvGetCode.setEnabled(true);
                tvGetCode.setText(getString(R.string.login_get_code));
                isCountingDown = false;
            }
        }.start();
        // Set again here so the lock holds for the whole countdown, not just during the request.
        isCountingDown = true;
    }

    /**
     * 修改密码
     */
    private void modify(String mm, String verifyCode) {
        // The sid is the value stored by the last successful send. It is sent with the typed code
        // and the new password.
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("nation", "+86");
        map.put("sid", sid);
        map.put("code", verifyCode);
        map.put("psd", mm);

        ServiceApi api = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(api.modifyPsd(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> {
                    // Code 0 closes the screen. Code -1002 gets its own failure string. Any other
                    // code goes through HttpErrorNo.
                    if (resp.getCode() == 0) {
                        ToastHelper.showToast(getString(R.string.user_modify_pwd_success));
                        finish();
                    } else if (resp.getCode() == -1002) {
                        ToastHelper.showToast(getString(R.string.user_modify_pwd_failed));
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(resp.getCode(), resp.getMsg()));
                    }
                }, e -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(e)))
        );
    }
}
