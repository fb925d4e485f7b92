/*
 * Checks the static helpers that leave the app or change the window: launching another app by
 * package, opening the Bluetooth settings, and setting and clearing keep-screen-on.
 */
package org.qtproject.example.kugamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** System screens, other apps and the keep-screen-on flag. */
public class ScreensTest extends AppTestBase {

    private Intent nextStartedActivity() {
        return shadowOf(m_app.m_activity).getNextStartedActivity();
    }

    @Test
    public void runAppLaunchesAnInstalledAppAfter100ms() {
        // The package manager shadow must know the activity and its MAIN/LAUNCHER filter for the
        // package to count as installed.
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(m_app.m_activity.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(m_app.m_activity.getPackageManager()).addIntentFilterForActivity(game, launcher);

        assertEquals(1, MainActivity.run_app(m_app.m_activity, "com.example.game"));
        // run_app returns 1 at once but starts the activity only after 100 ms, so nothing is
        // started yet.
        assertNull(nextStartedActivity());
        idle(100);
        Intent launched = nextStartedActivity();
        assertEquals(game, launched.getComponent());
        // The mask isolates the NEW_TASK bit, so other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void runAppOfAnAppNotInstalledShowsTheToastAndReturns0() {
        assertEquals(0, MainActivity.run_app(m_app.m_activity, "com.example.missing"));
        // A missing package gives 0, a toast with this text, and no launch even after 200 ms.
        assertEquals("未发现对应APP", ShadowToast.getTextOfLatestToast());
        idle(200);
        assertNull(nextStartedActivity());
    }

    @Test
    public void bluetoothSettingsOpenAndTheScreenIsKeptOnUntilReleased() {
        MainActivity.open_bluetooth_setting(m_app.m_activity);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStartedActivity().getAction());

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // acquireWakeLock sets FLAG_KEEP_SCREEN_ON on the window and releaseWakeLock clears it;
        // the mask checks that one bit.
        MainActivity.acquireWakeLock(m_app.m_activity);
        assertEquals(keepOn, m_app.m_activity.getWindow().getAttributes().flags & keepOn);
        MainActivity.releaseWakeLock(m_app.m_activity);
        assertEquals(0, m_app.m_activity.getWindow().getAttributes().flags & keepOn);
    }
}
