/*
 * Lists scanned Wi-Fi networks and marks the connected one and the one being connected. Two fields
 * hold that state, and each setter rebinds the whole list. Rows are matched to that state by SSID
 * alone. The spinning loading icon uses an ObjectAnimator stored in the ImageView's tag. start and
 * stop reuse it across binds and recycling, so each view holds at most one animator.
 */
package com.valmevan.lestorage.model.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.valmevan.lestorage.R;
import com.valmevan.lestorage.model.device.bean.WiFiInfo;

import java.util.List;

public class WifiAdapter extends BaseQuickAdapter<WiFiInfo, QuickViewHolder> {
    /**
     * Matched against rows only by its SSID, so every row with the same SSID shows the loading
     * state.
     */
    private ScanResult connectingScanResult;
    private String connectedSsid;

    public WifiAdapter(List<WiFiInfo> wifiInfos, Context context) {
        super(wifiInfos);
        this.context = context;
    }

    /**
     * Calls notifyDataSetChanged so every row is rebound and the old connecting row stops its
     * spinner.
     */
    public void setConnectingScanResult(ScanResult scanResult) {
        connectingScanResult = scanResult;
        notifyDataSetChanged();
    }

    public void setConnectedSsid(String ssid) {
        connectedSsid = ssid;
        notifyDataSetChanged();
    }

    private Context context;

    private void start(ImageView iv) {
        // An animator already in the tag is resumed only if it is not running, so rebinding a
        // connecting row does not restart its rotation.
        if (iv.getTag() != null && iv.getTag() instanceof ObjectAnimator) {
            ObjectAnimator objectAnimator = (ObjectAnimator) iv.getTag();
            if (!objectAnimator.isRunning()) {
                objectAnimator.start();
            }
        } else {
            // Rotates from 0 to 360 degrees and repeats without end. The animator is then stored
            // in the tag for later binds.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(iv, "rotation", 0F, 360F);

            objectAnimator.setDuration(1000);//控制动画时间
            objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);//设置循环
            objectAnimator.setInterpolator(new LinearInterpolator());//匀速运动状态
            objectAnimator.start();//开始执行动画
            iv.setTag(objectAnimator);

        }
    }

    /**
     * Cancels only a running animator in the tag. A view with no animator is left untouched.
     */
    private void stop(ImageView iv) {
        if (iv.getTag() != null && iv.getTag() instanceof ObjectAnimator) {
            ObjectAnimator objectAnimator = (ObjectAnimator) iv.getTag();
            if (objectAnimator.isRunning()) {
                objectAnimator.cancel();
            }
        }
    }

    @Override
    protected void onBindViewHolder(@NonNull QuickViewHolder holder, int position, WiFiInfo wifiInfo) {
        WiFiInfo info = wifiInfo;

        ScanResult result = info.getScanResult();
        LinearLayout wifiStateLayout = (LinearLayout) holder.getView(R.id.layout_wifi_loading);
        ImageView imageView = (ImageView) holder.getView(R.id.img_wifi_loading);

        TextView name = (TextView) holder.getView(R.id.tv_name);
        TextView tvType = (TextView) holder.getView(R.id.tv_frequency);
        name.setText(result.SSID);
        tvType.setText(info.getType());

        // The tick shows only when the SSID equals connectedSsid. A null connectedSsid never
        // matches, so the tick stays gone.
        holder.setGone(R.id.img_wifi_connected, !result.SSID.equals(connectedSsid));
        // The connecting row shows the loading layout and spins. Every other row stops any
        // animator it had from a previous bind before hiding the layout.
        if (connectingScanResult != null && result.SSID.equals(connectingScanResult.SSID)) {
            wifiStateLayout.setVisibility(View.VISIBLE);
            start(imageView);
        } else {
            stop(imageView);
            wifiStateLayout.setVisibility(View.GONE);
        }


    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(LayoutInflater.from(context).inflate(R.layout.item_wifi_info, parent, false));
    }
}
