/*
 * Collects a new mm twice, checks the two entries, then either registers the account or resets the
 * mm through the server, depending on the isRegister extra. onCreate copies phone, sid, code and
 * isRegister from the launching intent into fields, and initView wires the views. The back arrow
 * closes the screen, both text watchers keep the complete button enabled only while each field
 * holds non-blank text, and the eye icons flip masking. The complete button validates locally,
 * then hands the mm to doRegister or modify, which both send it with the stored phone, sid and
 * code and report the outcome by toast.
 */
package com.valmevan.lestorage.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class AccountMMSetActivity extends BaseActivity {

    /**
     * Read from the launching intent in onCreate and sent unchanged with each server request; any
     * of them is null if that extra was not supplied.
     */
    private String phone, sid, code;
    /**
     * Chooses both the title and which request the complete button sends; a missing extra counts
     * as true, so the screen defaults to registration.
     */
    private boolean isRegister = true;
    private EditText etMm, etMmAgain;
    private Button btnComplete;
    private ImageView ivShowHideMm, ivShowHideMmAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_mm_setting);
        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        sid = intent.getStringExtra("sid");
        code = intent.getStringExtra("code");
        isRegister = intent.getBooleanExtra("isRegister", true);
        // initView must run after the fields are filled because the title is picked from
        // isRegister.
        initView();
    }

    private void initView() {
        ((TextView) $(R.id.tv_title)).setText(isRegister ? R.string.register_account : R.string.reset_account);
        etMm = $(R.id.editText_mm);
        etMmAgain = $(R.id.editText_mm_again);
        ImageView ivBack = $(R.id.iv_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnComplete = $(R.id.button_complete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and stop at the first failure, so only one toast
                // shows: empty first entry, empty second entry, mismatch, then the format rule;
                // the text is not trimmed here, so spaces count.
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
                // The format check runs only on matching entries: the whole text must be 8 to 20
                // characters, each an ASCII letter, digit or punctuation mark, so "abc12345"
                // passes while "abc 1234" (space) or a 7-character entry fails.
                if (!mm.equals(mmAgain)) {
                    ToastHelper.showToast(R.string.setting_mm_not_same);
                    return;
                }else if(!mm.matches("^[a-zA-Z0-9\\p{Punct}]{8,20}$")
                ){
                    ToastHelper.showToast(R.string.setting_mm_tip);
                    return;
                }
                if (isRegister) {
                    doRegister(mm);
                }else{
                    modify(mm);
                }
            }
        });

        // Both watchers call updateButtonState on every change, so the button follows the current
        // content of the two fields.
        etMm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etMmAgain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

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
    }

    /**
     * Enables the complete button only when both fields hold more than whitespace; because of the
     * trim, an entry of "   " still leaves it disabled.
     */
    private void updateButtonState() {
        String password1 = etMm.getText().toString().trim();
        String password2 = etMmAgain.getText().toString().trim();
        boolean isButtonEnabled = !password1.isEmpty() && !password2.isEmpty();
        btnComplete.setEnabled(isButtonEnabled);
    }

    /**
     * Flips one field between visible and masked text and swaps its icon; a field counts as
     * visible only when both the text class bits and the visible-password variation bits are set,
     * so any other input type, including the masked one, is switched to visible.
     */
    private void toggleShowHideMM(EditText editText, ImageView imageView) {
        // Setting the input type can move the caret, so its position is saved here and restored at
        // the end.
        int cursorPosition = editText.getSelectionStart();
        if ((editText.getInputType() & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT &&
                (editText.getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            imageView.setImageResource(R.drawable.icon_mm_hide);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            imageView.setImageResource(R.drawable.icon_mm_show);
        }
        editText.setSelection(cursorPosition);
    }


    /**
     * Sends the registration request on the io scheduler and handles its single result on the main
     * thread.
     */
    private void doRegister(String psd) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        // The nation value is fixed; modify and the account login send the same value.
        params.put("nation", "+86");
        params.put("sid", sid);
        params.put("code", code);
        params.put("psd", psd);
        ServiceApi serviceApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        Disposable disposable = serviceApi.register(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((baseResponse, throwable) -> {
                    // The two-argument callback receives either an error or a response; transport
                    // failures and non-zero server codes both end in a toast built by HttpErrorNo.
                    if (throwable != null) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                    } else if (baseResponse != null) {
                        if (baseResponse.getCode() == 0) {
                            ToastHelper.showToast(R.string.register_success);
                            Intent intent = new Intent(this, LoginActivity.class);
                            // These flags clear the current task, so the login screen starts as
                            // its only activity and this screen and those before it leave the back
                            // stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                        }
                    }
                });
        // Kept in the inherited compositeDisposable so this subscription can be disposed together
        // with the others.
        compositeDisposable.add(disposable);
    }



    /**
     * Sends the same fields as doRegister to the reset endpoint; on code 0 it only closes this
     * screen instead of restarting at login.
     */
    private void modify(String psd) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("nation", "+86");
        params.put("sid", sid);
        params.put("code", code);
        params.put("psd", psd);
        ServiceApi serviceApi = RetrofitManager.getServerRetrofit(ServiceApi.class);
        Disposable disposable = serviceApi.modifyPsd(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        baseResponse -> {
                            if (baseResponse.getCode() == 0) {
                                ToastHelper.showToast(getString(R.string.user_modify_pwd_success));
                                finish();
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(baseResponse.getCode(), baseResponse.getMsg()));
                            }
                        },
                        throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable))
                );
        compositeDisposable.add(disposable);
    }
}
