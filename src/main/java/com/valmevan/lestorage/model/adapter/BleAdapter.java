/*
 * Lists Bluetooth devices, one row each showing the device name and hardware address. Rows inflate
 * item_ble_device without attaching it to the parent, so RecyclerView adds the view itself.
 */
package com.valmevan.lestorage.model.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;

import java.util.List;

public class BleAdapter extends BaseQuickAdapter<BluetoothDevice, QuickViewHolder> {

    public BleAdapter(List<BluetoothDevice> list) {
        super(list);
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder quickViewHolder, int i, BluetoothDevice bluetoothDevice) {
        // getName can return null for a device whose name is not known, so this field may be empty
        // while the address is always set.
        quickViewHolder.setText(R.id.tv_name, bluetoothDevice.getName());
        quickViewHolder.setText(R.id.tv_address, bluetoothDevice.getAddress());
    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_ble_device, viewGroup, false);
        return new QuickViewHolder(view);
    }
}
