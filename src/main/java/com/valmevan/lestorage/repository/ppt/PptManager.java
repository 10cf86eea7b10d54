/*
 * Keeps one process-wide tunnel session and maps remote peers to local loopback ports, reporting
 * each outcome to every registered ProxyListener. getInstance(context) runs init, which registers
 * a connectivity receiver, copies the bundled config into the app's files directory, sets the
 * native callback, starts the service, logs in, and only then publishes the instance. connect asks
 * the native layer for a mapping and reports through onConnectSuccess or onConnectFail. Native
 * events reach listeners through m_eventCB and onEvent, and each connectivity broadcast with a
 * connected network calls login again. State shared across calls is the listener map, the static
 * port counter and the static instance, all torn down by destory.
 */
package com.valmevan.lestorage.repository.ppt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.UUIDUtils;
import com.peergine.tunnel.android.pgJniTunnel;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ppt 管理类
 *
 */
public class PptManager {
    /**
     * Keyed by each listener's hashCode. It is created in init and set to null in destory, which
     * is why every dispatch method checks for null first.
     */
    private ConcurrentHashMap<Integer, ProxyListener> listeners;

    /**
     * Adding the same listener again only replaces its entry. After destory this silently does
     * nothing, and the singleton is returned so calls can be chained.
     */
    public PptManager addEliNetListener(ProxyListener listener) {
        if(listeners != null){
            listeners.put(listener.hashCode(), listener);
        }
        return instance;
    }

    public void removeEliNetListener(ProxyListener listener){
        if(listeners != null){
            listeners.remove(listener.hashCode());
        }
    }

    private static String TAG = PptManager.class.getSimpleName();
    private static volatile PptManager instance = null;
    private Context context;
    private static final Object sObject = new Object();

    private static final int INITIAL_PORT = 10086;
    private static final int MAX_PORT = 65535;
    /**
     * Shared by every connect call and bumped before each use, so the first mapping asks for
     * 10087, not 10086.
     */
    private static int port = INITIAL_PORT;

    /**
     * Wraps past the top of the port range, so 65535 becomes 65536, which exceeds MAX_PORT and
     * resets to 10086.
     */
    private void setPort(){
        port++;
        if(port>MAX_PORT){
            port = INITIAL_PORT;
        }
    }

    public void clearEliNetListener(){
        if(listeners != null){
            listeners.clear();
        }
    }

