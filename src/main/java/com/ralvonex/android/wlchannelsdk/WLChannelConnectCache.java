/*
 * Record that WLChannel keeps for each pid while a connection is registered.
 */
package com.ralvonex.android.wlchannelsdk;

public class WLChannelConnectCache{
    public String pid;
    public String access_token;
    public int timeout;
    public WLChannel.ConnectCallback cb;
    public int connectType;
}
