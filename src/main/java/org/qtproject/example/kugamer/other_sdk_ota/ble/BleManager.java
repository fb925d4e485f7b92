package org.qtproject.example.kugamer.other_sdk_ota.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.qtproject.example.kugamer.other_sdk_ota.ble.interfaces.BleEventCallback;
import org.qtproject.example.kugamer.other_sdk_ota.ble.interfaces.OnWriteDataCallback;
import org.qtproject.example.kugamer.other_sdk_ota.ble.model.BleScanInfo;

/**
 * The app's BLE link to the OTA device: scan, one GATT connection at a time, notifications and
 * queued writes. All work and every callback run on the main thread, because the callers post
 * Handlers from their callbacks.
 */
public class BleManager {

    private static final String TAG = "BleManager";

    public static final UUID BLE_UUID_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_UUID_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_UUID_NOTIFICATION = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int REQUEST_MTU = 512;

    private static BleManager s_instance;

    private final Context m_context;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final List<BleEventCallback> m_callbacks = new CopyOnWriteArrayList<>();

    private BluetoothLeScanner m_scanner;
    private volatile String m_strReconnectAddr;

    /** The GATT being connected or connected; the device is set once it is ready for OTA. */
    private BluetoothGatt m_gatt;
    private volatile BluetoothDevice m_connectedDevice;

    private final ArrayDeque<WriteTask> m_writeQueue = new ArrayDeque<>();
    private WriteTask m_writing;

