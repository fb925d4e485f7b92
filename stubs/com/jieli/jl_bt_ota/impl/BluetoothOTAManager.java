/*
 * Stand-in for the vendor's OTA library (com.jieli.jl_bt_ota), which no registry serves: a small
 * working replacement written from this app's calls. It does not speak the vendor's protocol.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.tool.DeviceStatusManager;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends a firmware file to the connected device. The subclass links it to the device: it finds,
 * connects and disconnects the device, writes the data, and reports connection states (1 ready,
 * 3 connecting, 0 lost), the MTU and the device's replies.
 */
public abstract class BluetoothOTAManager {

    protected static final String TAG = "BluetoothOTAManager";

    /** Sub-codes of the errors that startOTA reports. */
    public static final int ERROR_NO_CONNECTED_DEVICE = 4097;
    public static final int ERROR_FIRMWARE_FILE = 4098;
    public static final int ERROR_SEND_FAILED = 20481;

    /** An ATT write carries the MTU less its 3-byte header. */
    private static final int ATT_HEADER_SIZE = 3;

    private final List<BtEventCallback> m_callbacks = new CopyOnWriteArrayList<>();
    private final Set<String> m_certifiedAddresses = new HashSet<>();
    private BluetoothOTAConfigure m_configure = new BluetoothOTAConfigure();
    private int m_nMtu = 0;

    public BluetoothOTAManager(Context context) {
    }

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void configure(BluetoothOTAConfigure configure) {
        m_configure = configure;
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return m_configure;
    }

    public void registerBluetoothCallback(BtEventCallback callback) {
        m_callbacks.add(callback);
    }

    public void unregisterBluetoothCallback(BtEventCallback callback) {
        m_callbacks.remove(callback);
    }

    /**
     * A device that becomes ready (1) is taken as certified; a lost one (0) is forgotten.
     */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        for (BtEventCallback callback : m_callbacks) {
            callback.onBtDeviceConnection(device, status);
        }
        if (status != 1 && status != 0) {
            return;
        }
        synchronized (m_certifiedAddresses) {
            if (status == 1) {
                m_certifiedAddresses.add(device.getAddress());
            } else {
                m_certifiedAddresses.remove(device.getAddress());
                m_nMtu = 0;
            }
        }
        DeviceStatusManager.getInstance().updateDeviceInfo(device,
                status == 1 ? device.getAddress() + " certified" : null);
        for (BtEventCallback callback : m_callbacks) {
            callback.onConnection(device, status);
        }
    }

    public boolean checkDeviceIsCertify(BluetoothDevice device) {
        synchronized (m_certifiedAddresses) {
            return m_certifiedAddresses.contains(device.getAddress());
        }
    }

    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        JL_Log.d(TAG, "data from " + device.getAddress() + ": " + Arrays.toString(data));
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            m_nMtu = mtu;
        }
    }

    /**
     * Sends the configured firmware file to the connected device in blocks that fit the MTU.
     */
    public void startOTA(IUpgradeCallback callback) {
        BluetoothDevice device = getConnectedDevice();
        if (device == null) {
            callback.onError(new BaseError(ERROR_NO_CONNECTED_DEVICE, "no connected device"));
            return;
        }
        String path = m_configure.getFirmwareFilePath();
        byte[] firmware;
        try {
            firmware = readFile(path);
        } catch (IOException e) {
            callback.onError(new BaseError(ERROR_FIRMWARE_FILE, "cannot read firmware file " + path + ": " + e));
            return;
        }
        callback.onStartOTA();
        int mtu = m_nMtu > 0 ? m_nMtu : m_configure.getMtu();
        int blockSize = Math.max(1, mtu - ATT_HEADER_SIZE);
        for (int offset = 0; offset < firmware.length; offset += blockSize) {
            int end = Math.min(firmware.length, offset + blockSize);
            if (!sendDataToDevice(device, Arrays.copyOfRange(firmware, offset, end))) {
                callback.onError(new BaseError(ERROR_SEND_FAILED, "sending to " + device.getAddress() + " failed at byte " + offset));
                return;
            }
            callback.onProgress(0, end * 100f / firmware.length);
        }
        callback.onStopOTA();
    }

    public void release() {
        m_callbacks.clear();
        synchronized (m_certifiedAddresses) {
            m_certifiedAddresses.clear();
        }
    }

    private static byte[] readFile(String path) throws IOException {
        if (path == null) {
            throw new IOException("no firmware file set");
        }
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
