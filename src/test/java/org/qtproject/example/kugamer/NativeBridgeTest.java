/*
 * Checks that the static notify calls and the activity's pause and resume each reach the native
 * side, read back through events() as one string per call with its arguments.
 */
package org.qtproject.example.kugamer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import notity.QtNativeNotify;

import org.junit.Test;

/** Events to the native side, and pause and resume after init_finished. */
public class NativeBridgeTest extends AppTestBase {

    @Test
    public void eachNotifyCallReachesTheNativeSideWithItsArguments() {
        // The expected strings show the code behind each constant: ForegroundNotify is 7,
        // BackButtonNotify 4, WechatNotify 2, PhotoNotify 3 and OTA_PROGRESS 2.
        QtNativeNotify.JavaNotify(QtNativeNotify.ForegroundNotify);
        QtNativeNotify.BackNotify(QtNativeNotify.BackButtonNotify);
        QtNativeNotify.WxInforNotify("{\"code\":\"a1\"}", QtNativeNotify.WechatNotify);
        QtNativeNotify.PhotoPath("/sdcard/a.jpg", QtNativeNotify.PhotoNotify);
        QtNativeNotify.updateNotify(MainActivity.OTA_PROGRESS, 1024, 4096);
        assertEquals(Arrays.asList("onNotifyState(7)", "onBackNotify(4)", "onWxInforNotify({\"code\":\"a1\"}, 2)",
                "onPhotoPathNotify(/sdcard/a.jpg, 3)", "onUpdateNotify(2, 1024, 4096)"), events());
    }

    @Test
    public void pauseAndResumeReachTheNativeSideOnlyAfterInitFinished() {
        // Before init_finished the lifecycle sends nothing, so the event list stays empty.
        m_app.m_controller.pause().resume();
        assertEquals(Collections.emptyList(), events());
        MainActivity.init_finished();
        m_app.m_controller.pause().resume();
        assertEquals(Arrays.asList("onNotifyState(" + MainActivity.NOTIFY_PAUSED + ")",
                "onNotifyState(" + MainActivity.NOTIFY_RESUME + ")"), events());
    }
}