    public static synchronized BleManager getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new BleManager(context.getApplicationContext());
        }
        return s_instance;
    }

    private BleManager(Context context) {
        m_context = context;
    }

    public void registerBleEventCallback(BleEventCallback callback) {
        m_callbacks.add(callback);
    }

    public void unregisterBleEventCallback(BleEventCallback callback) {
        m_callbacks.remove(callback);
    }

    /** A device with this address that a scan finds is connected. */
    public void setReconnectDevAddr(String addr) {
        m_strReconnectAddr = addr;
    }

    public BluetoothDevice getConnectedBtDevice() {
        return m_connectedDevice;
    }

    public BluetoothGatt getConnectedBtGatt() {
        return m_gatt;
    }

    /**
     * Scans for timeoutMs. Returns false when Bluetooth is off or has no LE scanner.
     */
    public boolean startLeScan(final long timeoutMs) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                m_handler.removeCallbacks(m_stopScanTask);
                if (m_scanner == null) {
                    m_scanner = scanner;
                    for (BleEventCallback callback : m_callbacks) {
                        callback.onDiscoveryBleChange(true);
                    }
                    scanner.startScan(m_scanCallback);
                }
                m_handler.postDelayed(m_stopScanTask, timeoutMs);
            }
        });
        return true;
    }

    private final Runnable m_stopScanTask = new Runnable() {
        @Override
        public void run() {
            m_scanner.stopScan(m_scanCallback);
            m_scanner = null;
            for (BleEventCallback callback : m_callbacks) {
                callback.onDiscoveryBleChange(false);
            }
        }
    };

    private final ScanCallback m_scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            BleScanInfo info = new BleScanInfo(result.getRssi(), record == null ? null : record.getBytes());
            for (BleEventCallback callback : m_callbacks) {
                callback.onDiscoveryBle(device, info);
            }
            if (device.getAddress().equalsIgnoreCase(m_strReconnectAddr)) {
                m_strReconnectAddr = null;
                connectBleDevice(device);
            }
        }
    };

    /**
     * Connects GATT over LE. The device is reported connected once its OTA service is found, its
     * notifications are on and its MTU is settled.
     */
    public void connectBleDevice(final BluetoothDevice device) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (m_gatt != null) {
                    drop();
                }
                notifyConnection(device, BluetoothProfile.STATE_CONNECTING);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    m_gatt = device.connectGatt(m_context, false, m_gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    m_gatt = device.connectGatt(m_context, false, m_gattCallback);
                }
                if (m_gatt == null) {
                    notifyConnection(device, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        });
    }

    public void disconnectBleDevice(final BluetoothDevice device) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (m_gatt != null && m_gatt.getDevice().equals(device)) {
                    drop();
                }
            }
        });
    }

    /**
     * Queues a write; one GATT write is in flight at a time, and each is reported to callback.
     */
    public void writeDataByBleAsync(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, OnWriteDataCallback callback) {
        final WriteTask task = new WriteTask(device, serviceUuid, characteristicUuid, data, callback);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                m_writeQueue.add(task);
                writeNext();
            }
        });
    }

    private void writeNext() {
        while (m_writing == null && !m_writeQueue.isEmpty()) {
            WriteTask task = m_writeQueue.poll();
            BluetoothGattCharacteristic characteristic = null;
            if (m_connectedDevice != null && m_connectedDevice.equals(task.m_device)) {
                BluetoothGattService service = m_gatt.getService(task.m_serviceUuid);
                characteristic = service == null ? null : service.getCharacteristic(task.m_characteristicUuid);
            }
            if (characteristic != null) {
                m_writing = task;
                characteristic.setValue(task.m_data);
                if (m_gatt.writeCharacteristic(characteristic)) {
                    continue;
                }
                m_writing = null;
            }
            task.report(false);
        }
    }

    /** Closes the GATT, clears the link and fails the writes still waiting. */
    private void drop() {
        BluetoothGatt gatt = m_gatt;
        m_gatt = null;
        m_connectedDevice = null;
        gatt.disconnect();
        gatt.close();
        WriteTask writing = m_writing;
        m_writing = null;
        if (writing != null) {
            writing.report(false);
        }
        writeNext();
        notifyConnection(gatt.getDevice(), BluetoothProfile.STATE_DISCONNECTED);
    }

    private void notifyConnection(BluetoothDevice device, int state) {
        Log.d(TAG, "connection " + device.getAddress() + " state " + state);
        for (BleEventCallback callback : m_callbacks) {
            callback.onBleConnection(device, state);
        }
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            m_handler.post(task);
        }
    }

    /**
     * GATT events arrive on a binder thread and are handled on the main thread; events of a GATT
     * that is no longer the current one are dropped.
     */
    private final BluetoothGattCallback m_gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != m_gatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!gatt.discoverServices()) {
                            drop();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        drop();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != m_gatt) {
                        return;
                    }
                    BluetoothGattService service = gatt.getService(BLE_UUID_SERVICE);
                    BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(BLE_UUID_NOTIFICATION);
                    BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    if (status != BluetoothGatt.GATT_SUCCESS || config == null || !gatt.setCharacteristicNotification(notify, true)) {
                        Log.e(TAG, "no OTA service on " + gatt.getDevice().getAddress());
                        drop();
                        return;
                    }
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(config)) {
                        drop();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != m_gatt) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS || !gatt.requestMtu(REQUEST_MTU)) {
                        drop();
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != m_gatt) {
                        return;
                    }
                    BluetoothDevice device = gatt.getDevice();
                    for (BleEventCallback callback : m_callbacks) {
                        callback.onBleDataBlockChanged(device, mtu, status);
                    }
                    if (m_connectedDevice == null) {
                        m_connectedDevice = device;
                        notifyConnection(device, BluetoothProfile.STATE_CONNECTED);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue().clone();
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != m_gatt) {
                        return;
                    }
                    for (BleEventCallback callback : m_callbacks) {
                        callback.onBleDataNotification(gatt.getDevice(), characteristic.getService().getUuid(), characteristic.getUuid(), data);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != m_gatt || m_writing == null) {
                        return;
                    }
                    WriteTask task = m_writing;
                    m_writing = null;
                    task.report(status == BluetoothGatt.GATT_SUCCESS);
                    writeNext();
                }
            });
        }
    };

    private static class WriteTask {
        final BluetoothDevice m_device;
        final UUID m_serviceUuid;
        final UUID m_characteristicUuid;
        final byte[] m_data;
        final OnWriteDataCallback m_callback;

        WriteTask(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data, OnWriteDataCallback callback) {
            m_device = device;
            m_serviceUuid = serviceUuid;
            m_characteristicUuid = characteristicUuid;
            m_data = data;
            m_callback = callback;
        }

        void report(boolean result) {
            m_callback.onBleResult(m_device, m_serviceUuid, m_characteristicUuid, result, m_data);
        }
    }
}
