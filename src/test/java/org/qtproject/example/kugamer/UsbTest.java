/*
 * Checks the USB calls against a simulated HID pad. attachPad registers the device with or without
 * permission, ShadowHidConnection plays the device's end of each bulk transfer, and
 * answerPermission delivers the user's answer to the app's permission broadcast. The shadow's
 * report queue and received bytes are static, so setUpUsb empties them for each test.
 */
package org.qtproject.example.kugamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Queue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** The USB HID device 0x4C4A:0x4155, played through Robolectric's shadows. */
@Config(shadows = UsbTest.ShadowHidConnection.class)
public class UsbTest extends AppTestBase {

    /** The device's side of the link: it answers IN transfers with its queued reports. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowHidConnection extends ShadowUsbDeviceConnection {
        static final Queue<byte[]> s_reports = new ArrayDeque<>();
        static final ByteArrayOutputStream s_received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // OUT transfers are recorded and reported as fully sent.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                s_received.write(buffer, 0, length);
                return length;
            }
            // IN transfers hand over the next queued report, copied to the start of the buffer; an
            // empty queue gives -1, which usb_read turns into null.
            byte[] report = s_reports.poll();
            if (report == null) {
                return -1;
            }
            System.arraycopy(report, 0, buffer, 0, report.length);
            return report.length;
        }
    }

    private UsbManager m_usbManager;

    @Before
    public void setUpUsb() {
        ShadowHidConnection.s_reports.clear();
        ShadowHidConnection.s_received.reset();
        m_usbManager = (UsbManager) m_app.m_activity.getSystemService(Context.USB_SERVICE);
    }

    private void attachPad(boolean permission) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        // Endpoint 0x81 has the USB direction bit set and so is IN, while 0x01 is OUT; both are
        // 32-byte interrupt endpoints.
        hid.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "pad", 0, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        UsbDevice pad = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x4C4A, 0x4155, 0, 0, 0, "KG", "Pad", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The flag decides whether the app already holds permission for the device.
        shadowOf(m_usbManager).addOrUpdateUsbDevice(pad, permission);
    }

    /** The user answers the permission dialog that UsbManager.requestPermission opened. */
    private void answerPermission(boolean granted) throws Exception {
        // The intent must match the app's request in action, package and request code 0, or
        // FLAG_NO_CREATE finds no PendingIntent.
        Intent request = new Intent("org.qtproject.example.kugamer.USB_PERMISSION").setPackage(m_app.m_activity.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(m_app.m_activity, 0, request,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The fill-in intent adds EXTRA_PERMISSION_GRANTED as the system does when the dialog is
        // answered; idle(0) lets the receiver run.
        pending.send(m_app.m_activity, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle(0);
    }

    @Test
    public void withoutTheDeviceNothingOpensAndNothingIsWritten() {
        assertEquals(0, MainActivity.usb_open(m_app.m_activity));
        assertNull(MainActivity.usb_read(32, 10));
        assertEquals(-1, MainActivity.usb_write(new byte[] {1}, 10));
    }

    @Test
    public void openAsksForPermissionAndTellsTheNativeSideTheAnswer() throws Exception {
        attachPad(false);
        // open returns 1 once it finds the pad, even though it must still ask; the answer arrives
        // later as a broadcast.
        assertEquals(1, MainActivity.usb_open(m_app.m_activity));
        answerPermission(false);
        assertEquals(Collections.singletonList("onNotifyState(" + MainActivity.NOTIFY_USB_DISCONNECTED + ")"), events());

        assertEquals(1, MainActivity.usb_open(m_app.m_activity));
        answerPermission(true);
        // The earlier refusal is event 0, so the grant is the second event.
        assertEquals("onNotifyState(" + MainActivity.NOTIFY_USB_CONNECTED + ")", events().get(1));
    }

    @Test
    public void readGivesTheDevicesReportAndWriteSendsTheBytes() {
        attachPad(true);
        MainActivity.usb_open(m_app.m_activity);
        ShadowHidConnection.s_reports.add(new byte[] {0x55, 1, 2, 3});
        byte[] read = MainActivity.usb_read(32, 10);
        // Only the first four bytes are compared, since the returned buffer may be longer than the
        // report.
        assertArrayEquals(new byte[] {0x55, 1, 2, 3}, Arrays.copyOf(read, 4));
        assertNull(MainActivity.usb_read(32, 10));

        // Write returns the count of bytes sent, 3 here, and the device receives them unchanged.
        assertEquals(3, MainActivity.usb_write(new byte[] {9, 8, 7}, 10));
        assertArrayEquals(new byte[] {9, 8, 7}, ShadowHidConnection.s_received.toByteArray());
    }
}
