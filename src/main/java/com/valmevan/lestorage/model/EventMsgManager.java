/*
 * Keeps one WebSocket subscription to the logged-in device's event endpoint and turns incoming
 * JSON events into callbacks on a single registered listener. startReceive starts a thread that
 * builds an OkHttpClient and opens the socket with a request signed from the current session.
 * ClientWebSocketListener then hands each frame to handleMessage, which maps user and sys channel
 * actions to EventMsgType values before passing the whole object on. The tryAgain counter is
 * shared by two retry paths: reconnect, scheduled from onFailure, and tryStartAgain, scheduled
 * when a message cannot be handled. In both paths the delay grows with the count.
 */
package com.valmevan.lestorage.model;

import com.valmevan.lestorage.model.device.bean.EventMsgType;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.FileLogger;
import com.valmevan.lestorage.utils.HashingUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class EventMsgManager {

    private static final String TAG = EventMsgManager.class.getSimpleName();
    /**
     * Cap for tryAgain: reconnect stops at 10 and resets, while tryStartAgain resets only once the
     * count exceeds 10.
     */
    private static final int MAX_NUM = 10;
    private OkHttpClient mOkHttpClient;
    private WebSocket mWebSocket;
    private ClientWebSocketListener webSocketListener;

    private OnEventMsgListener listener;
    private EventMsgThread eventMsgThread;
    private String ip;
    /**
     * Used when nobody is logged in; getRequest replaces it with the device's API port after
     * login.
     */
    private String port = "80";
    private String session;
    /**
     * Retry count shared by both retry paths; onOpen sets it back to 0. reconnect waits tryAgain *
     * 1000 ms and tryStartAgain waits tryAgain * 500 ms.
     */
    private int tryAgain = 0;
    /**
     * True only after onOpen saw HTTP 101; the close and failure callbacks set it false.
     */
    private boolean isConnect = false;

    private static EventMsgManager INSTANCE;

    public static EventMsgManager getInstance() {
        // Lazily creates the shared instance on first call.
        if (INSTANCE == null) INSTANCE = new EventMsgManager();
        return INSTANCE;
    }

    public interface OnEventMsgListener {

        /**
         * Called for every parsed message, after onEventAction has run for a recognised action.
         */
        void onEventMsg(JSONObject msgObj);

        void onEventAction(EventMsgType msgType);
    }

    public void setOnEventMsgListener(OnEventMsgListener listener) {
        // Only one listener slot exists, so setting a listener replaces any previous one.
        this.listener = listener;
    }

    public void removeOnEventMsgListener(OnEventMsgListener listener) {
        // Clears only when given the same object, so a caller holding an older listener cannot
        // remove one set later.
        if(this.listener == listener){
            this.listener = null;
        }
    }

    private void tryStartAgain() {
        FileLogger.d(TAG, "==================tryAgain startreceive===============");

        // A fresh single-thread executor is made for each retry. shutdown right after schedule
        // still lets the delayed task run by the executor's default policy, and the thread then
        // ends.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                startReceive();
                // The count climbs to 11 and the following run resets it. Delays therefore go 0,
                // 500, ... 5500 ms and then start again at 0.
                if (tryAgain > MAX_NUM) {
                    tryAgain = 0;
                } else {
                    tryAgain++;
                }
            }
        }, (tryAgain * 500), TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    /**
     * 设备端socket接口，接收设备端的事件通知
     */
    public synchronized void startReceive() {
        // stopThread only interrupts the old thread; it is not joined before the replacement
        // starts.
        if(eventMsgThread != null && eventMsgThread.isAlive()){
            eventMsgThread.stopThread();
            eventMsgThread = new EventMsgThread();
            eventMsgThread.start();
        } else{
            try {
                eventMsgThread = new EventMsgThread();
                eventMsgThread.start();
                FileLogger.d(TAG, "Start receive event msg...");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //关闭已经开启的socket连接
        close();
    }

    public void onDestory() {
        // Stops the receiver and closes the socket; the listener and retry count are left as they
        // are.
        if(eventMsgThread != null && eventMsgThread.isAlive()) {
            eventMsgThread.stopThread();
            eventMsgThread = null;
            FileLogger.d(TAG, "Stop receive event msg...");
        }
        //停止监听后关闭已经开启的socket连接
        close();
    }

    /**
     * newWebSocket returns without waiting for the handshake, so run ends soon after queuing the
     * connection. All socket events arrive on OkHttp's threads, not on this one.
     */
    private class EventMsgThread extends Thread {

        @Override
        public void run() {
            webSocketConnect();
        }

        public void stopThread() {
            interrupt();
        }
    }

    private void webSocketConnect() {
        FileLogger.d(TAG, "===========webSocket Connect===========");

        // A new client is built on each start, with a 3-second limit on connect, read and write.
        mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(3, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(3, TimeUnit.SECONDS)//设置连接超时时间
                .build();
        webSocketListener = new ClientWebSocketListener();
        connect();
    }

    private Request getRequest() {
        // Address, port and session are refreshed only while logged in; otherwise the values from
        // the last call are reused, and these fields start out null.
        if (LoginManage.getInstance().isLogin()) {
            ip = LoginManage.getInstance().getDeviceInfo().getLanIp();
            session = LoginManage.getInstance().getUserInfo().getSession();
            port = LoginManage.getInstance().getDeviceInfo().getApiPort();
        }

        // HashingUtils.hmacSha256 is given the fixed app string joined with "@" and the timestamp,
        // together with the SHA-256 of the session. The result goes in the AppSign header.
        String sHash = HashingUtils.sha256(session);
        // Unix time in seconds; for example, 12345678 ms becomes "12345".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String sign = HashingUtils.hmacSha256("YOUR_APP_SECRET" + "@" + timestamp, sHash);

        String url = "http://" + ip + ":" + port + "/api/v1/event/ws/sub";
        FileLogger.d(TAG, "Receive url: " + url);

        // The raw session travels in Authorization, next to the signature and the timestamp it was
        // computed from.
        return new Request.Builder()
                .addHeader("Timestamp", timestamp)
                .addHeader("AppID", "YOUR_APP_ID")
                .addHeader("AppSign", sign)
                .addHeader("Authorization", session)
                .url(url)
                .build();
    }

    private final class ClientWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            mWebSocket = webSocket;
            // 101 is Switching Protocols. Any other code restarts the whole receiver, and the
            // retry count is reset in either case.
            isConnect = response.code() == 101;
            tryAgain = 0;
            if (!isConnect) {
                startReceive();
            } else {
                FileLogger.d(TAG, "================ webSocket onOpen ================");
            }

        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            handleMessage(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            // Binary frames are decoded as UTF-8 and handled the same way as text frames.
            handleMessage(bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            FileLogger.d(TAG, "================ webSocket onClosing ================");
            // Clearing the handle makes isConnect() return false and makes close() skip this
            // socket.
            mWebSocket = null;
            isConnect = false;
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            mWebSocket = null;
            isConnect = false;
            FileLogger.d(TAG, String.format("webSocket onClosed,code is %d, resaon is %s", code, reason));
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            FileLogger.d(TAG, "onFailure: t is " + t.toString());
            isConnect = false;

            // A failure whose message is empty or exactly "Socket closed" does not schedule a
            // reconnect; every other failure does.
            if (!EmptyUtils.isEmpty(t.getMessage()) && !"Socket closed".equals(t.getMessage())) {
                reconnect();
            }
        }
    }

    /**
     * Closes any current socket, then queues a new one with a freshly signed request.
     * mOkHttpClient must already have been built by webSocketConnect; otherwise the
     * NullPointerException is caught and printed.
     */
    public void connect() {
        try {
            close();
            mOkHttpClient.newWebSocket(getRequest(), webSocketListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reconnect() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

        executor.schedule(new Runnable() {
            @Override
            public void run() {
                // Attempts 0 to 9 connect after 0, 1000, ... 9000 ms. The call that finds 10 only
                // logs and resets the count without connecting.
                if (tryAgain >= MAX_NUM) {
                    tryAgain = 0;
                    FileLogger.i(TAG, "reconnect over 10,please check url or network");
                } else {
                    connect();
                    tryAgain++;
                }
            }
        }, (tryAgain * 1000), TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    public boolean isConnect() {
        // Requires both a live handle and a 101 handshake.
        return null != mWebSocket && isConnect;
    }

    public void close() {
        // isConnect() already implies a non-null handle, so in effect this tests only the handle.
        // cancel drops the connection at once, and close then requests code 1001 (going away).
        if (isConnect() || null != mWebSocket) {
            try {
                FileLogger.d(TAG, "===================== WebSocket close ======================== ");

                mWebSocket.cancel();
                mWebSocket.close(1001, "客户端主动关闭连接");
                mWebSocket = null;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleMessage(String msg) {
        FileLogger.i(TAG, "handle onMessage  is " + msg);

        try {
            // Errors in parsing, missing keys, or a listener call throwing all land in the catch
            // below.
            JSONObject msgObj = new JSONObject(msg);
            // A message without a string "channel" throws here, so it restarts the receiver
            // instead of reaching onEventMsg.
            String channel = msgObj.getString("channel");
            if ("user".equalsIgnoreCase(channel)) {
                String action = msgObj.getString("action");
                if ("unbind".equalsIgnoreCase(action)) {
                    if (listener != null) listener.onEventAction(EventMsgType.UNBIND);
                } else if ("delete".equalsIgnoreCase(action)) {
                    JSONObject contentObj = msgObj.getJSONObject("content");
                    // USER_DELETE fires only when content.uid matches the current user's uid,
                    // ignoring case. Deletion of another user still reaches onEventMsg.
                    if (contentObj.has("uid") && contentObj.getString("uid").equalsIgnoreCase(LoginManage.getInstance().getUserInfo().getUid())) {
                        if (listener != null)
                            listener.onEventAction(EventMsgType.USER_DELETE);
                    }
                }
            } else if ("sys".equalsIgnoreCase(channel)) {
                String action = msgObj.getString("action");
                if ("upgrade_reboot".equalsIgnoreCase(action)) {
                    if (listener != null)
                        listener.onEventAction(EventMsgType.UPGRADE_REBOOT);
                } else if ("halt".equalsIgnoreCase(action) || "powoff".equalsIgnoreCase(action)) {
                    if (listener != null) listener.onEventAction(EventMsgType.POWER);
                } else if ("reboot".equalsIgnoreCase(action)) {
                    if (listener != null) listener.onEventAction(EventMsgType.REBOOT);
                }
            }
            // Messages from any channel, recognised or not, are forwarded here.
            if (listener != null) listener.onEventMsg(msgObj);
        } catch (Exception e) {
            FileLogger.e(TAG, "发送GET请求出现异常！" + e);
            e.printStackTrace();
            // Any failure while handling a message restarts the whole receiver after the growing
            // tryStartAgain delay.
            tryStartAgain();
        }
    }
}
