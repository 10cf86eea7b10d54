/*
 * Runs a local network scan for devices and lists them, in one of two modes chosen by the "isBind"
 * intent extra. The ScanDeviceManager listener fills mDeviceList with one entry per SN. When the
 * scan ends, the list is either shown directly or first sent to the server by SN to learn each
 * device's bind status. Tapping an item either starts a bind request (bind mode) or opens
 * OfflineLoginActivity with the device's LAN IP and SN. Scanning starts in onResume and stops in
 * onPause, which also empties the list, so each return to the screen rescans from nothing.
 */
package com.valmevan.lestorage.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.alvoza.midialog.DialogAction;
import com.alvoza.midialog.LenovoDialog;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.constant.HttpErrorNo;
import com.valmevan.lestorage.model.adapter.ScanDeviceAdapter;
import com.valmevan.lestorage.model.scan.OnScanDeviceListener;
import com.valmevan.lestorage.model.scan.ScanDeviceManager;
import com.valmevan.lestorage.model.server.api.ServiceApi;
import com.valmevan.lestorage.model.server.bean.DeviceBindInfo;
import com.valmevan.lestorage.repository.Retrofit.RetrofitManager;
import com.valmevan.lestorage.repository.database.bean.DeviceInfo;
import com.valmevan.lestorage.ui.BaseActivity;
import com.valmevan.lestorage.ui.login.OfflineLoginActivity;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.widget.ScanView;
import com.valmevan.lestorage.widget.toast.ToastHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceScanActivity extends BaseActivity {
    private static final String TAG = "DeviceBindActivity";
    private ScanView scanView;
    private RecyclerView mRecyclerView;
    private ScanDeviceAdapter mAdapter;
    private Button btnRetry;
    private LinearLayout mScanLayout, mEmptyLayout;
    /**
     * Scan results shared by the scan listener, the server response handler and the adapter;
     * onScanning appends to it, getDeviceInfo rebuilds it, and onPause clears it.
     */
    private ArrayList<DeviceInfo> mDeviceList = new ArrayList<>();

    /**
     * Defaults to bind mode; onCreate overwrites it from the intent before initView reads it to
     * pick the title.
     */
    private boolean isBind = true;
    /**
     * Created with the activity as context at field initialization; its callbacks drive all
     * scan-related view changes below.
     */
    private ScanDeviceManager mScanManager = new ScanDeviceManager(this, new OnScanDeviceListener() {
        @Override
        public void onScanStart() {
            startScan();
        }

        @Override
        public void onScanning(String mac, String ip, String sn, String model, String name) {
            // Built for every report but only added when the SN is new and the model check passes.
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setLanIp(ip);
            deviceInfo.setSn(sn);
            deviceInfo.setMac(mac);
            deviceInfo.setModel(model);
            deviceInfo.setName(name);

            // Only FNAS-ONE devices that are not yet listed are added
            boolean scanned = model.equalsIgnoreCase("FNAS-ONE");
            // A repeated SN never adds a second entry; it only refreshes the stored name, and only
            // with a non-empty one, so a later report with name "" keeps the earlier name.
            for (DeviceInfo info : mDeviceList) {
                if (!info.getSn().equals(sn)) {
                    continue;
                }

                if (!EmptyUtils.isEmpty(name)) {
                    info.setName(name);
                }

                scanned = false;
                break;
            }

            if (scanned) {
                mDeviceList.add(deviceInfo);
            }
        }

        @Override
        public void onScanOver(ArrayList list, boolean isStop, boolean isPause) {
            // Runs first so the rotation stops and the retry button appears whatever the outcome;
            // stopScan also shows the list, which the empty branch hides again.
            stopScan();
            if (EmptyUtils.isEmpty(mDeviceList)) {
                mEmptyLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                if (isBind) { // query the bind status of the found devices by SN
                    ArrayList<String> snList = new ArrayList<>();
                    for (DeviceInfo info : mDeviceList) {
                        snList.add(info.getSn());
                    }
                    // In bind mode the list is only refreshed once the server answers; until then
                    // the view keeps whatever the adapter last held.
                    getDeviceInfo(snList);
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    // In scan-only mode every scanned device is shown without a server check.
                    mAdapter.submitList(mDeviceList);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_bind);
        Intent intent = getIntent();
        if (intent != null) {
            // With no intent or no extra, bind mode stays on.
            isBind = intent.getBooleanExtra("isBind", true);
        }

        initView();
        initAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting the manager leads to onScanStart, which switches the screen to the scanning
        // layout.
        mScanManager.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScanManager.stop();
        // Emptying here means results never carry over a pause; the next onResume scan starts from
        // an empty list.
        mDeviceList.clear();
    }

    private void initView() {
        mScanLayout = $(R.id.layout_scan);
        mEmptyLayout = $(R.id.layout_empty);

        scanView = $(R.id.scan_view);
        mRecyclerView = $(R.id.recycler_view);
        // Retry restarts the scan without clearing mDeviceList, so earlier devices stay and
        // repeated SNs only refresh their names.
        btnRetry = $(R.id.button_rescan, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScanManager.start();
            }
        });
        ImageView ivBack = $(R.id.iv_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvTitle = $(R.id.tv_title);
        if (isBind) {
            tvTitle.setText(R.string.device_list_add);
        } else {
            tvTitle.setText(R.string.device_scan);
        }

    }

    private void initAdapter() {
        mAdapter = new ScanDeviceAdapter();
        // The list is still empty here because scanning starts later in onResume; content arrives
        // through submitList.
        mAdapter.addAll(mDeviceList);
        // A grid with span count 1 lays items out in a single column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        mRecyclerView.setAdapter(mAdapter);

        // Only taps on the item's iv_device_into child view react, not taps anywhere on the row.
        mAdapter.addOnItemChildClickListener(R.id.iv_device_into, new BaseQuickAdapter.OnItemChildClickListener<DeviceInfo>() {
            @Override
            public void onItemClick(BaseQuickAdapter<DeviceInfo, ?> adapter, View view, int position) {
                DeviceInfo deviceInfo = mAdapter.getItem(position);
                // Bind mode checks the server-reported bind state first; scan-only mode hands the
                // LAN IP and SN to the offline login screen.
                if (isBind) {
                    checkBind(deviceInfo);
                } else {
                    Log.d("DeviceScanActivity", "onItemClick: " + deviceInfo.getLanIp());
                    Intent intent = new Intent(DeviceScanActivity.this, OfflineLoginActivity.class);
                    intent.putExtra("lanIp", deviceInfo.getLanIp());
                    intent.putExtra("sn", deviceInfo.getSn());

                    startActivity(intent);
                }
            }
        });

    }


    /**
     * Called from onScanStart: hides the list, retry button and empty view and shows the rotating
     * scan animation.
     */
    private void startScan() {
        mRecyclerView.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        mScanLayout.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(View.GONE);
        scanView.startRotation();
    }


    /**
     * Leaves the empty layout alone; onScanOver or the server response decides between the list
     * and the empty view.
     */
    private void stopScan() {
        scanView.stopRotation();
        mRecyclerView.setVisibility(View.VISIBLE);
        mScanLayout.setVisibility(View.GONE);
        btnRetry.setVisibility(View.VISIBLE);
    }

    /**
     * Queries the server for the bind status of the devices with the given SNs.
     */
    private void getDeviceInfo(ArrayList<String> list) {
        Map<String, Object> map = new HashMap<>();
        // The request body holds a single "sn" key mapped to the whole list of scanned SNs.
        map.put("sn", list);
        ServiceApi service = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(service.getBindInfo(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((response, throwable) -> {
                    // On a network error only a toast appears; the list and views stay as stopScan
                    // left them.
                    if (throwable != null) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                        return;
                    }

                    if (response.getCode() == 0) {
                        ArrayList<DeviceBindInfo> resultList = response.getData();
                        // A null or empty data list leaves mDeviceList unchanged, so every scanned
                        // device is shown without bind info.
                        if (!EmptyUtils.isEmpty(resultList)) {
                            // keep only the devices known to the server, with their bind status
                            ArrayList<DeviceInfo> temp = new ArrayList<>();
                            temp.addAll(mDeviceList);
                            mDeviceList.clear();
                            // Keeps a device once for each server entry whose SN matches, ignoring
                            // case, and drops devices the server does not return. Example: scanned
                            // A1 and B2, server returns only a1 bound, and the list becomes [A1]
                            // marked bound.
                            for (DeviceInfo info : temp) {
                                String deviceSN = info.getSn();
                                for (DeviceBindInfo bindInfo : resultList) {
                                    if (bindInfo.getSn().equalsIgnoreCase(deviceSN)) {
                                        info.setBind(bindInfo.isBind());
                                        if (bindInfo.isBind()) {
                                            // The owner's phone is stored only for bound devices;
                                            // checkBind shows it in its dialog.
                                            info.setBindUser(bindInfo.getUser().getPhone());
                                        }

                                        mDeviceList.add(info);
                                    }
                                }
                            }
                        }

                        // Filtering can empty the list, so visibility is decided after it.
                        if (!EmptyUtils.isEmpty(mDeviceList)) {
                            mEmptyLayout.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyLayout.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }

                        mAdapter.submitList(mDeviceList);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // A non-zero code shows the server's message and leaves the list and views
                        // untouched.
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }));
    }

    private void checkBind(DeviceInfo deviceInfo) {
        if (deviceInfo.isBind()) { // already bound to another user
            // A bound device only gets an informational dialog whose single button dismisses it;
            // no request is sent.
            new LenovoDialog.Builder(this)
                    .title(R.string.tips)
                    .content(String.format(getString(R.string.device_bind_other_fmt), deviceInfo.getBindUser()))
                    .neutral(R.string.confirm)
                    .onNeutral(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(LenovoDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            doBind(deviceInfo.getSn());
        }
    }

    private void doBind(String sn) {
        // The loading indicator is dismissed first in the callback, so it closes on both errors
        // and responses.
        showLoading(R.string.bind_device_loading);
        Map<String, Object> map = new HashMap<>();
        map.put("sn", sn);
        ServiceApi service = RetrofitManager.getServerRetrofit(ServiceApi.class);
        compositeDisposable.add(service.bindDevice(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((response, throwable) -> {
                    dismissLoading();
                    if (throwable != null) {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(throwable));
                        return;
                    }

                    if (response.getCode() == 0) {
                        ToastHelper.showToast(R.string.bind_device_success);
                        // A successful bind closes the scan screen.
                        finish();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getErrorMsg(response.getCode(), response.getMsg()));
                    }
                }));
    }


}
