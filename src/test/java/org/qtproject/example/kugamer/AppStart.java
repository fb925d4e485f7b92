package org.qtproject.example.kugamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import qtnative.ShadowQtNativeNotify;

/**
 * The start: runs the app as Android would, under Robolectric, and prints what came up.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public ActivityController<MainActivity> m_controller;
    public MainActivity m_activity;
    public ForgroundService m_service;
    /** The activities that the app asked for. */
    public final List<Intent> m_requestedActivities = new ArrayList<>();

    /**
     * The host's part: creates, starts and resumes MainActivity; grants the overlay permission as
     * the user does in the settings screen that the app opened; starts the service the app asked for.
     */
    public static AppStart launch() {
        AppStart app = new AppStart();
        app.m_controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        app.m_activity = app.m_controller.get();
        ShadowActivity shadowActivity = shadowOf(app.m_activity);
        for (Intent intent; (intent = shadowActivity.getNextStartedActivity()) != null; ) {
            app.m_requestedActivities.add(intent);
        }
        for (ShadowActivity.IntentForResult request; (request = shadowActivity.getNextStartedActivityForResult()) != null; ) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(request.intent.getAction())) {
                ShadowSettings.setCanDrawOverlays(true);
                shadowActivity.callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
            }
        }
        Intent serviceIntent = shadowActivity.getNextStartedService();
        app.m_service = Robolectric.buildService(ForgroundService.class, serviceIntent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** The overlay views in the window manager. */
    public List<View> overlays() {
        WindowManager windowManager = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWindowManager = Shadow.extract(windowManager);
        return shadowWindowManager.getViews();
    }

    @Test
    public void start() {
        AppStart app = launch();
        System.out.println("== overlay views in the window manager");
        for (View view : app.overlays()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            System.out.println(view.getClass().getSimpleName() + " at " + lp.x + "," + lp.y + " size "
                    + lp.width + "x" + lp.height + (view.getVisibility() == View.VISIBLE ? " visible" : " hidden"));
        }
        Notification notification = shadowOf(app.m_service).getLastForegroundNotification();
        System.out.println("== foreground service notification");
        System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("== data dir");
        System.out.println(MainActivity.m_strDataDir);
        System.out.println("== activities the app asked for");
        for (Intent intent : app.m_requestedActivities) {
            System.out.println(intent.getAction() + " " + intent.getData());
        }
        System.out.println("== events that reached the native side");
        for (String event : ShadowQtNativeNotify.events()) {
            System.out.println(event);
        }
    }
}
