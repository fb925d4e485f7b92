/*
 * Checks what the activity and service do on start: the settings screens asked for, the overlays
 * added, the data directory, the first button position and the foreground notification. A second
 * test shows that refusing the overlay permission leaves out the overlays and the timer.
 */
package org.qtproject.example.kugamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** The start and the foreground service. */
public class StartTest extends AppTestBase {

    @Test
    public void startAsksForTheOverlayAndBatterySettingsThenAddsTheOverlaysAndMovesTheButton() {
        List<String> asked = new ArrayList<>();
        for (Intent intent : m_app.m_requestedActivities) {
            // Every requested screen must target this app's package URI.
            assertEquals("package:org.qtproject.example.kugamer", intent.getDataString());
            asked.add(intent.getAction());
        }
        assertTrue(asked.containsAll(Arrays.asList(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)));
        // The order in which the overlays were added: the button, the click marker, then
        // m_mtkView.
        assertEquals(Arrays.asList(MainActivity.displayView, MainActivity.s_btnLOLClick, MainActivity.m_mtkView),
                m_app.overlays());
        assertEquals(R.drawable.btn_back, shadowOf(MainActivity.displayView.getBackground()).getCreatedFromResId());
        // The data directory is the external files directory with a trailing slash.
        assertEquals(m_app.m_activity.getExternalFilesDir(null) + "/", MainActivity.m_strDataDir);

        idle(2);
        DisplayMetrics dm = m_app.m_activity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) MainActivity.displayView.getLayoutParams();
        // After the first timer ticks the button sits at the screen centre, half of each
        // dimension.
        assertEquals(dm.widthPixels / 2, lp.x);
        assertEquals(dm.heightPixels / 2, lp.y);
    }

    @Test
    public void overlayPermissionRefusedAddsNoOverlay() throws Exception {
        // A second activity is built here, so the statics the first one set are cleared; otherwise
        // the null checks below would see its views.
        resetAppStatics();
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ShadowActivity.IntentForResult request;
        // Several activities are started for a result; the loop skips ahead to the overlay
        // request.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(request.intent.getAction()));
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        assertNull(MainActivity.displayView);
        assertNull(MainActivity.s_timerHandler);
    }

    @Test
    public void serviceRunsInTheForegroundWithANotificationNamingTheApp() {
        Notification notification = shadowOf(m_app.m_service).getLastForegroundNotification();
        // The notification's title is the app's name, and its channel must exist in the manager.
        assertEquals("KuGamer", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        NotificationManager manager = m_app.m_service.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The service declares the connected-device foreground type and is still in the
        // foreground.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, m_app.m_service.getForegroundServiceType());
        assertFalse(shadowOf(m_app.m_service).isForegroundStopped());
    }
}
