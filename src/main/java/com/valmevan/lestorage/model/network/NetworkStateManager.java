/*
 * Tracks the app's default network and passes changes to registered listeners. The single instance
 * is built when the class loads and registers itself with ConnectivityManager then, so the system
 * calls onAvailable, onCapabilitiesChanged and onLost on it. Listeners hear onChanged(true,
 * isWifi) only when the capabilities include VALIDATED. When the network is lost they hear
 * onChanged(false, false).
 */
package com.valmevan.lestorage.model.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.annotation.NonNull;

import com.valmevan.lestorage.MyApplication;

import java.util.ConcurrentModificationException;
import java.util.Vector;

public class NetworkStateManager extends ConnectivityManager.NetworkCallback {

    private static final String TAG = NetworkStateManager.class.getSimpleName();

    private final static NetworkStateManager INSTANCE = new NetworkStateManager();
    /**
     * Vector synchronizes add and remove, but the loops in the callbacks are not locked, so a
     * listener change during notification can raise ConcurrentModificationException.
     */
    private final Vector<OnNetworkStateChangedListener> listenerList = new Vector<>();
    private boolean isAvailable;
    private boolean isWifiAvailable;

    private NetworkStateManager() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // The default-network callback is registered once, as part of creating the singleton.
            connectivityManager.registerDefaultNetworkCallback(this);
        }
    }

    public static NetworkStateManager getInstance() {
        return INSTANCE;
    }

    public static void onDestroy() {
    }

    public void addNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        // Adding the same listener twice has no effect, so each listener is notified once per
        // event.
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    public void removeNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        listenerList.remove(listener);
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        // isAvailable is set as soon as a network connects, while listeners are told only after
        // getNetWortType finds it validated.
        isAvailable = true;
        Log.d(TAG, "onAvailable: 网络已连接");
        Log.d(TAG, "isWifiAvailable: " + isWifiAvailable);
        ConnectivityManager connectivityManager = (ConnectivityManager)
                MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities are fetched here because onAvailable does not supply them; a null result is
        // ignored by getNetWortType.
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        getNetWortType(networkCapabilities);
    }

    @Override
    public void onLost(@NonNull Network network) {
        super.onLost(network);
        isAvailable = false;
        Log.d(TAG, "onLost: 网络已断开");
        try {
            // If the list changes during this loop, the exception is caught and any listeners not
            // yet reached miss this notification.
            for (OnNetworkStateChangedListener whiteListener : listenerList) {
                whiteListener.onChanged(false, false);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        getNetWortType(networkCapabilities);
    }

    private void getNetWortType(NetworkCapabilities networkCapabilities) {
        if (networkCapabilities == null) return;
        // An unvalidated network produces no notification; this runs again when the system reports
        // new capabilities.
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            boolean isWifi = false;
            // Only Wi-Fi sets isWifi; cellular and other transports both report false and differ
            // only in the log line.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.d(TAG, "onCapabilitiesChanged: 网络类型为wifi");
                isWifi = true;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Log.d(TAG, "onCapabilitiesChanged: 蜂窝网络");
            } else {
                Log.d(TAG, "onCapabilitiesChanged: 其他网络");
            }
            try {
                for (OnNetworkStateChangedListener whiteListener : listenerList) {
                    whiteListener.onChanged(true, isWifi);
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        }
    }
}
