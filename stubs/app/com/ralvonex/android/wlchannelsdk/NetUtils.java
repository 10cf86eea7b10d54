// Stand-in for NetUtils of the channel SDK (com.ralvonex.android.wlchannelsdk): the current network's type,
// read from Android's ConnectivityManager.
package com.ralvonex.android.wlchannelsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

    /** 0 when there is no connected network, 1 for Wi-Fi or Ethernet, 2 for mobile or any other network. */
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        int type = info.getType();
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET ? 1 : 2;
    }
}
