package com.valmevan.lestorage.model.device.bean;

import android.net.wifi.ScanResult;

/**
 * A Wi-Fi network the phone sees, with its band as type.
 */
public class WiFiInfo {
    private final ScanResult scanResult;

    public WiFiInfo(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public String getType() {
        return scanResult.frequency > 4900 ? "5G" : "2.4G";
    }
}
