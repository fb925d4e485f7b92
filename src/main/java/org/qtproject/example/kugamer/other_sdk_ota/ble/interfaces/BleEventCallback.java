package org.qtproject.example.kugamer.other_sdk_ota.ble.interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

import org.qtproject.example.kugamer.other_sdk_ota.ble.model.BleScanInfo;

/**
 * Events of the BleManager, delivered on the main thread. Subclasses override what they need.
 */
public class BleEventCallback {

    /** status is one of BluetoothProfile's connection states. */
    public void onBleConnection(BluetoothDevice device, int status) {
    }

    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
    }

    /** block is the MTU that the device granted. */
    public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
    }

    public void onDiscoveryBle(BluetoothDevice device, BleScanInfo info) {
    }

    public void onDiscoveryBleChange(boolean scanning) {
    }
}
