/*
 * Stand-in for the native side of notity.QtNativeNotify. The Qt app's native library binds its five
 * native methods and is not here, so under Robolectric (robolectric.properties names this shadow)
 * each call lands here and is recorded: which method, its arguments, in order.
 */
package qtnative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import notity.QtNativeNotify;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QtNativeNotify.class)
public class ShadowQtNativeNotify {

    private static final List<String> s_events = new ArrayList<>();

    @Implementation
    protected static void onNotifyState(int state) {
        record("onNotifyState", state);
    }

    @Implementation
    protected static void onBackNotify(int state) {
        record("onBackNotify", state);
    }

    @Implementation
    protected static void onWxInforNotify(String state, int result) {
        record("onWxInforNotify", state, result);
    }

    @Implementation
    protected static void onPhotoPathNotify(String photoPath, int state) {
        record("onPhotoPathNotify", photoPath, state);
    }

    @Implementation
    protected static void onUpdateNotify(int state, int totalLoadSize, int expectSize) {
        record("onUpdateNotify", state, totalLoadSize, expectSize);
    }

    /** Each event that reached the native side so far, as method(arg, ...). */
    public static synchronized List<String> events() {
        return new ArrayList<>(s_events);
    }

    public static synchronized void reset() {
        s_events.clear();
    }

    private static synchronized void record(String method, Object... args) {
        String strArgs = Arrays.toString(args);
        s_events.add(method + "(" + strArgs.substring(1, strArgs.length() - 1) + ")");
    }
}
