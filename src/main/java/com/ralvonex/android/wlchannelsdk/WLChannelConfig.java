/*
 * Settings holder read by WLChannel.initSDKWithConfigV2, which dereferences all four server
 * fields, so none may be null.
 */
package com.ralvonex.android.wlchannelsdk;

public class WLChannelConfig {
    public WLChannelServerConfig sipServer;
    public WLChannelServerConfig stunServer;
    public WLChannelServerConfig licenseServer;
    public WLChannelServerConfig reportServer;
    public int aesSize;
    public int logLev;
    public int logMaxSize;
    public String logPath;
}
