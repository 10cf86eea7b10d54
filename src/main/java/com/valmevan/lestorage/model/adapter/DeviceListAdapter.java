/*
 * Shows devices from a server response, each row with the device name and an online or offline
 * label coloured by the device's state field. The no-argument constructor starts with no data,
 * which is then supplied through the base adapter. Colours are read through getContext, which the
 * base adapter provides.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.server.bean.DeviceRespData;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseQuickAdapter<DeviceRespData, QuickViewHolder> {

    public DeviceListAdapter(ArrayList<DeviceRespData> data){
        super(data);
    }

    public DeviceListAdapter() {}

    @Override
    protected void onBindViewHolder(QuickViewHolder quickViewHolder, int i, DeviceRespData device) {
        // A null entry leaves every view in the row as it was last bound.
        if (device != null) {
            quickViewHolder.setText(R.id.tv_device_name, device.getName());
            // This value is replaced just below: tv_device_mac ends up showing the status label
            // rather than the MAC.
            quickViewHolder.setText(R.id.tv_device_mac, device.getMac());

            // State 0 counts as online, and any other value, including an unknown code, counts as
            // offline with the secondary text colour.
            if (device.getState() == 0) {
                quickViewHolder.setText(R.id.tv_device_mac, R.string.device_online);
                quickViewHolder.setTextColor(R.id.tv_device_mac, getContext().getColor(R.color.green));
            } else {
                quickViewHolder.setText(R.id.tv_device_mac, R.string.device_offline);
                quickViewHolder.setTextColor(R.id.tv_device_mac, getContext().getColor(R.color.text_deputy));
            }
        }
    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int i) {
        return new QuickViewHolder(R.layout.item_device_scan, viewGroup);
    }
}
