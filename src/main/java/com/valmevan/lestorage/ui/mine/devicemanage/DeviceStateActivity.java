/*
 * Fills a list of CustomItemView rows with device readings. onCreate only binds the title bar and
 * the seven rows. onResume sends two independent device API requests, one for the battery and one
 * for the status. Each runs on the io scheduler, is handled on the main thread and is kept in
 * compositeDisposable. A network error shows a toast and leaves the rows as they were.
 */
package com.valmevan.lestorage.ui.mine.devicemanage;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.device.bean.DeviceStatusResp;
import com.valmevan.lestorage.model.device.bean.PowerInfo;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.Utils;
import com.valmevan.lestorage.widget.CustomItemView;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * 设备状态: the battery of the device and its running state (disk temperature, CPU and memory
 * usage, transfer speeds, running time), read again on every resume.
 */
public class DeviceStateActivity extends BaseActivity {
    private CustomItemView mPowerView;
    private CustomItemView mTemperatureView;
    private CustomItemView mCpuView;
    private CustomItemView mMemoryView;
    private CustomItemView mUploadView;
    private CustomItemView mDownloadView;
    private CustomItemView mTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_state);
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.device_manage_status);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
        mPowerView = $(R.id.layout_device_power);
        mTemperatureView = $(R.id.layout_device_temperature);
        mCpuView = $(R.id.layout_device_cpu);
        mMemoryView = $(R.id.layout_device_memory);
        mUploadView = $(R.id.layout_device_upload);
        mDownloadView = $(R.id.layout_device_download);
        mTimeView = $(R.id.layout_device_time);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both requests are sent again on every resume, so the rows refresh whenever the screen
        // comes back.
        getPower();
        getDeviceStatus();
    }

    private void getPower() {
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getPower()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    PowerInfo power = response.getData();
                    if (response.getCode() == 0 && power != null) {
                        // Level 80 becomes "80%"; while charging, that text is put into the
                        // device_power_in_fmt string.
                        String level = power.getLevel() + "%";
                        mPowerView.setInfo(power.isCharging() ? getString(R.string.device_power_in_fmt, level) : level);
                    }
                }, throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable))));
    }

    private void getDeviceStatus() {
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getDeviceStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    DeviceStatusResp status = response.getData();
                    // A non-zero code or missing data is dropped without a message; only thrown
                    // errors reach the toast.
                    if (response.getCode() == 0 && status != null) {
                        // Temperature, CPU and memory are shown as given, with only a unit or %
                        // appended.
                        mTemperatureView.setInfo(status.getTemperature() + "℃");
                        mCpuView.setInfo(status.getCpu() + "%");
                        mMemoryView.setInfo(status.getMemory() + "%");
                        // Speeds are formatted by Utils.formatSize and shown per second.
                        mUploadView.setInfo(Utils.formatSize(status.getUpload()) + "/s");
                        mDownloadView.setInfo(Utils.formatSize(status.getDownload()) + "/s");
                        // formatElapsedTime reads seconds and gives MM:SS or H:MM:SS, so 3725
                        // becomes "1:02:05".
                        mTimeView.setInfo(DateUtils.formatElapsedTime(status.getUptime()));
                    }
                }, throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable))));
    }
}
