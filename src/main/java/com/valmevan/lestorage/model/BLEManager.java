/*
 * Runs one Bluetooth LE link to peripherals that advertise a single service. It scans with a
 * filter on that service and connects to a chosen device after a delay, retrying failed attempts.
 * Once connected it enables notifications on a read characteristic, writes strings to a write
 * characteristic, and passes replies on as parsed JSON. Scan events go to OnBleLScanListener, and
 * connection events and replies go to OnBleConnectListener. One instance is shared through
 * getInstance, and its scan timeout and connect attempt run on main-looper Handlers while GATT
 * callbacks update the shared bluetoothGatt, cDevice and mTryTime. Callers scan or call
 * connectToDevice, call writeData after onConnectSuccess, and finish with destroy.
 */
package com.valmevan.lestorage.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class BLEManager {
    private static final String TAG = BLEManager.class.getSimpleName();
    /**
     * Used both as the scan filter and to look up the service on a connected GATT before any read,
     * write or subscribe.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("d6cb1959-8010-43bd-8ef7-48dbd249b984");
    /**
     * Characteristic that writeData puts outgoing strings into.
     */
    private static final UUID WRITE_CHAR_UUID = UUID.fromString("493ebfb0-b690-4ae8-a77a-329619c6f613");
    /**
     * Characteristic whose notifications and reads are decoded as UTF-8 and parsed as JSON;
     * changes to other characteristics are ignored.
     */
    private static final UUID READ_CHAR_UUID = UUID.fromString("f9e9e098-77d4-4db3-a08f-8321c493431b");
    /**
     * Descriptor on the read characteristic that subscribeToNotification writes with
     * ENABLE_NOTIFICATION_VALUE.
     */
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile BLEManager instance;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;

    private boolean isScanning = false;
    /**
     * Holds listeners that onStartScan, onStopScan and mScanResult iterate directly, unlike the
     * connect listeners, which are copied first.
     */
    private final ArrayList<BLEManager.OnBleLScanListener> onBleLScanListeners = new ArrayList<>();
    /**
     * Guarded by its own monitor; connectListeners copies it under that lock, so a listener may
     * add or remove listeners while being notified.
     */
    private final ArrayList<BLEManager.OnBleConnectListener> onBleConnectListeners = new ArrayList<>();
    /**
     * MAC-to-id strings, only stored and looked up here; as a ConcurrentHashMap it rejects a null
     * key or value with an exception.
     */
    private final Map<String, String> idMap = new ConcurrentHashMap<>();
    /**
     * Current GATT link: set by each cTask run, and set to null by disconnect and onDisconnected;
     * isCurBle compares devices against it.
     */
    private BluetoothGatt bluetoothGatt;
    private ScanSettings scanSettings;
    private ScanFilter scanFilter;
    private final List<ScanFilter> scanFilters = new ArrayList<>();
    private ScanCallback scanCallback;

    private Context mContext;
    private Handler handler;
    private Runnable stopTask;

    /**
     * Keeps the application context so the long-lived singleton holds no Activity; assumes the
     * device has a Bluetooth adapter, since getAdapter's result is used without a check.
     */
    private BLEManager(Context context) {
        mContext = context.getApplicationContext();
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        scanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID)) // 根据服务UUID过滤
                .build();
        // Clearing first leaves exactly one filter, the service UUID.
        scanFilters.clear();
        scanFilters.add(scanFilter);
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // Forwards only the device of each result to scan listeners; signal strength and
        // advertisement data are dropped.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                mScanResult(device);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.e(TAG, "Scan failed with error code: " + errorCode);
            }
        };
        // Both handlers must exist before scan or connectToDevice is called, so they are built in
        // the constructor.
        initStopTask();
        initConnectTask();
    }

    public void addOnBleLScanListener(BLEManager.OnBleLScanListener scanListener) {
        onBleLScanListeners.add(scanListener);
    }

    public void removeOnBleLScanListener(BLEManager.OnBleLScanListener scanListener) {
        onBleLScanListeners.remove(scanListener);
    }

    public void addOnBleConnectListener(BLEManager.OnBleConnectListener connectListener) {
        synchronized (onBleConnectListeners) {
            onBleConnectListeners.add(connectListener);
        }
    }

    public void removeOnBleConnectListener(BLEManager.OnBleConnectListener connectListener) {
        synchronized (onBleConnectListeners) {
            onBleConnectListeners.remove(connectListener);
        }
    }

    public void setId(String mac, String id) {
        idMap.put(mac, id);
    }

    public String getId(String mac) {
        return idMap.get(mac);
    }

    public void removeId(String mac) {
        idMap.remove(mac);
    }

    /**
     * Double-checked locking: only the first call's context is used, and later contexts are
     * ignored until destroy clears the instance.
     */
    public static BLEManager getInstance(Context context) {
        if (BLEManager.instance == null) {
            synchronized (BLEManager.class) {
                if (BLEManager.instance == null) {
                    BLEManager.instance = new BLEManager(context);
                }
            }
        }
        return BLEManager.instance;
    }

    private void initStopTask() {
        handler = new Handler(Looper.getMainLooper());
        // Calls stop(true) so that listeners get onStopScan when the ten-second timeout ends a
        // scan.
        stopTask = () -> stop(true);
    }

    /**
     * A payload that is not a JSON object, for example "ok", makes the constructor throw, and
     * onResponse is still called with null, so listeners must accept null.
     */
    private void onValueChanged(String value) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(value);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse JSON: " + e.getMessage());
        } finally {
            onResponse(jsonObject);
        }
    }

    /**
     * Connection-attempt state: cDevice is the target of the next attempt, mTryTime counts
     * retries, and cConnected tells a lost link apart from a failed attempt.
     */
    private Handler cHandler;
    private Runnable cTask;
    private BluetoothDevice cDevice;
    private int mTryTime = 0;
    private volatile boolean cConnected = false;

    private void initConnectTask() {
        cHandler = new Handler(Looper.getMainLooper());
        // Runs on the main looper three seconds after connectToDevice; each run opens a new GATT
        // to cDevice and replaces bluetoothGatt with it.
        cTask = new Runnable() {
            @Override
            public void run() {
                if (cDevice != null) {
                    cConnected = false;
                    // Looks up the device again by its address through the adapter instead of
                    // using the stored object.
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(cDevice.getAddress());
                    // autoConnect is false, so this is a direct connection attempt and not a
                    // background wait.
                    bluetoothGatt = device.connectGatt(mContext, false, new BluetoothGattCallback() {
                        @Override
                        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                            super.onMtuChanged(gatt, mtu, status);
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                Log.e(TAG, "MTU changed successfully to " + mtu);
                            } else {
                                Log.e(TAG, "MTU change failed, status: " + status);
                            }
                        }

                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // On connect, the priority request and service discovery start the
                                // chain that continues in onServicesDiscovered and ends in
                                // subscribeToNotification.
                                if (newState == BluetoothProfile.STATE_CONNECTED) {
                                    cConnected = true;
                                    Log.e(TAG, "Connected to device: " + gatt.getDevice().getName());
                                    Log.e(TAG, "Connected to device: " + gatt.getDevice().getAddress());
                                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                    gatt.discoverServices();
                                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                    Log.e(TAG, "Disconnected from device: " + gatt.getDevice().getName());
                                    gatt.close();
                                    // The closed GATT reports onDisconnected only when its address
                                    // matches the current bluetoothGatt; for any other device it
                                    // is closed without notice.
                                    if (isCurBle(gatt.getDevice())) {
                                        onDisconnected();
                                    }
                                } else {
                                    Log.e(TAG, "onConnectionStateChange :  " + gatt.getDevice().getName()
                                            + " newState : " + newState);
                                }
                            } else {
                                // An error status after a successful connect, on the current
                                // device, counts as a lost link: listeners get onDisconnected and
                                // no retry is made.
                                if (cConnected && newState == BluetoothProfile.STATE_DISCONNECTED
                                        && isCurBle(gatt.getDevice())) {
                                    cConnected = false;
                                    gatt.close();
                                    onDisconnected();
                                    return;
                                }
                                Log.e(TAG, "连接失败，错误码 ："
                                        + status + ",newState : " + newState);
                                // A failed attempt is torn down, with its cache refreshed, before
                                // retrying, so every retry starts from a new GATT object.
                                gatt.disconnect();
                                refreshDeviceCache(gatt);
                                gatt.close();

                                // mTryTime goes from 0 to 6 across failures, each retry again
                                // delayed three seconds by connectToDevice; this gives seven
                                // attempts in all, and the seventh failure calls onConnectFail,
                                // which resets the count to 0.
                                if (mTryTime < 6) {
                                    mTryTime++;
                                    Log.e(TAG, "重试第" + mTryTime + "次");
                                    connectToDevice(cDevice);
                                } else {
                                    onConnectFail(gatt, status);
                                }
                            }
                        }

                        @Override
                        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                Log.e(TAG, "Services discovered");
                                subscribeToNotification(gatt);
                            } else {
                                Log.e(TAG, "Services discover fail ："
                                        + status);
                                onConnectFail(gatt, status);
                            }
                        }

                        @Override
                        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                            super.onCharacteristicChanged(gatt, characteristic);
                            Log.e(TAG, "onCharacteristicChanged");
                            // Notifications from a device other than the current link are logged
                            // and dropped.
                            if (isCurBle(gatt.getDevice())) {
                                String value = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                                Log.e(TAG, "value : " + value);
                                if (READ_CHAR_UUID.equals(characteristic.getUuid())) {
                                    onValueChanged(value);
                                }
                            }
                        }

                        @Override
                        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                            super.onCharacteristicChanged(gatt, characteristic, value);
                            String value2 = new String(value, StandardCharsets.UTF_8);
                            Log.e(TAG, "onCharacteristicChanged value : " + value2);
                        }

                        @Override
                        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            Log.e(TAG, "Data readData status : " + status);
                            // When this condition holds and the characteristic is present, the
                            // value is parsed as in onValueChanged, so listeners get null on bad
                            // JSON; otherwise the GATT is torn down and failure is reported with
                            // status -1.
                            if (status == BluetoothGatt.GATT_SUCCESS || READ_CHAR_UUID.equals(characteristic.getUuid())) {
                                if (characteristic != null) {
                                    String value = new String(characteristic.getValue(), StandardCharsets.UTF_8);
                                    Log.e(TAG, "Data read: " + value);
                                    JSONObject jsonObject = null;
                                    try {
                                        jsonObject = new JSONObject(value);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed to parse JSON: " + e.getMessage());
                                    } finally {
                                        onResponse(jsonObject);
                                    }
                                }
                            } else {
                                onConnectFail(gatt, -1);
                            }
                        }

                        @Override
                        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            Log.e(TAG, "Data written status : " + status);
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                Log.e(TAG, "Data written successfully");
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Does nothing while a scan runs or while Bluetooth is off; listeners hear onStartScan before
     * the scanner starts.
     */
    public void scan() {
        if (isScanning) {
            return;
        }
        if (isBluetoothEnabled()) {
            onStartScan();
            isScanning = true;
            // Fetches the scanner from the adapter again on each scan and does not reuse the one
            // taken in the constructor.
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
            // Reposting the timeout makes each scan stop ten seconds (10000 ms) after it starts.
            handler.removeCallbacks(stopTask);
            handler.postDelayed(stopTask, 10000);
        }
    }

    public void stop(boolean isAsk) {
        // Does nothing when no scan is running, so repeated calls are harmless. The scanner is
        // only told to stop while Bluetooth is on.
        if (isScanning) {
            // isAsk chooses whether listeners hear onStopScan; the timeout passes true and destroy
            // passes false.
            if (isAsk) {
                onStopScan();
            }
            if (isBluetoothEnabled()) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
            isScanning = false;
        }
    }

    /**
     * Compares by MAC address with the current link and returns false when there is none; device
     * must not be null.
     */
    public boolean isCurBle(BluetoothDevice device) {
        if (bluetoothGatt != null) {
            return bluetoothGatt.getDevice().getAddress().equals(device.getAddress());
        }
        return false;
    }

    /**
     * Tears down any current link first, then schedules the attempt; calls within three seconds of
     * each other replace the pending task, so only the last device given is tried.
     */
    public void connectToDevice(BluetoothDevice device) {
        disconnect();
        cDevice = device;
        cHandler.removeCallbacks(cTask);
        cHandler.postDelayed(cTask, 3000);
    }

    /**
     * Reports onConnectSuccess as soon as the descriptor write is accepted, not when it completes,
     * because no descriptor-write callback is handled; each missing service, characteristic or
     * descriptor, or any refused request, reports failure with status -1.
     */
    private void subscribeToNotification(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            Log.e(TAG, "Service not found: " + SERVICE_UUID);
            onConnectFail(gatt, -1);
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(READ_CHAR_UUID);
        if (characteristic != null) {
            boolean success = gatt.setCharacteristicNotification(characteristic, true);
            if (!success) {
                Log.e(TAG, "Failed to enable notifications");
                onConnectFail(gatt, -1);
                return;
            }

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean descriptorWriteInitiated = gatt.writeDescriptor(descriptor);
                if (!descriptorWriteInitiated) {
                    Log.e(TAG, "Failed to write descriptor");
                    onConnectFail(gatt, -1);
                } else {
                    Log.e(TAG, "Descriptor write request sent");
                    onConnectSuccess();
                }
            } else {
                Log.e(TAG, "Descriptor not found for characteristic");
                onConnectFail(gatt, -1);
            }
        } else {
            Log.e(TAG, "Read characteristic not found: " + READ_CHAR_UUID);
            onConnectFail(gatt, -1);
        }
    }

    /**
     * Only sends the read request; the value arrives in onCharacteristicRead and reaches listeners
     * through onResponse.
     */
    private void readData(BluetoothGatt gatt) {
        if (gatt == null) {
            Log.e(TAG, "readData gatt == null");
            return;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            Log.e(TAG, "Service not found: " + SERVICE_UUID);
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(READ_CHAR_UUID);
        if (characteristic != null) {
            boolean success = gatt.readCharacteristic(characteristic);
            Log.e(TAG, "Read request sent: " + success);
        } else {
            Log.e(TAG, "Read characteristic not found: " + READ_CHAR_UUID);
        }
    }

    public void writeData(String data) {
        // Copies the field to a local so that a disconnect on another thread cannot make it null
        // between the check and its use.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) {
            Log.e(TAG, "writeData bluetoothGatt == null");
            return;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            Log.e(TAG, "Service not found: " + SERVICE_UUID);
            return;
        }
        Log.e(TAG, "writeData : " + data);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_CHAR_UUID);
        if (characteristic != null) {
            characteristic.setValue(data);

            // A refused request is only logged; like a missing service or characteristic above, it
            // fails without telling the caller.
            boolean success = gatt.writeCharacteristic(characteristic);
            Log.e(TAG, "Write request sent: " + success);
        } else {
            Log.e(TAG, "Write characteristic not found: " + WRITE_CHAR_UUID);
        }
    }

    /**
     * Closes and drops the current link without telling listeners; a later disconnect callback for
     * it is not reported, because isCurBle then returns false.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            Log.e(TAG, "disconnect : " + bluetoothGatt.getDevice().getName());
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Listeners are cleared before stop(false) and disconnect run, so the teardown notifies no
     * one; clearing instance lets the next getInstance build a new manager.
     */
    public void destroy() {
        idMap.clear();
        onBleLScanListeners.clear();
        synchronized (onBleConnectListeners) {
            onBleConnectListeners.clear();
        }
        cHandler.removeCallbacks(cTask);
        handler.removeCallbacks(stopTask);
        stop(false);
        disconnect();
        mContext = null;
        instance = null;
    }

    /**
     * Invokes a method named refresh through reflection on the GATT object and returns its result;
     * a null gatt or any exception thrown during lookup or invocation gives false.
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Log.e(TAG, "clear gatt cache");
                Method localMethod = gatt.getClass().getMethod("refresh");
                localMethod.setAccessible(true);
                Boolean bool = (Boolean) localMethod.invoke(gatt);
                localMethod.setAccessible(false);
                return bool;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void onStartScan() {
        for (BLEManager.OnBleLScanListener listener : onBleLScanListeners) {
            listener.onStartScan();
        }
    }

    private void onStopScan() {
        for (BLEManager.OnBleLScanListener listener : onBleLScanListeners) {
            listener.onStopScan();
        }
    }

    public boolean isBluetoothEnabled() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    private void mScanResult(BluetoothDevice result) {
        for (BLEManager.OnBleLScanListener listener : onBleLScanListeners) {
            listener.onScanResult(result);
        }
    }

    /**
     * Resets the retry count so that a later failure gets all of its retries again.
     */
    private void onConnectSuccess() {
        mTryTime = 0;
        for (BLEManager.OnBleConnectListener listener : connectListeners()) {
            listener.onConnectSuccess();
        }
    }

    /**
     * Status -1 marks failures found by this class itself, not reported by the stack; the GATT is
     * disconnected and closed before listeners hear of it.
     */
    private void onConnectFail(BluetoothGatt gatt, int status) {
        mTryTime = 0;
        if (gatt != null) {
            Log.e(TAG, "onConnectFail : " + gatt.getDevice().getName());
            gatt.disconnect();
            gatt.close();
        }

        for (BLEManager.OnBleConnectListener listener : connectListeners()) {
            listener.onConnectFail(status);
        }
    }

    /**
     * Listeners are notified before the current link is closed and set to null.
     */
    private void onDisconnected() {
        for (BLEManager.OnBleConnectListener listener : connectListeners()) {
            listener.onDisconnected();
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    private void onResponse(JSONObject response) {
        for (BLEManager.OnBleConnectListener listener : connectListeners()) {
            listener.onResponse(response);
        }
    }

    /**
     * Returns a copy taken under the lock, so notification can happen outside the lock while other
     * threads change the list.
     */
    private List<BLEManager.OnBleConnectListener> connectListeners() {
        synchronized (onBleConnectListeners) {
            return new ArrayList<>(onBleConnectListeners);
        }
    }

    public interface OnBleLScanListener {
        void onStartScan();

        void onStopScan();

        void onScanResult(BluetoothDevice device);
    }

    /**
     * onResponse may receive null when a reply is not valid JSON.
     */
    public interface OnBleConnectListener {
        void onConnectSuccess();

        void onConnectFail(int result);

        void onDisconnected();

        void onResponse(JSONObject response);
    }
}
