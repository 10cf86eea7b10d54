/*
 * Record passed whole to WLChannel's native mapping add and delete calls.
 */
package com.ralvonex.android.wlchannelsdk;

public class WLChannelMappingConfig{
    public String remotePid;
    public int rule;
    public int localPort;
    public String remoteHost;
    public int remotePort;
}
