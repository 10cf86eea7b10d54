/*
 * Shows devices found by a scan, with the name, the serial number prefixed "SN:", the MAC prefixed
 * "MAC:", and a bound badge visible only when the device reports being bound. Rows are inflated
 * from the device-scan layout and filled from each DeviceInfo.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.repository.database.bean.DeviceInfo;

/**
 * 描述：扫描设备列表显示
 */
public class ScanDeviceAdapter extends BaseQuickAdapter<DeviceInfo, QuickViewHolder> {


    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        // 设置卡片 item 对应的布局
        return new QuickViewHolder(R.layout.item_device_scan, parent);
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int position, DeviceInfo deviceInfo) {
        // Every bind writes the device to the debug log, including rebinds while scrolling.
        Log.d("ScanDeviceAdapter", "device info: " + deviceInfo);
        // A null entry leaves the row's views as they were from any previous bind.
        if (deviceInfo != null) {
            holder.setText(R.id.tv_device_name, deviceInfo.getName());
            holder.setText(R.id.tv_device_sn, "SN:" + deviceInfo.getSn());
            holder.setText(R.id.tv_device_mac, "MAC:" + deviceInfo.getMac());
            holder.setVisible(R.id.tv_device_sn, true);
            holder.setVisible(R.id.iv_bound, deviceInfo.isBind());
        }
    }
}
