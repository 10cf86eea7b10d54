/*
 * Runs a three-step flow against the device API. checkUpgrade asks for newer firmware,
 * installUpgrade sends its version, and pollStatus reads the state every two seconds and drives
 * the bar and percentage. mVersionInfo is set only by a successful check and is what
 * installUpgrade needs. mStatusPoll holds the single polling chain, which both check and install
 * may start. Each request runs on the io scheduler, reports on the main thread and is kept in
 * compositeDisposable.
 */
package com.valmevan.lestorage.ui.mine.devicemanage;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.LoginManage;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.DeviceVersionInfo;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 设备升级: checks the device for a new firmware, installs it on request and follows the progress.
 * Opened from the upgrade dialog of MainActivity (isFromMainViews) the install starts at once.
 * The status reply carries "status" (upgrading / success / failed) and "progress" (0-100).
 */
public class DeviceUpgradeActivity extends BaseActivity {

    private TextView mCurVersionTv, mLatestVersionTv, mContentTv, mPercentTv;
    private View mStatusLayout;
    private ProgressBar mProgressBar;
    private Button mUpgradeBtn;
    private DeviceVersionInfo mVersionInfo;
    private Disposable mStatusPoll;
    private boolean isFromMainViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_upgrade);
        // Read before checkUpgrade, whose reply uses this flag to decide whether to install
        // without a tap.
        isFromMainViews = getIntent().getBooleanExtra("isFromMainViews", false);
        initView();
        checkUpgrade();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.device_manage_upgrade);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);

        mCurVersionTv = $(R.id.tv_cur_version);
        mLatestVersionTv = $(R.id.tv_latest_version);
        mContentTv = $(R.id.txt_content);
        mStatusLayout = $(R.id.layout_upgrade_status);
        mProgressBar = $(R.id.upgrade_progress);
        mPercentTv = $(R.id.tv_percent);
        // Binds the confirm button to installUpgrade; checkUpgrade shows it when a newer version
        // is found.
        mUpgradeBtn = $(R.id.btn_confirm, v -> installUpgrade());

        // Device info may be absent, and then the current version line is left unset.
        if (LoginManage.getInstance().getDeviceInfo() != null) {
            mCurVersionTv.setText(String.format(getString(R.string.device_version_format),
                    LoginManage.getInstance().getDeviceInfo().getVersion()));
        }
        // Placeholder until the reply to checkUpgrade replaces it, which each of its branches
        // does.
        mLatestVersionTv.setText(R.string.device_checking);
    }

    private void checkUpgrade() {
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.checkUpgrade()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Code 0 with data means a newer version exists. It is stored for
                    // installUpgrade and shown with its log lines joined by newlines, and the
                    // button appears.
                    if (response.getCode() == 0 && response.getData() != null) {
                        mVersionInfo = response.getData();
                        mLatestVersionTv.setText(String.format(getString(R.string.device_version_new_format),
                                mVersionInfo.getVersion()));
                        if (!EmptyUtils.isEmpty(mVersionInfo.getLog())) {
                            mContentTv.setText(String.join("\n", mVersionInfo.getLog()));
                        }
                        mUpgradeBtn.setVisibility(View.VISIBLE);
                        if (isFromMainViews) {
                            installUpgrade();
                        }
                    } else if (response.getCode() == HttpErrorNo.ERROR_UPGRADE_ING) {
                        mLatestVersionTv.setText(R.string.device_upgrading);
                        pollStatus();
                    } else if (response.getCode() == HttpErrorNo.ERROR_NO_UPGRADE_VERSION || response.getCode() == 0) {
                        mLatestVersionTv.setText(R.string.device_latest_version);
                    } else {
                        mLatestVersionTv.setText("");
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, throwable -> {
                    mLatestVersionTv.setText("");
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }

    private void installUpgrade() {
        // Does nothing until checkUpgrade has stored a version.
        if (mVersionInfo == null) return;
        // Hidden while the request runs so it cannot be sent twice; both failure paths show it
        // again.
        mUpgradeBtn.setVisibility(View.GONE);
        Map<String, Object> map = new HashMap<>();
        // The request body is {"version": <latest version>}.
        map.put("version", mVersionInfo.getVersion());
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.installUpgrade(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A reply saying an upgrade is already running is accepted like a started one,
                    // so either reply moves on to polling.
                    if (response.getCode() == 0 || response.getCode() == HttpErrorNo.ERROR_UPGRADE_ING) {
                        mLatestVersionTv.setText(R.string.device_upgrading);
                        pollStatus();
                    } else {
                        mUpgradeBtn.setVisibility(View.VISIBLE);
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }, throwable -> {
                    mUpgradeBtn.setVisibility(View.VISIBLE);
                    ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                }));
    }

    /**
     * Asks for the upgrade state every 2 s until it succeeds or fails.
     */
    private void pollStatus() {
        // Only one polling chain runs at a time: a call while it is live returns at once, so check
        // and install cannot both poll.
        if (mStatusPoll != null && !mStatusPoll.isDisposed()) return;
        mStatusLayout.setVisibility(View.VISIBLE);
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        // The first tick comes at 0 s, then one every 2 s.
        mStatusPoll = Observable.interval(0, 2, TimeUnit.SECONDS)
                .flatMapMaybe(i -> deviceAPI.getUpgradeStatus().subscribeOn(Schedulers.io()).toMaybe().onErrorComplete())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Replies with a non-zero code, or with data that is not a Map, are skipped
                    // until the next tick.
                    if (response.getCode() != 0 || !(response.getData() instanceof Map)) return;
                    Map<?, ?> data = (Map<?, ?>) response.getData();
                    Object progress = data.get("progress");
                    // Any Number is accepted and truncated, so 42.7 shows as 42 and "42%".
                    if (progress instanceof Number) {
                        mProgressBar.setProgress(((Number) progress).intValue());
                        mPercentTv.setText(((Number) progress).intValue() + "%");
                    }
                    Object status = data.get("status");
                    if ("success".equals(status)) {
                        // Disposing from inside its own subscriber stops further ticks; the status
                        // layout stays visible at the last progress.
                        mStatusPoll.dispose();
                        if (mVersionInfo != null && LoginManage.getInstance().getDeviceInfo() != null) {
                            // Updates the cached device version in LoginManage as well as the
                            // label, when both the new version and the device info are known.
                            LoginManage.getInstance().getDeviceInfo().setVersion(mVersionInfo.getVersion());
                            mCurVersionTv.setText(String.format(getString(R.string.device_version_format), mVersionInfo.getVersion()));
                        }
                        mLatestVersionTv.setText(R.string.device_upgrade_success);
                        ToastHelper.showToast(R.string.device_upgrade_success);
                    } else if ("failed".equals(status)) {
                        mStatusPoll.dispose();
                        mStatusLayout.setVisibility(View.GONE);
                        mLatestVersionTv.setText(R.string.device_upgrade_failed);
                        ToastHelper.showToast(R.string.device_upgrade_failed);
                        // The button returns only if a version was stored, so an upgrade that was
                        // already running at check time cannot be retried from here.
                        mUpgradeBtn.setVisibility(mVersionInfo != null ? View.VISIBLE : View.GONE);
                    }
                }, throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable)));
        compositeDisposable.add(mStatusPoll);
    }
}
