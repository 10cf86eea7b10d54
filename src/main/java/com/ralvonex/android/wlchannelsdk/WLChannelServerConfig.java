/*
 * Settings for one server, each read field by field by initSDKWithConfigV2.
 */
package com.ralvonex.android.wlchannelsdk;

public class WLChannelServerConfig {
    public String serverHost;
    public int serverPort;
    public int useTls;
    public String certPath;
    public String twAuthPemPath;
}
