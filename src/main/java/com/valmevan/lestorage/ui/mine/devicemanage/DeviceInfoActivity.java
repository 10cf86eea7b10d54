/*
 * Shows a read-only list of details about the connected device, filled from two device API calls.
 * initView binds the rows once in onCreate and puts fixed CPU and memory text into two of them.
 * Each onResume then calls getDeviceInfo and getHardware, which run on the io scheduler and
 * deliver on the main thread. They write into the rows only when the response code is 0 and its
 * data is non-null. The two requests are independent, so either set of rows can fill while the
 * other fails, and a thrown error from either shows a toast.
 */
package com.valmevan.lestorage.ui.mine.devicemanage;

import android.os.Bundle;
import android.view.View;

import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.device.api.DeviceAPI;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;
import com.valmevan.lestorage.model.server.bean.HardwareRespData;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.CustomItemView;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * 设备信息
 *
 */
public class DeviceInfoActivity extends BaseActivity {
    private CustomItemView mProductView;//产品型号
    private CustomItemView mModelView;//型号
    private CustomItemView mSnView;//设备SN号
    private CustomItemView mMacView;//MAC地址
    private CustomItemView mIpView;//IP地址
    private CustomItemView mCpuView;//CPU
    private CustomItemView mMemoryView;//内存
    private CustomItemView mMcuVersionView;//MCU版本

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both requests are sent again on every resume, so the rows refresh whenever the screen
        // returns to the foreground; each subscription is added to compositeDisposable.
        getDeviceInfo();
        getHardware();
    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.device_manage_info);
        mTitleLayout.setTvLineVisibility(View.VISIBLE);
        mTitleLayout.setOnClickBack(this);
        mProductView = $(R.id.layout_device_product);
        mModelView = $(R.id.layout_device_model);
        mSnView = $(R.id.layout_device_sn);
        mMacView = $(R.id.layout_device_mac);
        mIpView = $(R.id.layout_device_ip);
        mCpuView = $(R.id.layout_device_cpu);
        mMemoryView = $(R.id.layout_device_memory);
        mMcuVersionView = $(R.id.layout_device_mcu);

        // These fixed values stay in the CPU and memory rows until getHardware gets code 0 with
        // data, which replaces them with the models the device reports.
        mCpuView.setInfo("Spacemit(R) X60 1.6GHz 8核");
        mMemoryView.setInfo("4G");
    }

    /**
     * 获取设备信息
     */
    private void getDeviceInfo() {
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getDeviceInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    // Only code 0 updates the rows; any other code is dropped without a message,
                    // so the rows keep whatever they showed before.
                    if (baseResponse.getCode() == 0) {
                        DeviceRespData deviceInfo = baseResponse.getData();
                        if (deviceInfo != null) {
                            mProductView.setInfo(deviceInfo.getProduct());
                            mModelView.setInfo(deviceInfo.getModel());
                            mSnView.setInfo(deviceInfo.getSn());
                            mMacView.setInfo(deviceInfo.getMac());
                            mIpView.setInfo(deviceInfo.getLanIp());
                        }
                    }
                }, throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable))));
    }

    /**
     * 获取设备硬件信息
     */
    private void getHardware() {
        DeviceAPI deviceAPI = RetrofitManager.getDeviceRetrofit(DeviceAPI.class);
        compositeDisposable.add(deviceAPI.getDeviceHardware()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(baseResponse -> {
                    if (baseResponse.getCode() == 0) {
                        HardwareRespData hardwareInfo = baseResponse.getData();
                        if (hardwareInfo != null) {
                            String cpuModel = hardwareInfo.getCpu().getModel();
                            String memoryModel = hardwareInfo.getMem().getModel();
                            mCpuView.setInfo(cpuModel);
                            mMemoryView.setInfo(memoryModel);
                            // The MCU row is written only when an MCU entry exists and its version
                            // is non-empty; otherwise it keeps its current text rather than being
                            // blanked.
                            if (hardwareInfo.getMcu() != null && !EmptyUtils.isEmpty(hardwareInfo.getMcu().getVersion()))
                                mMcuVersionView.setInfo(hardwareInfo.getMcu().getVersion());
                        }
                    }
                }, throwable -> ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable))));
    }
}
