/*
 * Stand-in for the vendor's OTA library (com.jieli.jl_bt_ota), which no registry serves: a small
 * working replacement written from this app's calls. It does not speak the vendor's protocol.
 */
package com.jieli.jl_bt_ota.tool;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * What the OTA manager knows of each certified device, by address.
 */
public class DeviceStatusManager {

    private static final DeviceStatusManager s_instance = new DeviceStatusManager();

    private final Map<String, String> m_deviceInfos = new HashMap<>();

    public static DeviceStatusManager getInstance() {
        return s_instance;
    }

    /** The info recorded when the device was certified, or null. */
    public synchronized String getDeviceInfo(BluetoothDevice device) {
        return m_deviceInfos.get(device.getAddress());
    }

    public synchronized void updateDeviceInfo(BluetoothDevice device, String info) {
        if (info == null) {
            m_deviceInfos.remove(device.getAddress());
        } else {
            m_deviceInfos.put(device.getAddress(), info);
        }
    }
}
