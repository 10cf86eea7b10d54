package com.valmevan.lestorage.repository.wl;

import android.content.Context;

import com.ralvonex.android.wlchannelsdk.WLChannel;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the device channels opened through the channel SDK (WLChannel). Loading WLChannel loads its
 * native library, so the SDK is reached only when a channel is open. This app opens none (its device
 * tunnel is PptManager's), so stopConnect finds nothing to close.
 */
public class WLManager {
    private static WLManager instance;
    private final Set<String> remotePids = new HashSet<>();

    private WLManager() {
    }

    public static synchronized WLManager getInstance(Context context) {
        if (instance == null) {
            instance = new WLManager();
        }
        return instance;
    }

    /**
     * Closes every open channel.
     */
    public synchronized void stopConnect() {
        if (remotePids.isEmpty()) {
            return;
        }
        for (String remotePid : remotePids) {
            WLChannel.getIntance().stopConnectToDevice(remotePid);
        }
        remotePids.clear();
    }
}
