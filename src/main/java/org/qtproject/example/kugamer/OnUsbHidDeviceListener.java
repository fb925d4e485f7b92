/*
 * Callback for the result of connecting a UsbHidDevice, success or failure.
 */
package org.qtproject.example.kugamer;

public interface OnUsbHidDeviceListener {
    void onUsbHidDeviceConnected(UsbHidDevice device);
    void onUsbHidDeviceConnectFailed(UsbHidDevice device);
}
