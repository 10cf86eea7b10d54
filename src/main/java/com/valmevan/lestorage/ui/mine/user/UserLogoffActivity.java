/*
 * Runs the account logoff request behind two gates. First, tapping the agreement row ticks or
 * unticks the checkbox and enables or disables the logoff button to match. Second, the button
 * opens a dialog that must be answered by typing a set phrase exactly. A correct phrase calls
 * logoff, which sends an empty parameter map to the device API on an IO thread. On code 0 it shows
 * a success toast and goes to the start screen; any other code, or a thrown error, only shows a
 * toast. ClickUtils screens every tap before either action runs.
 */
package com.valmevan.lestorage.ui.mine.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.DialogGravity;
import com.alvoza.midialog.DialogInputType;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.ClickUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;

public class UserLogoffActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UserLogOffActivity";
    private Button mLogoffBtn;
    private CheckBox mAgreeCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_logoff);
        initView();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.user_logoff);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        // The button and the agreement row both send clicks to this activity's onClick; the
        // checkbox itself gets no listener here.
        mLogoffBtn = $(R.id.btn_logoff, this);
        mAgreeCheckBox = $(R.id.checkbox_agree);
        // Kept only to register the click; the row, not the checkbox, drives the toggle.
        LinearLayout agreeLayout = $(R.id.layout_agree, this);
    }

    @Override
    public void onClick(View view) {
        // Taps that ClickUtils.isNormalClick rejects are ignored for both the button and the row.
        if(!ClickUtils.isNormalClick()){
            return;
        }
        int viewId = view.getId();
        if(viewId == R.id.btn_logoff){
            showLogoffDialog();
        }
        else if(viewId == R.id.layout_agree){
            // Keeps the checkbox and the button in step. For example, unchecked plus one tap gives
            // checked with the button enabled; a second tap gives unchecked with the button
            // disabled.
            mAgreeCheckBox.setChecked(!mAgreeCheckBox.isChecked());
            if(mAgreeCheckBox.isChecked()){
                mLogoffBtn.setEnabled(true);
            }
            else {
                mLogoffBtn.setEnabled(false);
            }
        }
    }

    private void showLogoffDialog(){
        new LenovoDialog.Builder(this)
                .title(R.string.user_logoff_sure_title)
                .promptGravity(DialogGravity.LEFT)
                .prompt(R.string.user_logoff_sure)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .inputType(DialogInputType.NORMAL)
                .input(getString(R.string.user_logoff_sure_input), "", false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull LenovoDialog dialog, CharSequence input) {
                        // The dialog closes before the check, so after a wrong phrase the user
                        // must tap the logoff button again.
                        dialog.dismiss();
                        // The user must type the confirmation text exactly to proceed
                        if (input.toString().equals(getResources().getString(R.string.user_logoff_sure_input))) {
                            logoff();
                        } else {
                            ToastHelper.showToast(R.string.unbind_input_error);
                        }
                    }
                }).show();
    }

    private void logoff(){
        // The map stays empty, so the request carries no parameters of its own.
        HashMap<String, Object> params = new HashMap<>();
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.logoff(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if(response.getCode() == 0){
                        ToastHelper.showToast(R.string.user_logoff_success);
                        // The app leaves this screen only after the server answers with code 0.
                        gotoStartActivity();
                    } else {
                        // Server-side failures are described from the response's own code and
                        // message.
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                },throwable -> {
                    // Transport or parsing errors show a toast and leave the user on this screen.
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }


}
