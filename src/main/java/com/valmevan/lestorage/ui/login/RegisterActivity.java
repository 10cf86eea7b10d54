/*
 * Collects a phone number and an SMS code to either register or reset an account, then hands both
 * to AccountMMSetActivity. Tapping the get-code text validates the phone and calls sendSms. A good
 * reply stores the sid and starts a 60-second countdown. The Next button checks the phone, the
 * code and that sid is set before forwarding them. The isRegister flag, read from the launching
 * intent, picks the title, the action number sent with the SMS request and the flag passed to the
 * next screen. The click handler, sendSms's callbacks and the countdown share isCountingDown, so
 * only one request or countdown is active at a time.
 */
package com.valmevan.lestorage.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.SmsRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity {

    private EditText etPhone,etCode;
    private TextView tvGetCode;
    private Button btnNext;
    /**
     * Kept so onDestroy can cancel it; it stays null until the first successful send.
     */
    private CountDownTimer countDownTimer;
    /**
     * True from the tap that sends until a failed reply or the 60-second timer finishes. While it
     * is true, tapping tvGetCode still validates the phone but sends nothing.
     */
    private boolean isCountingDown = false;

    /**
     * Defaults to true when the intent lacks the extra. True sends action 1 and shows the register
     * title; false sends action 2 and shows the reset title.
     */
    private boolean isRegister=true;
    /**
     * Set only from a successful SMS reply. Next refuses to continue while it is empty, so a code
     * typed before any send is not forwarded.
     */
    private String sid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Intent mIntent = getIntent();
        if (mIntent != null) {
            isRegister = mIntent.getBooleanExtra("isRegister", true);
        }
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so onTick and onFinish do not keep updating tvGetCode after the activity
        // is gone. The null check covers the case where no SMS was ever sent.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void initView() {
        ((TextView) $(R.id.tv_title)).setText(isRegister ? R.string.register_account: R.string.reset_account);

        ImageView backImg = $(R.id.iv_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 查找输入框
        etPhone = $(R.id.editText_phone_number);
        etCode = $(R.id.editText_verification_code);

        // 添加文本变化监听器
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both watchers run the same check, so Next is enabled only while both fields hold
                // text.
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // 设置获取验证码按钮点击事件
        tvGetCode = $(R.id.tv_get_code);
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPhone.getText().toString();
                if(EmptyUtils.isEmpty(phone)){
                    ToastHelper.showToast(R.string.hint_phone_number);
                    return;
                }
                if(!Utils.isValidPhoneNumber(phone)){
                    ToastHelper.showToast(R.string.login_phone_number_invalid);
                    return;
                }
                // The flag is raised before the request goes out, so a second tap sends nothing
                // while the reply is pending or the timer runs. sendSms lowers the flag again on
                // failure.
                if (!isCountingDown) {
                    // 发送验证码
                    isCountingDown = true;
                    sendSms(phone);
                }
            }
        });

        // 设置“下一步”按钮点击事件
        btnNext = $(R.id.button_next, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPhone.getText().toString();
                if(EmptyUtils.isEmpty(phone)){
                    ToastHelper.showToast(R.string.hint_phone_number);
                    return;
                }
                if(!Utils.isValidPhoneNumber(phone)){
                    ToastHelper.showToast(R.string.login_phone_number_invalid);
                    return;
                }
                String code = etCode.getText().toString();
                if( EmptyUtils.isEmpty(code)){
                    ToastHelper.showToast(R.string.hint_verification_code);
                    return;
                }
                // An empty sid means no send has succeeded yet on this screen.
                if( EmptyUtils.isEmpty(sid)){
                    ToastHelper.showToast(R.string.login_phone_code_invalid);
                    return;
                }

                Intent intent = new Intent(RegisterActivity.this, AccountMMSetActivity.class);
                intent.putExtra("sid", sid);
                intent.putExtra("phone", phone);
                intent.putExtra("code", code);
                intent.putExtra("isRegister", isRegister);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so pressing back on the next
                // screen skips it.
                finish();
            }
        });
        // Starts disabled; updateButtonState enables it once both fields hold text.
        btnNext.setEnabled(false);
    }

    private void startCountdown() {
        tvGetCode.setEnabled(false); // 禁用获取验证码按钮
        // Runs for 60 s in 1 s steps. Integer division truncates the remaining time, so 42,500 ms
        // left shows "42 s".
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                tvGetCode.setText(millisUntilFinished / 1000 + " s");
            }

            public void onFinish() {
                tvGetCode.setEnabled(true); // 启用获取验证码按钮
                tvGetCode.setText(getString(R.string.login_get_code)); // 恢复按钮文本
                isCountingDown = false;
            }
        }.start();
        isCountingDown = true;
    }

    /**
     * Trimming makes whitespace-only input count as empty. The Next click handler still runs the
     * full phone and code checks.
     */
    private void updateButtonState() {
        // 检查手机号和验证码输入框是否有内容
        boolean isPhoneFilled = !etPhone.getText().toString().trim().isEmpty();
        boolean isCodeFilled = !etCode.getText().toString().trim().isEmpty();

        // 如果两个输入框都有内容，启用按钮；否则禁用
        btnNext.setEnabled(isPhoneFilled && isCodeFilled);
    }

    /**
     * 发送短信验证码
     *
     * @param phone 手机号
     */
    private void sendSms(String phone) {
        Map<String, Object> mParam = new HashMap<>();
        mParam.put("phone", phone);
        mParam.put("nation", "+86");
        // The country code is fixed at +86. The action is 1 when registering and 2 when resetting.
        mParam.put("action", isRegister?1:2);
        ServiceApi mServiceApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        // The request runs on an IO thread and both callbacks run on the main thread, so they can
        // update views and fields directly. The subscription is kept in compositeDisposable from
        // BaseActivity.
        compositeDisposable.add(
                mServiceApi.sendSms(mParam)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    // Only code 0 with non-null data stores sid and starts the
                                    // countdown. Any other outcome shows a toast and makes the
                                    // button usable again.
                                    if(response.getCode()==0){
                                        SmsRespData data = response.getData();
                                        if(data != null){
                                            sid = data.getSid();
                                            startCountdown();
                                            ToastHelper.showToast(getString(R.string.send_sms_success));
                                        }else{
                                            isCountingDown = false;
                                            ToastHelper.showToast(getString(R.string.send_sms_failed));
                                        }
                                    }else{
                                        isCountingDown = false;
                                        ToastHelper.showToast(response.getMsg());
                                    }
                                },
                                throwable -> {
                                    // Any error signalled by the request also clears the flag, so
                                    // the user can tap again.
                                    isCountingDown = false;
                                    ToastHelper.showToast(getString(R.string.send_sms_failed));
                                }
                        )
        );
    }
}
