package org.qtproject.example.kugamer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

/** The facts that the native side asks for. */
@Config(shadows = AppTestBase.ShadowAdapterConnectionState.class)
public class DeviceFactsTest extends AppTestBase {

    @Test
    public void gettersAnswerWhatTheHostWasSetTo() throws Exception {
        ShadowBuild.setModel("KG-Tab 8");
        assertEquals("KG-Tab 8", MainActivity.get_model_name());
        assertEquals(m_app.m_activity.getExternalFilesDir(null) + "/", MainActivity.get_data_save_dir());

        LocationManager location = (LocationManager) m_app.m_activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(1, MainActivity.get_gps_switch_state());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(0, MainActivity.get_gps_switch_state());

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            assertEquals("zh_CN", MainActivity.get_language());
        } finally {
            Locale.setDefault(locale);
        }

        shadowOf(m_app.m_activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(Surface.ROTATION_270, MainActivity.getDisplayRotation(m_app.m_activity));
        assertEquals("", MainActivity.get_os_brand_name());
        assertEquals(-1, MainActivity.get_touchpad_dev_ID());

        Method canDrawOverlays = MainActivity.class.getDeclaredMethod("can_draw_overlays",
                org.qtproject.qt5.android.bindings.QtActivity.class);
        canDrawOverlays.setAccessible(true);
        assertEquals(1, canDrawOverlays.invoke(null, m_app.m_activity));
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(0, canDrawOverlays.invoke(null, m_app.m_activity));
    }

    @Test
    public void connectedBluetoothDevicesAreListedAsNameStarAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String name : new String[] {"Pad", "Phone", "Mouse"}) {
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:0" + bonded.size());
            shadowOf(device).setName(name);
            shadowOf(device).setConnected(!name.equals("Phone"));
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        assertEquals("", MainActivity.get_connected_bluetooth_device());

        ShadowAdapterConnectionState.s_nState = BluetoothAdapter.STATE_CONNECTED;
        assertEquals("Pad*00:11:22:33:44:00#Mouse*00:11:22:33:44:02#", MainActivity.get_connected_bluetooth_device());
    }
}