    public static PptManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PptManager.class) {
                if (instance == null) {
                    // init assigns instance only after the service has started. If a step fails,
                    // instance stays null and the next call with a context builds and starts a
                    // fresh manager.
                    new PptManager().init(context);

                }
            }
        }
        return instance;
    }

    /**
     * Returns null before a successful init and after destory, so callers must check the result.
     */
    public static PptManager getInstance() {
        return instance;
    }

    public void login() {
        Log.d(TAG, "ppt login... ");
        //invoke Control to login NTS server
        int iError = pgJniTunnel.Control(0, "");
        if (iError != 0) {
            Log.e(TAG, "Control, iError=" + iError);
        }
    }

    public void init(Context context){
        // The application context is kept because the receiver registered next stays registered
        // until destory, which unregisters it through this same context.
        this.context = context.getApplicationContext();
        listeners=new ConcurrentHashMap<>();
        ReceiveRegister();

        // 获得默认的配置参数, 配置文件tunnel.cfg存储在assets目录下
        String sCfgFile = CfgFileLoadDef();
        // 设置本机设备的相关信息
        String sSysInfo = "(DevID){" + UUIDUtils.getUuid() + "}(OSType){Android}";
        Log.d(TAG, "sSysInfo = " + sSysInfo);
        // The path is empty only when writing fails. An unreadable asset gives an empty config
        // string that is still written and passed to Start.
        sCfgFile = CfgFileSave(sCfgFile);
        if (sCfgFile.equals("")) {
            Log.e(TAG, "Save config param to file failed");
            // The receiver is unregistered before giving up, so a retry through
            // getInstance(context) does not leave two receivers registered.
            this.context.unregisterReceiver(m_BroadcastReceiver);
            instance = null;
            return;
        }

        // 设置处理事件回调
        pgJniTunnel.CallbackSet(m_eventCB);

        // 启动本地服务
        int iError = pgJniTunnel.Start(sCfgFile, sSysInfo);
        if (iError != 0) {
            Log.e(TAG, "pgJniTunnel.Start: iError=" + iError);
            this.context.unregisterReceiver(m_BroadcastReceiver);
            instance = null;
            return;
        }

        // NTS登录
        login();

        pgJniTunnel.OutVersion resVer = new pgJniTunnel.OutVersion();
        iError = pgJniTunnel.VersionGet(resVer);
        // A failed version query is only logged and does not stop the instance from being
        // published.
        if (iError != 0) {
            Log.e(TAG, "VersionGet, iError=" + iError);
        } else {
            Log.e(TAG, "Version =" + resVer.sVersion);
        }
        instance = this;
    }

    public void connect(String pwd, String remotePid, String localPort) {
        // The shared port moves on before any check, even when remotePid is empty and the call
        // fails at once.
        setPort();
        // The loopback address on the caller's localPort is sent as the target, while httpPort
        // comes from the shared counter.
        String sTargetAddr = "127.0.0.1:" + localPort;
        if(EmptyUtils.isEmpty(remotePid)){
            onConnectFail(remotePid);
            return;
        }
        int iError = pgJniTunnel.PeerAuthSet(remotePid, pwd);
        if (iError != 0) {
            Log.e(TAG, "pgJniTunnel.PeerAuthSet: iError=" + iError);
            onConnectFail(remotePid);
            return;
        }
        String httpPort = "127.0.0.1:" + port;

        pgJniTunnel.OutClientAddr resClientAddr = new pgJniTunnel.OutClientAddr();
        iError = pgJniTunnel.ConnectAdd("", remotePid, 0, 1, sTargetAddr, httpPort, resClientAddr);
        if (iError != 0) {
            Log.e(TAG, "ConnectAdd, iError=" + iError);
            // retry on the next local port
            if(iError == -13){
                // The recursive call runs setPort again, so each retry asks for the next number: a
                // failure on 10087 retries on 10088.
                connect(pwd, remotePid, localPort);
                return;
            }
            onConnectFail(remotePid);
            return;
        }
        Log.e(TAG, "Connect deviceId : " + remotePid);
        Log.e(TAG, "Connect success : " + iError);
        Log.e(TAG, "resClientAddr r=" + resClientAddr.sClientAddr);
        if(resClientAddr.sClientAddr!= null && resClientAddr.sClientAddr.split(":").length > 1){
            Map<String,String> connectMap = new HashMap<>();
            connectMap.put("remote_pid",remotePid);
            connectMap.put("HTTP_PORT",resClientAddr.sClientAddr.split(":")[1]);
            onConnectSuccess(connectMap);
        }else{
            onConnectFail(remotePid);
        }
    }

    public void destory() {
        Log.e(TAG, "=== ppt destory ===");
        // Listeners are set to null before Stop, so any event the native layer raises during or
        // after Stop finds no listeners and is dropped.
        context.unregisterReceiver(m_BroadcastReceiver);
        listeners.clear();
        listeners=null;
        pgJniTunnel.Stop();
        instance = null;
    }

    public void onConnecting(){
        Log.e(TAG, "onConnecting === ");
        if(listeners != null){
            // Iterating a ConcurrentHashMap lets a listener be added or removed while a dispatch
            // is running, without a ConcurrentModificationException.
            for (Map.Entry<Integer, ProxyListener> entry : listeners.entrySet()) {
                ProxyListener eliNetListener = entry.getValue();
                if (eliNetListener != null) {
                    eliNetListener.connecting();
                }
            }
        }
    }

    public void onConnectSuccess(Map<String,String> connectMap){
        Log.e(TAG, "onConnectSuccess === ");
        if(listeners != null){
            for (Map.Entry<Integer, ProxyListener> entry : listeners.entrySet()) {
                ProxyListener eliNetListener = entry.getValue();
                if (eliNetListener != null) {
                    eliNetListener.connectSuccess(connectMap);
                }
            }
        }
    }

    public void onDisConnect(String peerId){
        Log.e(TAG, "onDisConnect === ");
        if(listeners != null){
            for (Map.Entry<Integer, ProxyListener> entry : listeners.entrySet()) {
                ProxyListener eliNetListener = entry.getValue();
                if (eliNetListener != null) {
                    eliNetListener.disConnect(peerId);
                }
            }
        }
    }

    public void onConnectFail(String remotePid){
        Log.e(TAG, "onConnectFail === ");
        // The failure map holds only remote_pid, which is null or empty when connect rejects an
        // empty id.
        Map<String,String> connectMap = new HashMap<>();
        connectMap.put("remote_pid",remotePid);
        if(listeners != null){
            for (Map.Entry<Integer, ProxyListener> entry : listeners.entrySet()) {
                ProxyListener eliNetListener = entry.getValue();
                if (eliNetListener != null) {
                    eliNetListener.connectFail(connectMap);
                }
            }
        }
    }

    /**
     * Set as the native callback in init before Start. It passes each event code and parameter
     * unchanged to onEvent.
     */
    private pgJniTunnel.OnCallback m_eventCB = new pgJniTunnel.OnCallback() {
        @Override
        public void EventProc(int iEvent, String sParam) {
            onEvent(iEvent,sParam);
        }
    };

    public void onEvent(int iEvent, String sParam){
        Log.e(TAG, "iEvent: " + iEvent);
        Log.e(TAG, "sParam: " + sParam);
        if(listeners != null){
            for (Map.Entry<Integer, ProxyListener> entry : listeners.entrySet()) {
                ProxyListener eliNetListener = entry.getValue();
                if (eliNetListener != null) {
                    eliNetListener.pgEvent(iEvent,sParam);
                }
            }
        }
    }

    /**
     * Returns null when the query fails. Otherwise it returns one CRLF-separated line per peer
     * field, starting with a header line.
     */
    public String getPeerInfo(String remotePid) {
        pgJniTunnel.OutPeerInfo peerInfo = new pgJniTunnel.OutPeerInfo();
        int iError = pgJniTunnel.PeerInfoGet(remotePid, peerInfo);
        String info = "";
        if (iError != 0) {
            Log.e(TAG, "PeerInfoGet, iError=" + iError);
            return null;
        }else {
            info = "PeerInfoGet: \r\n";
            info += "PeerID=" + peerInfo.sPeerID + "\r\n";
            info += "Type=" + peerInfo.iType + "\r\n";
            info += "AddrLocal=" + peerInfo.sAddrLocal + "\r\n";
            info += "AddrRemote=" + peerInfo.sAddrRemote + "\r\n";
            info += "TunnelLocal=" + peerInfo.sTunnelLocal + "\r\n";
            info += "TunnelRemote=" + peerInfo.sTunnelRemote + "\r\n";
            info += "PrivateRemote=" + peerInfo.sPrivateRemote;
        }
        Log.e(TAG, "PeerInfo ==== " + info);
        return info;
    }

    /**
     * Returns -1 when the query fails, and otherwise the type number exactly as the native layer
     * reports it.
     */
    public int getPeerType(String remotePid) {
        pgJniTunnel.OutPeerInfo peerInfo = new pgJniTunnel.OutPeerInfo();
        int iError = pgJniTunnel.PeerInfoGet(remotePid, peerInfo);
        if (iError != 0) {
            Log.e(TAG, "PeerInfoGet, iError=" + iError);
            return -1;
        }
        int type = peerInfo.iType;
        Log.e(TAG, "iType ==== " + type);
        return type;
    }

    private String CfgFileLoadDef() {
        String sCfg = "";
        AssetManager assetMgr = context.getAssets();
        try {
            InputStream is = assetMgr.open("tunnel.cfg");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String sLine;
            // Lines are joined without any separator, so a multi-line config reaches Start as a
            // single line. Any read error returns an empty string.
            while((sLine = br.readLine()) != null) {
                sCfg +=sLine;
            }
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            sCfg = "";
        }
        return sCfg;
    }
    private String CfgFileSave(String sCfg) {
        String sCfgFile = "";
        try {
            // The copy in the files directory is overwritten on every init, and its absolute path
            // is what Start receives.
            sCfgFile = context.getFilesDir().getAbsolutePath()+"/tunnel.cfg";
            FileWriter fout = new FileWriter(sCfgFile);
            fout.write(sCfg);
            fout.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            sCfgFile = "";
        }
        return sCfgFile;
    }

    private void ReceiveRegister() {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The two actions registered here stay active until destory or a failed init unregisters
        // the receiver.
        context.registerReceiver(m_BroadcastReceiver, mIntentFilter);
    }

    private final BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only connectivity broadcasts lead to any action. login runs once for the first
            // network found in the CONNECTED state, and then the scan stops.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo info[] = cm.getAllNetworkInfo();
                    for (NetworkInfo network : info) {
                        if (network.getState() == NetworkInfo.State.CONNECTED) {
                            login();
                            return;
                        }
                    }
                }
            }
        }
    };

}
