package com.valmevan.lestorage.model.scan;

import java.util.ArrayList;

/**
 * UdpScanDeviceTask calls these on the main thread and passes an empty name for replies that are
 * not JSON.
 */
public interface OnScanDeviceListener {

    /**
     * 开始扫描
     */
    void onScanStart();

    /**
     * 扫描中
     *
     * @param mac
     * @param ip
     * @param sn
     * @param model
     * @param name
     */
    void onScanning(String mac, String ip, String sn, String model, String name);

    /**
     * 扫描结束
     *
     * @param deviceList  扫描结果
     * @param isInterrupt 是否中断
     */
    void onScanOver(ArrayList deviceList, boolean isInterrupt, boolean isFinished);

}
