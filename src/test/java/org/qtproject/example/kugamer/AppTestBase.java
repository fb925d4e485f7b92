package org.qtproject.example.kugamer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.qtproject.example.kugamer.other_sdk_ota.ble.BleManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import qtnative.ShadowQtNativeNotify;

/**
 * Each test starts the app as AppStart does, after the overlay permission was granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Answers BluetoothAdapter's hidden getConnectionState, which the stock shadow does not. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapterConnectionState extends ShadowBluetoothAdapter {
        public static int s_nState;

        @Implementation
        protected int getConnectionState() {
            return s_nState;
        }
    }

    protected AppStart m_app;

    @Before
    public void startApp() throws Exception {
        resetAppStatics();
        ShadowAdapterConnectionState.s_nState = BluetoothAdapter.STATE_DISCONNECTED;
        ShadowQtNativeNotify.reset();
        m_app = AppStart.launch();
    }

    /** MainActivity and BleManager keep their state in statics, which outlive each test's app. */
    protected static void resetAppStatics() throws Exception {
        MainActivity.displayView = null;
        MainActivity.s_timerHandler = null;
        MainActivity.s_boDotCreated = 0;
        MainActivity.s_nFloatWindowX = MainActivity.s_nFloatWindowY = 0;
        MainActivity.s_nLOLClick = MainActivity.s_nLOLClickCusorOffCounter = 0;
        MainActivity.s_nShowDotCnt = MainActivity.s_nDotNeedUpdateDisplay = 0;
        MainActivity.g_nInited = 0;
        MainActivity.m_strLastUpdaterError = null;
        MainActivity.m_boBleScanning = MainActivity.m_boBleConnecting = false;
        MainActivity.s_usbDev = null;
        Field instance = BleManager.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static List<String> events() {
        return ShadowQtNativeNotify.events();
    }
}
