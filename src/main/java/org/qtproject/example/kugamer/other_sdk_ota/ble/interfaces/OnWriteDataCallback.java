package org.qtproject.example.kugamer.other_sdk_ota.ble.interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * The outcome of one write queued with BleManager.writeDataByBleAsync.
 */
public interface OnWriteDataCallback {
    void onBleResult(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean result, byte[] data);
}
