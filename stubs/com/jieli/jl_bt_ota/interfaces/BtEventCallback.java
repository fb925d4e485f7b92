/*
 * Stand-in for the vendor's OTA library (com.jieli.jl_bt_ota), which no registry serves: a small
 * working replacement written from this app's calls. It does not speak the vendor's protocol.
 */
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * Connection events of the OTA manager. Subclasses override what they need.
 */
public class BtEventCallback {

    /** The device became ready for an upgrade (1), or was lost (0). */
    public void onConnection(BluetoothDevice device, int status) {
    }

    /** Each connection state the OTA manager is told of. */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
    }

    public void onError(BaseError error) {
    }
}
