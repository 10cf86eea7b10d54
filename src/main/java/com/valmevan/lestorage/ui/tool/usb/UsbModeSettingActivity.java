/*
 * Form for setting up USB mode: the user picks a file system type and a size in whole GB, and
 * confirming sends mode "1" with these values. onResume fetches disk info and sets maxSpace to 80%
 * of the free space in whole GB. The text watcher and the fetch result both enable the button only
 * when 0 < mSpace ≤ maxSpace, so whichever of them runs last decides. A successful request
 * finishes the screen, and UsbModeActivity then refetches on resume. A touch outside the focused
 * EditText hides the keyboard.
 */
package com.valmevan.lestorage.ui.tool.usb;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.DiskInfoRespData;
import com.valmevan.lestorage.model.device.bean.usbdisk.UsbModeOption;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.InputMethodUtils;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.dialog.UsbModeSelectDialog;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * usb模式配置
 */

public class UsbModeSettingActivity extends BaseActivity {

    private static final String TAG = "UsbModeSettingActivity";

    /**
     * maxSpace is the GB limit from getSataSpace, and 0 until that fetch succeeds; mSpace is the
     * last size parsed from the input, in GB.
     */
    private int maxSpace, mSpace;
    /**
     * Total minus used from the disk info; getMaxSize treats the 80% share of it as bytes.
     */
    private long free;
    /**
     * Starts as EXFAT and is replaced by the name picked in the type dialog.
     */
    private String mType = "EXFAT";

    private TextView tvFreeSpace, tvType;
    private EditText editSpace;
    private Button btn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarColor(R.color.bg_f9f9f9).init();
        setContentView(R.layout.activity_usb_mode_setting);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSataSpace();
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.usb_mode_set);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
    }

    private void initView() {
        initTitleLayout();

        tvFreeSpace = $(R.id.tv_space_free);
        tvType = $(R.id.tv_usb_mode_type);
        editSpace = $(R.id.edit_space);
        editSpace.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String trim = editSpace.getText().toString().trim();
                if (EmptyUtils.isEmpty(trim)) {
                    setBtnEnable(false);
                } else {
                    // Example: with maxSpace 40, typing "50" disables the button and "40" enables
                    // it; "0" disables it.
                    mSpace = Integer.parseInt(trim);
                    setBtnEnable(maxSpace > 0 && mSpace > 0 && mSpace <= maxSpace);
                }
            }
        });

        $(R.id.layout_type, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypeSelectDialog();
            }
        });
        // Shows the default type so the label matches mType before any pick is made.
        setType("EXFAT");

        btn = $(R.id.btn_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUsbMode();
            }
        });
        // Disabled until a valid size is typed and a limit is known.
        setBtnEnable(false);
    }

    private void setType(String type) {
        mType = type;
        tvType.setText(type);
    }

    private void showTypeSelectDialog() {
        UsbModeSelectDialog usbModeSelectDialog = new UsbModeSelectDialog(this);
        usbModeSelectDialog.setOnItemClickListener(new UsbModeSelectDialog.OnItemClickListener() {
            @Override
            public void onClick(UsbModeOption option) {
                usbModeSelectDialog.dismiss();
                setType(option.getName());
            }
        });
        usbModeSelectDialog.show();
    }

    /**
     * Dims the button to half opacity and turns off both clickable and enabled, so a disabled
     * button also looks inactive.
     */
    private void setBtnEnable(boolean enable) {
        btn.setAlpha(enable ? 1.0f : 0.5f);
        btn.setClickable(enable);
        btn.setEnabled(enable);
    }

    private void setUsbMode() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        showLoading(R.string.loading, false);
        Map<String, Object> map = new HashMap<>();
        map.put("mode", "1");
        map.put("type", mType);
        // The size goes out as text with a unit, for example 25 becomes "25GB".
        map.put("size", mSpace + "GB");
        DeviceAPI deviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(
                deviceRetrofit.confUsbMode(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(this::dismissLoading)
                        .subscribe(response -> {
                            if (response.getCode() == 0) {
                                dismissLoading();
                                // Closing returns to UsbModeActivity, whose onResume refetches and
                                // shows the new mode.
                                finish();
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        }, e -> {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                        })
        );
    }

    private void getSataSpace() {
        if (!LoginManage.getInstance().isLogin()) {
            return;
        }
        DeviceAPI deviceRetrofit = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(
                deviceRetrofit.getDiskInfo()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            if (response.getCode() == 0) {
                                DiskInfoRespData.Space space = response.getData().getSpace();
                                if (space != null) {
                                    free = space.getTotal() - space.getUsed();
                                    // Example: total 500 GiB and used 100 GiB leave 429496729600
                                    // bytes free; 80% is 343597383680, so maxSpace is 320.
                                    double limit = free * 0.8;
                                    maxSpace = getMaxSize(limit);
                                    String trim = editSpace.getText().toString().trim();
                                    // Checks again with the current input, because the user may
                                    // have typed before the limit arrived, when maxSpace was still
                                    // 0.
                                    setBtnEnable(!EmptyUtils.isEmpty(trim) && maxSpace > 0 && mSpace > 0 && mSpace <= maxSpace);
                                    editSpace.setHint(String.format(getString(R.string.usb_mode_space_input_limit), maxSpace));
                                    tvFreeSpace.setText(String.format(getString(R.string.usb_mode_free_space), Utils.formatSize(free)));
                                }
                            } else {
                                ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                            }
                        }, e -> {
                            ToastHelper.showToast(HttpErrorNo.getErrorMsg(e));
                        })
        );
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // Only a press that lands outside the focused EditText hides the keyboard; taps inside
            // it keep typing undisturbed.
            if (isShouldHideKeyBord(v, ev)) {
                InputMethodUtils.hideKeyboard(v);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the view is an EditText and the touch is outside its window-space
     * bounds; edges count as outside, and any other view, including null, gives false.
     */
    public static boolean isShouldHideKeyBord(View view, MotionEvent event) {
        if (view instanceof EditText) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int right = left + view.getWidth();
            int bottom = top + view.getHeight();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * Floors number divided by 2^30; anything under one GiB gives 0, which keeps the confirm
     * button disabled. Example: 2040109465.6 gives 1.
     */
    public int getMaxSize(double number) {
        int max;
        long GB = 1073741824;
        if (number >= GB) {
            max = (int) (number / GB);
        } else {
            max = 0;
        }
        return max;
    }

}
