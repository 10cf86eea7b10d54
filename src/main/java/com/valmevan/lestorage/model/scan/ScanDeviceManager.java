package com.valmevan.lestorage.model.scan;

import android.content.Context;

/**
 * Runs the LAN device scan (UdpScanDeviceTask) for a screen. A task runs only once, so each start
 * makes a new one; stop drops the running one and its remaining callbacks.
 */
public class ScanDeviceManager {
    private final OnScanDeviceListener listener;
    private UdpScanDeviceTask scanTask;

    public ScanDeviceManager(Context context, OnScanDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called on the main thread.
     */
    public void start() {
        stop();
        scanTask = new UdpScanDeviceTask(listener);
        scanTask.execute();
    }

    public void stop() {
        if (scanTask != null) {
            scanTask.stopScan();
            scanTask = null;
        }
    }
}
