/*
 * Finds devices on the local network by UDP broadcast inside an AsyncTask. onPreExecute runs on
 * the UI thread, tells the listener the scan has started and clears the results. doInBackground
 * binds local port 6000, broadcasts "scan" and then "jscan" to port 7979, and reads replies while
 * under five seconds have passed. It parses each reply as JSON or as space-separated text and
 * hands it to publishProgress. onProgressUpdate builds a list with one entry per SN on the UI
 * thread, and onPostExecute reports that list; stopScan drops the listener and sets the flag the
 * receive loop checks.
 */
package com.valmevan.lestorage.model.scan;

import android.os.AsyncTask;
import android.util.Log;

import com.valmevan.lestorage.constant.ServerURLs;
import com.valmevan.lestorage.repository.database.bean.DeviceInfo;
import com.valmevan.lestorage.utils.EmptyUtils;
import com.valmevan.lestorage.utils.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UdpScanDeviceTask extends AsyncTask<Void, String, String[]> {
    private static final String TAG = UdpScanDeviceTask.class.getSimpleName();

    /**
     * Requests go to port 7979 on the devices, and the socket binds to CLIENT_PORT, so replies
     * come back to port 6000.
     */
    private static final int SERVER_PORT = 7979;
    private static final int CLIENT_PORT = 6000;
    private static final String DATA = "scan";
    private static final String JS_DATA = "jscan";
    /**
     * The time is checked only before each receive, so a receive that starts at 4999 ms can block
     * until the 10000 ms socket timeout ends, about 15 s after the scan began.
     */
    private static final int TIME_SCAN = 5000;
    /**
     * A reply longer than 200 bytes is cut to 200 bytes; cut JSON fails to parse and goes to the
     * space-split branch.
     */
    private static final int MAX_LENGTH = 200;

    private OnScanDeviceListener mListener;

    /**
     * Maps SN to the IP of the first reply with that SN; here only its keys are checked.
     */
    private Map<String, String> mDeviceMap = new HashMap<>();
    private ArrayList<DeviceInfo> mDeviceList = new ArrayList<DeviceInfo>();

    /**
     * Volatile because stopScan runs on another thread from the receive loop in doInBackground.
     */
    private volatile boolean isInterrupt = false;
    private String dataStr = DATA;

    /**
     * The listener may be null; every callback checks it first.
     */
    public UdpScanDeviceTask(OnScanDeviceListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null) {
            // onPreExecute runs on the UI thread before doInBackground, so onScanStart fires
            // before any onScanning.
            mListener.onScanStart();
        }
        mDeviceMap.clear();
        mDeviceList.clear();
        isInterrupt = false;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        // 接收的字节大小，客户端发送的数据不能超过这个大小
        byte[] message = new byte[MAX_LENGTH];

        // 创建一个UDP套接字
        DatagramSocket datagramSocket = null;
        try {
            // The socket is created unbound so that address reuse can be turned on before bind;
            // set after bind it would have no effect on binding port 6000.
            datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(true);
            datagramSocket.bind(new InetSocketAddress(CLIENT_PORT));

            DatagramPacket datagramPacket = new DatagramPacket(message, MAX_LENGTH);
            byte[] data = dataStr.getBytes();
            datagramPacket.setData(data);
            datagramPacket.setLength(data.length);
            datagramPacket.setPort(SERVER_PORT);

            // If the broadcast address cannot be resolved, the outer catch ends the scan before
            // anything is sent, and onPostExecute reports an empty list.
            InetAddress broadcastAddress = InetAddress.getByName(ServerURLs.scanBroadcast());

            datagramPacket.setAddress(broadcastAddress);
            // Without SO_BROADCAST, sending to a broadcast address fails.
            datagramSocket.setBroadcast(true);

            Log.d(TAG, "Sending packet to broadcast address");
            datagramSocket.send(datagramPacket);
            Log.d(TAG, "Packet sent successfully");

            //设置接收等待的时间，毫秒为单位
            datagramSocket.setSoTimeout(10000);

            // 再发送 jscan 广播，设备可按 JSON 格式回复
            datagramPacket.setData(JS_DATA.getBytes());
            // The same packet is sent again with the "jscan" payload; the broadcast address and
            // port set above stay in place.
            datagramPacket.setLength(JS_DATA.getBytes().length);
            datagramPacket.setPort(SERVER_PORT);
            datagramSocket.send(datagramPacket);

            // 准备接受服务器主动发的UDP数据包
            DatagramPacket replyPacket = new DatagramPacket(new byte[MAX_LENGTH], MAX_LENGTH);
            // The loop ends when stopScan sets the flag or 5000 ms have passed, whichever is
            // first.
            long startTime = System.currentTimeMillis();
            while (!isInterrupt && System.currentTimeMillis() - startTime < TIME_SCAN) {
                // Blocks until a reply arrives; after 10 s with none it throws
                // SocketTimeoutException, which leaves the loop through the outer catch.
                datagramSocket.receive(replyPacket);

                String ip = replyPacket.getAddress().getHostAddress();
                // Replies from addresses that Utils.isAvailableIp rejects are skipped without
                // parsing.
                if (Utils.isAvailableIp(ip)) {
                    Log.d(TAG, "doInBackground: data is " + new String(replyPacket.getData()));
                    // The buffer is reused across receives, so only the first getLength()
                    // bytes belong to this reply.
                    String received = new String(replyPacket.getData(), 0, replyPacket.getLength());
                    try {
                        // A JSON reply needs all four keys; if any is missing, getString throws
                        // and the same text is parsed by the space-split branch instead.
                        JSONObject jsonObject = new JSONObject(received);
                        String sn = jsonObject.getString("sn");
                        String mac = jsonObject.getString("mac");
                        String model = jsonObject.getString("model");
                        String name = jsonObject.getString("name");
                        Log.d(TAG, "Scanning: IP= " + ip + " , Mac:" + mac + ", SN:" + sn + ", model:" + model + ", name:" + name);
                        publishProgress(mac, ip, sn, model, name);
                    } catch (Exception e) {
                        // 非 JSON 回复：以空格分隔的 mac sn ... model
                        String[] fields = received.split(" ");
                        // For the text "AA:BB 123 x M1" this gives mac AA:BB, sn 123 and model M1;
                        // with three fields or fewer the model is empty, and with one field
                        // fields[1] throws, which ends the whole scan.
                        String mac = fields[0];
                        String sn = fields[1];
                        String model = fields.length > 3 ? fields[3] : "";
                        Log.d(TAG, "Scanning: IP= " + ip + " , Mac:" + mac + ", SN:" + sn + ", model:" + model);
                        publishProgress(mac, ip, sn, model, "");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including the receive timeout, ends the scan; it is only logged, and
            // onPostExecute still reports the devices found so far.
            Log.e(TAG, e.toString());
        } finally {
            // Closing here frees port 6000 on every exit path, so a later scan can bind it.
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
        // The result is always null; onPostExecute reports mDeviceList and ignores it.
        return null;
    }

    /**
     * Runs on the UI thread with values in the publishProgress order: mac, ip, sn, model, name.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        // The result list holds each SN once, as the first reply gives it (mDeviceMap maps SN to
        // IP); a later reply with a name only renames it, as DeviceScanActivity does.
        if (!mDeviceMap.containsKey(values[2])) {
            mDeviceMap.put(values[2], values[1]);
            DeviceInfo deviceInfo = new DeviceInfo(values[0]);
            deviceInfo.setLanIp(values[1]);
            deviceInfo.setSn(values[2]);
            deviceInfo.setModel(values[3]);
            deviceInfo.setName(values[4]);
            mDeviceList.add(deviceInfo);
        } else if (!EmptyUtils.isEmpty(values[4])) {
            for (DeviceInfo deviceInfo : mDeviceList) {
                if (deviceInfo.getSn().equals(values[2])) {
                    deviceInfo.setName(values[4]);
                }
            }
        }
        // The listener hears about every reply, duplicates included, not just new devices.
        if (mListener != null) {
            mListener.onScanning(values[0], values[1], values[2], values[3], values[4]);
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        Log.d(TAG, "---on Post Execute---");
        super.onPostExecute(result);
        if (mListener != null) {
            // Hands over the task's own list, not a copy; isFinished is always true here.
            mListener.onScanOver(mDeviceList, isInterrupt, true);
        }
    }

    /**
     * The loop sees the flag only between receives, so a receive already waiting can block for up
     * to 10 s. Because the listener is cleared first, no further onScanning or onScanOver calls
     * are made, even for updates already queued.
     */
    public void stopScan() {
        mListener = null;
        isInterrupt = true;
    }
}
