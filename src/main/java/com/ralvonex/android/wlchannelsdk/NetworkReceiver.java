/*
 * Turns system broadcasts into connect and disconnect calls on a caller-supplied callback. A Wi-Fi
 * on/off broadcast is only logged. A connectivity broadcast reads the attached NetworkInfo and
 * calls onConnect or onDisConnect on cb, or only logs when cb is null.
 */
package com.ralvonex.android.wlchannelsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetworkReceiver extends BroadcastReceiver {
    public NetworkChangeCallback cb;
    NetworkReceiver(NetworkChangeCallback cb){
        Log.i("NetworkReceiver", "init");
        this.cb = cb;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the Wi-Fi state extra, with 0 when it is absent; the value is only logged.
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) { // 监听wifi的打开与关闭，与wifi的连接无关
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            Log.e("TAG", "wifiState:" + wifiState);
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // 获得网络信息
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if(info!=null){
                // A connected, available network of any type other than Wi-Fi or mobile, such as
                // Ethernet, gets no callback. Any state other than connected and available, of any
                // type, goes to the else branch and reports a disconnect.
                if (NetworkInfo.State.CONNECTED== info.getState() && info.isAvailable()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Log.i("TAG",getConnectionType(info.getType()) + "连上");
                        if(this.cb != null){
                            this.cb.onConnect();
                        }
                    }
                } else {
                    Log.i("TAG",getConnectionType(info.getType()) + "断开");
                    if(this.cb != null){
                        this.cb.onDisConnect();
                    }
                }
            }
        }

    }
    /**
     * Maps mobile and Wi-Fi to their labels and gives an empty string for any other type, so the
     * log line then shows only the status word.
     */
    private String getConnectionType(int type) {
        String connType = "";
        if (type == ConnectivityManager.TYPE_MOBILE) {
            connType = "移动网络";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            connType = "WIFI网络";
        }
        return connType;
    }
    public interface NetworkChangeCallback{
        void onConnect();
        void onDisConnect();
    }
}
