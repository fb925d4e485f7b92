/*
 * Drives a firmware upgrade end to end against Robolectric's Bluetooth shadows. A test starts the
 * upgrade through MainActivity and plays the device by accepting the app's GATT connection, then
 * checks the notify events and the bytes written. setUpDevice gives each test an enabled adapter,
 * a fresh 1200-byte firmware file and an empty write record. The three upgrade tests differ in how
 * the device is reached: by a scan, as the bonded connected device, or by a direct connection
 * before smartStartOTA.
 */
package org.qtproject.example.kugamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.qtproject.example.kugamer.other_sdk_ota.ble.BleManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The firmware upgrade over BLE, the device played through Robolectric's shadows. */
@Config(shadows = {AppTestBase.ShadowAdapterConnectionState.class, OtaTest.ShadowRecordingGatt.class})
public class OtaTest extends AppTestBase {

    /** Keeps every value written to a characteristic, where the stock shadow keeps the last. */
    @Implements(BluetoothGatt.class)
    public static class ShadowRecordingGatt extends ShadowBluetoothGatt {
        /**
         * Static so that the shadow instance and the test share it; it outlives each test, which
         * is why setUpDevice resets it.
         */
        static final ByteArrayOutputStream s_written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // Appends before delegating, so the stock shadow still decides the result while the
            // record holds every block in order.
            s_written.write(characteristic.getValue(), 0, characteristic.getValue().length);
            return super.writeCharacteristic(characteristic);
        }
    }

    // The events that open and close a successful upgrade; the tests expect them first and last.
    private static final String START = "onUpdateNotify(0, 0, 0)";
    private static final String STOP = "onUpdateNotify(1, 0, 0)";

    private BluetoothAdapter m_adapter;
    private File m_firmware;
    private byte[] m_firmwareBytes;

    @Before
    public void setUpDevice() throws IOException {
        ShadowRecordingGatt.s_written.reset();
        m_adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(m_adapter).setEnabled(true);
        // 1200 bytes go in three blocks of the 512-byte MTU less the 3-byte header
        m_firmwareBytes = new byte[1200];
        for (int i = 0; i < m_firmwareBytes.length; ++i) {
            // The byte pattern varies with position, so a dropped, repeated or reordered block
            // makes the written record differ from the file.
            m_firmwareBytes[i] = (byte) (i * 7);
        }
        m_firmware = new File(m_app.m_activity.getFilesDir(), "pad.ufw");
        try (FileOutputStream out = new FileOutputStream(m_firmware)) {
            out.write(m_firmwareBytes);
        }
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = m_adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The device accepts the app's GATT connection and offers the OTA service. */
    private BluetoothGatt acceptConnection(BluetoothDevice device) {
        // Takes the last GATT in the list the app opened on this device; get throws if the app
        // opened none.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(BleManager.BLE_UUID_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.BLE_UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleManager.BLE_UUID_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to turn on notifications.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.notifyConnection(device.getAddress());
        idle(0);
        return gatt;
    }

    @Test
    public void scanFindsTheNamedDeviceAmongUnnamedOnesAndUpgradesIt() {
        BluetoothDevice unnamed = m_adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice pad = device("00:11:22:33:44:55", "KG-Pad Pro");
        // The last argument 1 makes the app scan; the lower-case text still matches the longer
        // mixed-case device name, so the match ignores case and accepts extra characters.
        MainActivity.start_ota("kg-pad", m_firmware.getPath(), 1);
        for (ScanCallback callback : shadowOf(m_adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Each registered scan callback sees the unnamed device first and with the stronger
            // signal (-40 against -60), yet only the named one may get a GATT.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(unnamed, null, -40, 0));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(pad, null, -60, 0));
        }
        assertTrue(shadowOf(unnamed).getBluetoothGatts().isEmpty());
        acceptConnection(pad);
        idle(500);
        idle(12000);
        // Progress follows the 509-byte blocks: 509, 1018 and 1200 of 1200 bytes are 42.4, 84.8
        // and 100 per cent, reported as 42, 84 and 100.
        assertEquals(Arrays.asList("onUpdateNotify(6, 1, 0)", START, "onUpdateNotify(2, 0, 42)",
                "onUpdateNotify(2, 0, 84)", "onUpdateNotify(2, 0, 100)", STOP, "onUpdateNotify(6, 0, 0)"), events());
        assertArrayEquals(m_firmwareBytes, ShadowRecordingGatt.s_written.toByteArray());
    }

    @Test
    public void withoutScanTheBondedConnectedDeviceIsUpgraded() {
        // Both devices are bonded and both names contain the search text, but only the pad is
        // marked connected; the phone must get no GATT.
        BluetoothDevice phone = device("00:11:22:33:44:02", "KG-Pad phone");
        BluetoothDevice pad = device("00:11:22:33:44:03", "KG-Pad");
        shadowOf(pad).setConnected(true);
        shadowOf(m_adapter).setBondedDevices(new HashSet<>(Arrays.asList(phone, pad)));
        // Sets the connection state that the adapter shadow reports, alongside the device's own
        // connected flag.
        ShadowAdapterConnectionState.s_nState = BluetoothAdapter.STATE_CONNECTED;

        // Argument 0 skips the scan, and the upper-case text still matches, so the device comes
        // from the bonded set.
        MainActivity.start_ota("KG-PAD", m_firmware.getPath(), 0);
        assertTrue(shadowOf(phone).getBluetoothGatts().isEmpty());
        acceptConnection(pad);
        idle(500);
        List<String> events = events();
        // Only the two ends are checked, since the events between depend on the progress steps.
        assertEquals(Arrays.asList(START, STOP), Arrays.asList(events.get(0), events.get(events.size() - 1)));
        assertArrayEquals(m_firmwareBytes, ShadowRecordingGatt.s_written.toByteArray());
    }

    @Test
    public void smartStartOtaUpgradesTheConnectedDeviceAndTellsWhyAMissingFileFails() {
        BluetoothDevice pad = device("00:11:22:33:44:04", "KG-Pad");
        MainActivity.m_bleManager.connectBleDevice(pad);
        BluetoothGatt gatt = acceptConnection(pad);
        // The device is connected and accepted before the call, so the upgrade needs no scan and
        // its events are complete after idle(0).
        MainActivity.m_otaManger.smartStartOTA(m_firmware.getPath(), MainActivity.s_mOTAManagerCallback);
        idle(0);
        assertEquals(START, events().get(0));
        assertEquals(STOP, events().get(events().size() - 1));
        assertArrayEquals(m_firmwareBytes, ShadowRecordingGatt.s_written.toByteArray());

        String missing = new File(m_firmware.getParent(), "missing.ufw").getPath();
        // A file that does not exist ends with event code 3, and the stored error text names the
        // path.
        MainActivity.m_otaManger.smartStartOTA(missing, MainActivity.s_mOTAManagerCallback);
        assertEquals("onUpdateNotify(3, 0, 0)", events().get(events().size() - 1));
        assertTrue(MainActivity.get_last_update_error(), MainActivity.get_last_update_error().contains(missing));

        // Losing the link clears the manager's connected device and closes the GATT.
        shadowOf(gatt).notifyDisconnection(pad.getAddress());
        idle(0);
        assertNull(MainActivity.m_bleManager.getConnectedBtDevice());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aReleasedOtaManagerNoLongerHearsTheBleManager() {
        // The released manager's callbacks are cleared, yet the BLE manager must still record the
        // connection without failing.
        MainActivity.m_otaManger.release();
        BluetoothDevice pad = device("00:11:22:33:44:06", "KG-Pad");
        MainActivity.m_bleManager.connectBleDevice(pad);
        acceptConnection(pad);
        assertEquals(pad, MainActivity.m_bleManager.getConnectedBtDevice());
    }
}
