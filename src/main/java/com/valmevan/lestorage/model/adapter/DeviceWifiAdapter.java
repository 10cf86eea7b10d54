/*
 * Lists Wi-Fi networks by SSID and marks the one that matches connectedSsid with a connected icon.
 * setConnectedSsid stores the name and rebinds every row, so calling it after the list has loaded
 * is what moves the mark. Until it is called, no row shows the icon.
 */
package com.valmevan.lestorage.model.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.WifiBean;

import java.util.List;

public class DeviceWifiAdapter extends BaseQuickAdapter<WifiBean, QuickViewHolder> {

    private Context context;
    /**
     * Null until setConnectedSsid runs. With null, no SSID equals it, so every connected icon
     * stays hidden.
     */
    private String connectedSsid;

    public DeviceWifiAdapter(List<WifiBean> data, Context context) {
        super(data);
        this.context = context;
    }

    public void setConnectedSsid(final String ssid) {
        connectedSsid = ssid;
        Log.d("DeviceWifiAdapter", "setConnectedSsid: " + connectedSsid);
        notifyDataSetChanged();
    }

    @Override
    protected void onBindViewHolder(QuickViewHolder quickViewHolder, int i, WifiBean wifiBean) {
        LinearLayout layoutWifiLoading = quickViewHolder.getView(R.id.layout_wifi_loading);
        // The row's loading strip is hidden on every bind, so it never shows for a bound network.
        layoutWifiLoading.setVisibility(View.GONE);
        TextView tvName =quickViewHolder.getView(R.id.tv_name);
        tvName.setText(wifiBean.getSsid());
        // setGone with true hides the icon, so every row whose SSID differs from connectedSsid
        // loses it, and only an exact, case-sensitive match shows it.
        quickViewHolder.setGone(R.id.img_wifi_connected, !wifiBean.getSsid().equals(connectedSsid));
    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_wifi_info, viewGroup, false);
        return new QuickViewHolder(view);
    }
}
