/*
 * Process-wide singleton that wraps the native library and keeps a per-device callback table in
 * Java. An init method records the local pid, the network type and the native init result, and
 * onNetworkChange uses that result to decide whether to start the native side.
 * connectToDeviceWithCallback stores a WLChannelConnectCache under the remote pid before starting
 * the native connect. The private on*CallBack methods route success, data and close events to the
 * callback of the entry with that pid, and stopConnectToDevice and destroy remove entries.
 */
package com.ralvonex.android.wlchannelsdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WLChannel {
    /**
     * Keyed by remote pid with one entry per pid, so a new connect to the same pid replaces the
     * earlier callback.
     */
    public Map<String,WLChannelConnectCache> cacheMap = new HashMap<>();
    private Context context;
    /**
     * Walks the table, and on the entry whose key equals remotePid calls onSuccess and stops. If
     * no key matches or that entry's callback is null, nothing is delivered.
     */
    private void onSuccessCallBack(String remotePid,int connectType){
        for (Map.Entry<String,WLChannelConnectCache> entry : this.cacheMap.entrySet()){
            String resPid = entry.getKey();
            WLChannelConnectCache value = entry.getValue();
            value.connectType = connectType;
            if(!resPid.equals(remotePid))continue;
            if(value.cb != null){
                value.cb.onSuccess(remotePid,connectType);
            }
            break;
        }
    }
    /**
     * Same lookup as onSuccessCallBack, passing the received buffer and its length unchanged to
     * the matched entry's onRecive.
     */
    private void onReciveCallBack(String remotePid,int tunnelType,byte[] buf,int len){
        for (Map.Entry<String,WLChannelConnectCache> entry : this.cacheMap.entrySet()){
            String resPid = entry.getKey();
            WLChannelConnectCache value = entry.getValue();
            value.connectType = tunnelType;
            if(!resPid.equals(remotePid))continue;
            if(value.cb != null){
                value.cb.onRecive(remotePid,tunnelType,buf,len);
            }
            break;
        }
    }
    /**
     * Same lookup for a closed tunnel; the entry stays in the table until stopConnectToDevice or
     * destroy removes it.
     */
    private void onCloseCallBack(String remotePid,int tunnelType){
        for (Map.Entry<String,WLChannelConnectCache> entry : this.cacheMap.entrySet()){
            String resPid = entry.getKey();
            WLChannelConnectCache value = entry.getValue();
            value.connectType = tunnelType;
            if(!resPid.equals(remotePid))continue;
            if(value.cb != null){
                value.cb.onClose(remotePid,tunnelType);
            }
            break;
        }
    }
    /**
     * Builds a fresh entry with connectType 0 and stores it under remotePid before the native
     * connect, so events for that pid can find the callback. The entry stays stored whatever code
     * the native call returns.
     */
    public int connectToDeviceWithCallback(String remotePid, String access_token, int timeout, ConnectCallback callback) {
        WLChannelConnectCache cache = new WLChannelConnectCache();
        cache.cb = callback;
        cache.connectType = 0;
        cache.pid = remotePid;
        cache.access_token = access_token;
        cache.timeout = timeout;
        for (Map.Entry<String,WLChannelConnectCache> entry : this.cacheMap.entrySet()){
            String resPid = entry.getKey();
            if(!resPid.equals(remotePid))continue;
            this.cacheMap.put(remotePid , cache);
            break;
        }
        this.cacheMap.put(remotePid , cache);
        return this.connectToDevice(remotePid,access_token,timeout);
    }

    /**
     * Registers the callback the same way, then passes the extra int flags unchanged to
     * connectToDeviceV2.
     */
    public int connectToDeviceWithCallbackV2(String remotePid, String access_token, int timeout,int userLocalLan,int tunnelDirectLocalEnable,int tunnelDirectPublicEnable,int tunnelRelayEnable,int localServerId, ConnectCallback callback) {
        WLChannelConnectCache cache = new WLChannelConnectCache();
        cache.cb = callback;
        cache.connectType = 0;
        cache.pid = remotePid;
        cache.access_token = access_token;
        cache.timeout = timeout;
        for (Map.Entry<String,WLChannelConnectCache> entry : this.cacheMap.entrySet()){
            String resPid = entry.getKey();
            if(!resPid.equals(remotePid))continue;
            this.cacheMap.put(remotePid , cache);
            break;
        }
        this.cacheMap.put(remotePid , cache);
        return this.connectToDeviceV2(remotePid,access_token,timeout,userLocalLan,tunnelDirectLocalEnable,tunnelDirectPublicEnable,tunnelRelayEnable,localServerId);
    }

    public native int connectToDevice(String remotePid, String access_token, int timeout);
    public native int connectToDeviceV2(String remotePid, String access_token, int timeout,int userLocalLan,int tunnelDirectLocalEnable,int tunnelDirectPublicEnable,int tunnelRelayEnable,int localServerId);
    public int pauseDeviceTunnel(String remotePid, int tunnelType) {
        return nativePauseDeviceTunnel(remotePid,tunnelType);
    }

    public int resumeDeviceTunnel(String remotePid, int tunnelType) {
        return nativeResumeDeviceTunnel(remotePid,tunnelType);
    }

    public int refreshToDeviceSession(String remotePid) {
        return this.refreshToDevice(remotePid);
    }


    public int sendByteToDevice(String remotePid, byte[] msg) {
        return nativeSendByteToDevice(remotePid,msg);
    }
    /**
     * Removes the pid's entry first, so later events for it no longer reach the old callback, then
     * asks the native side to stop and returns its code. The iterator's remove is used because
     * removing through the map while iterating would throw ConcurrentModificationException.
     */
    public int stopConnectToDevice(String remotePid) {
        for (Iterator<String> iterator = this.cacheMap.keySet().iterator();iterator.hasNext();) {
            String key = iterator.next();
            if (key.equals(remotePid)) {
                // 需要删除的键值对
                iterator.remove();
            }
        }
        return nativeStopConnectToDevice(remotePid);
    }
    public String getVersion(){
        return nativeGetVersion();
    }
    public ConnectState getSipState(){
        return nativeGetSipState();
    }
    public int getPeerCount(){
        return nativeGetPeerCount();
    }
    public PeerInfo getPeerInfo(String remotePid){
        return nativeGetPeerInfo(remotePid);
    }
    public PeerInfo[] getAllPeersInfo(){
        int count = getPeerCount();
        return nativeGetAllPeersInfo(count);
    }
    /**
     * Swaps in an empty map, dropping every registered callback, before shutting down the native
     * side.
     */
    public void destroy(){
        cacheMap = new HashMap<>();
        nativeDestroy();
    }
    /**
     * Peer snapshot returned by the native calls: a state and latency for each tunnel kind, plus
     * send and receive rates.
     */
    public static class PeerInfo {
        public String remote_peerid;
        public int errcode;
        public ConnectState tunnel_direct_state;
        public int tunnel_direct_latency;
        public ConnectState tunnel_nptt_state;
        public int tunnel_nptt_latency;
        public ConnectState tunnel_relay_state;
        public int tunnel_relay_latency;
        public ConnectState tunnel_lan_state;
        public int tunnel_lan_latency;
        public int send_kbps;
        public int recv_kbps;
    }
    public enum ConnectState{
        CONNECT_STATE_INIT,
        CONNECT_STATE_CONNECTED,
        CONNECT_STATE_FAIL
    };
    public interface ConnectCallback{
        void onSuccess(String remotePid,int connectType);
        void onRecive(String remotePid,int connectType,byte[] data,int len);
        void onClose(String remotePid,int connectType);
    }
    /**
     * Private, so the eagerly created sharedInstance returned by getIntance is the only instance.
     */
    private WLChannel(){

    }
    private static final WLChannel sharedInstance = new WLChannel();
    public static WLChannel getIntance() {
        return sharedInstance;
    }
    /**
     * Delegates with defaults: null servers and paths, port 0, TLS and AES size 0, and log level
     * 1. The stored init result is the delegate's return value.
     */
    public int initSDK(Context context,String pid){
        this.cacheLocalPid = pid;
        cacheInitRet = this.initSDKWithConfig(context,pid,null,0,null,null,0,0, 1,null);
        return cacheInitRet;
    }
    /**
     * A null or empty pid falls back to the device's ANDROID_ID. Setting cacheNetworkType to -2
     * makes the next onNetworkChange take its first-time branch. That call runs before native init
     * and so sees the previous cacheInitRet, which on a first init is still -2018, so nativeStart
     * is not called here.
     */
    public int initSDKWithConfig(Context context,String pid,String sipServer, int sipPort,String certPath,String twAuthPemPath,int useTls,int aesSize,int logLev,String logPath){
        this.context = context;
        if(pid == null || pid.length() <= 0){
            pid = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        this.cacheLocalPid = pid;
        this.cacheNetworkType = -2;
        Log.i("initNetworkType", String.valueOf(this.cacheNetworkType));
        this.onNetworkChange(getNetworkType());
        cacheInitRet = this.nativeInitSDKWitConfig(pid,sipServer,sipPort,certPath,twAuthPemPath,useTls,aesSize,logLev,logPath);
        return cacheInitRet;
    }

    /**
     * Same setup as initSDKWithConfig, with server settings taken from config. config and all four
     * of its server objects must be non-null, or a NullPointerException is thrown before native
     * init. The last argument is the type onNetworkChange has just stored.
     */
    public int initSDKWithConfigV2(Context context,String pid,WLChannelConfig config){
        this.context = context;
        if(pid == null || pid.length() <= 0){
            pid = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        this.cacheLocalPid = pid;
        this.cacheNetworkType = -2;
        Log.i("initNetworkType", String.valueOf(this.cacheNetworkType));
        this.onNetworkChange(getNetworkType());
        cacheInitRet = this.nativeInitSDKWitConfigV2(
                pid,
                config.sipServer.serverHost,
                config.sipServer.serverPort,
                config.sipServer.useTls,
                config.sipServer.certPath,
                config.sipServer.twAuthPemPath,
                config.stunServer.serverHost,
                config.stunServer.serverPort,
                config.stunServer.useTls,
                config.stunServer.certPath,
                config.stunServer.twAuthPemPath,
                config.licenseServer.serverHost,
                config.licenseServer.serverPort,
                config.licenseServer.useTls,
                config.licenseServer.certPath,
                config.licenseServer.twAuthPemPath,
                config.reportServer.serverHost,
                config.reportServer.serverPort,
                config.reportServer.useTls,
                config.reportServer.certPath,
                config.reportServer.twAuthPemPath,
                config.aesSize,
                config.logLev,
                config.logMaxSize,
                config.logPath,
                this.cacheNetworkType);
        return cacheInitRet;
    }

    /**
     * A value of -1 or below tells onNetworkChange that no network type has been recorded yet.
     */
    private int cacheNetworkType = -1;
    /**
     * Result of the last init; onNetworkChange starts the native side only when it is 0.
     */
    private int cacheInitRet = -2018;
    private String cacheLocalPid = "";
    /**
     * Any value above 1 becomes 2 (for example, 4 gives 2), and values of 1 or below pass through
     * unchanged.
     */
    private int getNetworkType(){
        int netType = NetUtils.getNetworkState(this.context);
        if(netType > 1){
            netType = 2;
        }
        return netType;
    }
    /**
     * On first use it only sets the native network type. After that it sets the type and refreshes
     * SIP only when the type changes, so 2 after 2 makes no native network call. Any positive type
     * then starts the native side if init returned 0. Example: cached 2, new 0 gives set and
     * refresh but no start.
     */
    public void onNetworkChange(int netType){
        Log.i("onNetworkChange", String.valueOf(netType) + "<=" + String.valueOf(this.cacheNetworkType));
        if(this.cacheNetworkType <= -1){
            this.nativeGlpSetNetype(netType);
        }else if(this.cacheNetworkType != netType){
            this.nativeGlpSetNetype(netType);
            this.nativeGlpSipRefresh();
        }
        if (netType > 0) {
            if (cacheInitRet == 0) {
                this.nativeStart(this.cacheLocalPid);
                Log.i("nativeStart", this.cacheLocalPid);
            } else {
                Log.i("notInit", this.cacheLocalPid);
            }
        }
        // Stored last, so the comparison above always uses the previous value.
        this.cacheNetworkType = netType;
    }
    public native String nativeGetVersion();
    private native ConnectState nativeGetSipState();
    private native int nativeGetPeerCount();
    private native PeerInfo nativeGetPeerInfo(String remotePid);
    public native PeerInfo[] nativeGetAllPeersInfo(int count);
    private native void nativeDestroy();
    private native int nativeSendByteToDevice(String remotePid, byte[] msg);
    public native int sendMsgToDevice(String remotePid, String msg);
    private native int nativeStopConnectToDevice(String remotePid);
    private native void nativeGlpSetNetype(int netType);
    private native int nativeGlpSipRefresh();
    private native int nativeInitSDKWitConfig(String pid,String sipServer, int sipPort,String certPath,String twAuthPemPath,int useTls,int aesSize,int logLev,String logPath);
    private native int nativeInitSDKWitConfigV2(
            String pid,
            String sipServerHost,
            int sipServerPort,
            int sipServerUseTls,
            String sipServerCertPath,
            String sipServerTwAuthPemPath,
            String stunServerHost,
            int stunServerPort,
            int stunServerUseTls,
            String stunServerCertPath,
            String stunServerTwAuthPemPath,
            String licenseServerHost,
            int licenseServerPort,
            int licenseServerUseTls,
            String licenseServerCertPath,
            String licenseServerTwAuthPemPath,
            String reportServerHost,
            int reportServerPort,
            int reportServerUseTls,
            String reportServerCertPath,
            String reportServerTwAuthPemPath,
            int aesSize,int logLev,int logMaxSize,String logPath,int netType);
    private native int nativeSetLicenseServer(String serverHost,int serverPort,int useTls,String certPath,String twAuthPemPath);
    private native int nativeSetReportServer(String serverHost,int serverPort,int useTls,String certPath,String twAuthPemPath);
    private native int nativeStart(String remotePid);
    public native int nativePauseDeviceTunnel(String remotePid, int tunnelType);
    public native int nativeResumeDeviceTunnel(String remotePid, int tunnelType);
    public native int refreshToDevice(String remotePid);
    public native int addMappingToDevice(WLChannelMappingConfig requestJsonObj);
    public native int delMappingToDevice(WLChannelMappingConfig requestJsonObj);
    // Used to load the 'wlchannelsdk' library on application startup.
    static {
        // Runs when the class initializes, before any of its native methods can be called; if the
        // library is not found, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("wlchannelsdk");
    }
}
