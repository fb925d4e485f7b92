package org.qtproject.example.kugamer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * One USB HID device, opened through Android's UsbManager, with its interrupt IN and OUT endpoints.
 */
public class UsbHidDevice {

    private static final String ACTION_USB_PERMISSION = "org.qtproject.example.kugamer.USB_PERMISSION";

    private final UsbManager m_usbManager;
    private final UsbDevice m_device;
    private UsbDeviceConnection m_connection;
    private UsbInterface m_interface;
    private UsbEndpoint m_endpointIn;
    private UsbEndpoint m_endpointOut;
    private Context m_receiverContext;
    private BroadcastReceiver m_permissionReceiver;

    private UsbHidDevice(UsbManager usbManager, UsbDevice device) {
        m_usbManager = usbManager;
        m_device = device;
    }

    /** The attached device with these ids, or null when none is attached. */
    public static UsbHidDevice factory(Context context, int vendorId, int productId) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return new UsbHidDevice(usbManager, device);
            }
        }
        return null;
    }

    /**
     * Opens the device, asking the user for permission first when the app has none. The listener
     * hears the outcome.
     */
    public void open(Context context, final OnUsbHidDeviceListener listener) {
        if (m_usbManager.hasPermission(m_device)) {
            connect(listener);
            return;
        }
        m_receiverContext = context;
        m_permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                unregisterPermissionReceiver();
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(listener);
                } else {
                    listener.onUsbHidDeviceConnectFailed(UsbHidDevice.this);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(m_permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(m_permissionReceiver, filter);
        }
        // UsbManager adds the answer to this intent, so it must stay mutable.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        m_usbManager.requestPermission(m_device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    private void connect(OnUsbHidDeviceListener listener) {
        m_connection = m_usbManager.openDevice(m_device);
        for (int i = 0; m_interface == null && i < m_device.getInterfaceCount(); ++i) {
            if (m_device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                m_interface = m_device.getInterface(i);
            }
        }
        if (m_connection == null || m_interface == null || !m_connection.claimInterface(m_interface, true)) {
            close();
            listener.onUsbHidDeviceConnectFailed(this);
            return;
        }
        for (int i = 0; i < m_interface.getEndpointCount(); ++i) {
            UsbEndpoint endpoint = m_interface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    m_endpointIn = endpoint;
                } else {
                    m_endpointOut = endpoint;
                }
            }
        }
        listener.onUsbHidDeviceConnected(this);
    }

    /** Reads one report into buf: the byte count, or 0 or less when nothing came or it is not open. */
    public int read(int len, int timeoutMs, byte[] buf) {
        if (m_connection == null || m_endpointIn == null) return -1;
        return m_connection.bulkTransfer(m_endpointIn, buf, Math.min(len, buf.length), timeoutMs);
    }

    /** Sends len bytes of data: the count sent, or less than 0 on failure or when it is not open. */
    public int write(byte[] data, int len, int timeoutMs) {
        if (m_connection == null || m_endpointOut == null) return -1;
        return m_connection.bulkTransfer(m_endpointOut, data, len, timeoutMs);
    }

    public void close() {
        if (m_connection != null) {
            if (m_interface != null) {
                m_connection.releaseInterface(m_interface);
            }
            m_connection.close();
            m_connection = null;
        }
        m_interface = null;
        m_endpointIn = null;
        m_endpointOut = null;
        unregisterPermissionReceiver();
    }

    private void unregisterPermissionReceiver() {
        if (m_permissionReceiver != null) {
            m_receiverContext.unregisterReceiver(m_permissionReceiver);
            m_permissionReceiver = null;
        }
    }
}
