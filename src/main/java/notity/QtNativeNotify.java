/*
 * Forwards events from Java to native code: each public static method passes its arguments
 * unchanged to a private native method implemented in a native library, which must be loaded
 * before the first call or the JVM throws UnsatisfiedLinkError. The int constants are state codes
 * for the state arguments.
 */
package notity;

public class QtNativeNotify {

    // 通知状态
    public static final int WechatNotify = 2;
    public static final int PhotoNotify = 3;
    public static final int BackButtonNotify = 4;
    public static final int PlayVideoNotify = 5;
    public static final int LoginNotfy = 6;
    public static final int ForegroundNotify = 7;
    public static final int BackgroundNotify = 8;
    public static final int QiniuUploadSuccess =9;
    public static final int QiniuUploadFail = 10;
    public static final int ContinueCache=11;


    public static int count;
    public static void JavaNotify(int state) {
        onNotifyState(state);
    }

    public static void BackNotify(int state) {
        onBackNotify(state);
    }
    public static void WxInforNotify(String jsonData, int state) {
        onWxInforNotify(jsonData, state);
    }
    public static void PhotoPath(String jsonData, int state) {
        onPhotoPathNotify(jsonData, state);
    }

    /**
     * Sends a state with the loaded size and the expected size, in the same order as the native
     * signature.
     */
    public static void updateNotify(int state, int totalLoadsize, int expectsize) {
        onUpdateNotify(state,totalLoadsize,expectsize);
    }
    // 本地方法
    private static native void onNotifyState(int state);
    private static native void onBackNotify(int state);
    private static native void onWxInforNotify(String state,int result);
    private static native void onPhotoPathNotify(String photoPath,int state);
    private static native void onUpdateNotify(int state , int totalLoadSize,int expectSize);
}
