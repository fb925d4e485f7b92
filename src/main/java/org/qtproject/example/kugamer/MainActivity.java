/*
 * Hosts a Qt activity and gives static methods for floating overlay windows drawn over other apps,
 * Bluetooth firmware upgrades, a USB HID link, photo picking and a few device queries. onCreate
 * fills the shared statics (activity, context, BLE and OTA managers). Once overlay permission
 * exists, it also builds the overlays and starts a handler loop that repeats every 1 ms. The
 * static setters only record the wanted positions, visibility and dot data. That loop compares
 * them with the applied values and changes the views, so overlay updates run on the handler's
 * thread. An upgrade runs start_ota, then a BLE connection or scan, then the connection callback
 * that starts it, and every upgrade event reaches m_nativeNotify as an OTA_ code.
 */
package org.qtproject.example.kugamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import notity.QtNativeNotify;

import org.qtproject.example.kugamer.other_sdk_ota.OTAManager;
import org.qtproject.example.kugamer.other_sdk_ota.ble.BleManager;
import org.qtproject.example.kugamer.other_sdk_ota.ble.interfaces.BleEventCallback;
import org.qtproject.example.kugamer.other_sdk_ota.ble.model.BleScanInfo;
import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    /**
     * Set in onCreate; the static helpers reach the activity and the application context through
     * these, so they must not run before onCreate.
     */
    public static MainActivity activity;
    public static Context sContext;

    /**
     * Created in onCreate, where the BLE manager is handed to the OTA manager; both are then
     * shared by the static OTA methods and the callbacks below.
     */
    public static BleManager m_bleManager;
    public static OTAManager m_otaManger;

    /**
     * Created when the class loads rather than in onCreate; every notification in this class goes
     * through this one instance.
     */
    public static QtNativeNotify m_nativeNotify = new QtNativeNotify();

    /**
     * NOTIFY_ codes go to JavaNotify while OTA_ codes go to updateNotify, so equal values such as
     * NOTIFY_PAUSED and OTA_START, both 0, do not collide.
     */
    public static final int NOTIFY_PAUSED = 0;
    public static final int NOTIFY_RESUME = 1;
    public static final int NOTIFY_USB_CONNECTED = 2;
    public static final int NOTIFY_USB_DISCONNECTED = 3;
    public static final int OTA_START = 0;
    public static final int OTA_STOP = 1;
    public static final int OTA_PROGRESS = 2;
    public static final int OTA_ERROR = 3;
    public static final int OTA_CANCEL = 4;
    public static final int OTA_RECONNECT = 5;
    public static final int OTA_SCAN_ON_OFF = 6;
    public static final int OTA_HARMONY_OS_SCAN_FAILED = 7;

    /**
     * Request codes for onActivityResult; they must stay distinct from CAMERA_RESULT (99) and
     * OVERLAY_PERMISSION_REQ_CODE (1234), because the switch there tells results apart by value
     * alone.
     */
    public static final int PHOTO_REQUEST_CAREMA = 1;
    public static final int CROP_PHOTO = 2;
    public static final int CHOOSE_PHOTO = 3;

    /**
     * windowManager and layoutParams are set in init_float_UI just before displayView is created,
     * so testing displayView for null also covers them.
     */
    public static Button displayView;
    private static WindowManager.LayoutParams layoutParams;
    private static WindowManager windowManager;

    /**
     * A 1 by 1 pixel image overlay at the top-left corner, added together with the other overlays.
     */
    public static ImageView m_mtkView;
    private static WindowManager.LayoutParams m_mtkLayoutParams;

    /**
     * Shown at a point by set_float_pos_lol and hidden again when the timer's countdown runs out.
     */
    public static Button s_btnLOLClick;
    private static WindowManager.LayoutParams s_lpLOLClick;

    /**
     * Overlay sizes in pixels; positions address the top-left corner, so the LOL image and the
     * dots subtract half their size to centre on the given point.
     */
    private static final int LOL_OVERLAY_WIDTH = 57;
    private static final int LOL_OVERLAY_HEIGHT = 57;

    private static final int OVERLAY_WIDTH = 50;
    private static final int OVERLAY_HEIGHT = 60;

    /**
     * The result for this code re-runs init_float_UI once the permission has been granted.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 1234;

    /**
     * Stays 0 until init_finished is called; before that, onResume and onPause send nothing to
     * m_nativeNotify.
     */
    public static int g_nInited = 0;

    private static final String TAG = "SincoGamer";
    private static final int CAMERA_RESULT = 99;
    /**
     * Full path of the file the camera was asked to write; kept static so onActivityResult can
     * still report it after the camera returns.
     */
    private static String mPhotoPath;
    public static File tempFile;
    private Uri imageUri;

    /**
     * A nonzero value marks a pending click for the timer, which shows the LOL image and resets
     * this to 0.
     */
    public static int s_nLOLClick = 0;

    /**
     * Ticks left before the timer hides the LOL image; each tick lowers it by one.
     */
    public static int  s_nLOLClickCusorOffCounter = 0;

    /**
     * Delay in milliseconds between timer runs; the loop re-posts itself with this delay each time
     * it runs.
     */
    private static final int FLOAT_WINDOW_MOVE_TIMER_PERIOD = 1;
    private static final int DOT_FLOAT_WIDTH = 50;
    private static final int DOT_FLOAT_HEIGHT = 50;

    /**
     * Applied position of displayView. The s_nNew pair holds the requested one, and the timer
     * copies new to applied only when they differ.
     */
    public static int s_nFloatWindowX = 0;
    public static int s_nFloatWindowY = 0;
    public static int s_nNewFloatWindowX = 0;
    public static int s_nNewFloatWindowY = 0;
    /**
     * 0 hidden, 1 back image, 2 LOL image, as handled in the timer's switch; any other value is
     * stored but changes nothing on screen.
     */
    public static int s_nFloatVisibleState = 0;
    public static int s_nNewFloatVisibleState = 0;

    public static Handler s_timerHandler = null;
    public static PowerManager.WakeLock wakeLock = null;

    /**
     * Starts at -1 and is returned as it is by get_touchpad_dev_ID.
     */
    public static int g_nTouchPadDeviceID = -1;

    public static String m_strOTAPath = null;
    public static String m_strBleName = null;

    /**
     * 0 makes start_ota look for an already connected bonded device; any other value makes it
     * start a BLE scan.
     */
    public static int m_nNeedScanOTA = 0;
    /**
     * start_ota raises the scanning flag, and the first matching discovery clears it. The
     * connecting flag is raised for a connection so the connection callback knows to start the
     * upgrade, and it is cleared there.
     */
    public static boolean m_boBleScanning = false;
    public static boolean m_boBleConnecting = false;

    /**
     * DOT_CNT_MAX is a compile-time constant, so sizing these arrays with it before its
     * declaration below is valid; index i in each array belongs to the same dot.
     */
    public static Button s_arrDots[] = new Button[MainActivity.DOT_CNT_MAX];
    public static int s_arrDotX[] = new int[MainActivity.DOT_CNT_MAX];
    public static int s_arrDotY[] = new int[MainActivity.DOT_CNT_MAX];
    public static int s_arrDotParam[] = new int[MainActivity.DOT_CNT_MAX];
    private static WindowManager.LayoutParams s_arrDotLayoutParam[] = new WindowManager.LayoutParams[MainActivity.DOT_CNT_MAX];
    /**
     * Number of dots to draw, from 0 to DOT_CNT_MAX; entries from this index upward are hidden on
     * the next redraw.
     */
    public static int s_nShowDotCnt = 0;
    /**
     * show_all_dot sets this and the timer consumes it, redrawing the dots once per raise.
     */
    public static int s_nDotNeedUpdateDisplay = 0;
    /**
     * Guards create_dot_float_window so the dot buttons are added to the window manager only once.
     */
    public static int s_boDotCreated = 0;
    public static final int DOT_CNT_MAX = 70;

    public static UsbHidDevice s_usbDev = null;
    /**
     * Shared buffer that usb_read fills and returns itself, so each read overwrites what the
     * previous call returned.
     */
    public static byte[] s_arrReadUSB = new byte[32];

    /**
     * Forwards BLE scan events. In the scan-driven path a matching device is connected here, and
     * each scan start or stop becomes an OTA_SCAN_ON_OFF event.
     */
    public static BleEventCallback s_bleCallback = new BleEventCallback() {
        @Override
        public void onDiscoveryBle(BluetoothDevice device, BleScanInfo info) {
            // Unnamed devices, whose getName() is null, are passed over.
            if (device.getName() == null) return;
            String strName = device.getName().toUpperCase();

            System.out.println("@@@@onDiscoveryBle="+strName);
            // Both names are upper-cased, so this is a case-insensitive substring test; e.g.
            // m_strBleName "PAD" matches a device named "MyPad 2". Scanning is cleared first, so
            // later hits in the same scan do not connect again.
            if(m_boBleScanning &&  -1 != strName.indexOf(m_strBleName))
            {
                m_boBleScanning = false;
                // The firmware path is set before connecting so that it is already in place when
                // the connection callback starts the upgrade.
                m_otaManger.getBluetoothOption().setFirmwareFilePath(m_strOTAPath);
                MainActivity.m_bleManager.connectBleDevice(device);
                m_boBleConnecting = true;
            }
        }
        @Override
        public void onDiscoveryBleChange(boolean scanning) {
            // The second argument is 1 while scanning and 0 once the scan stops; the third is
            // always 0.
            if (scanning) {
                MainActivity.m_nativeNotify.updateNotify(OTA_SCAN_ON_OFF, 1, 0);
            } else {
                MainActivity.m_nativeNotify.updateNotify(OTA_SCAN_ON_OFF, 0, 0);
            }
        }
    };

    /**
     * Set in onError and read back through get_last_update_error.
     */
    public static  String m_strLastUpdaterError = null;

    /**
     * Turns each upgrade event into an OTA_ code for m_nativeNotify; only onNeedReconnect and
     * onError change any other state.
     */
    public static IUpgradeCallback s_mOTAManagerCallback = new IUpgradeCallback() {
        @Override
        public void onStartOTA() {
            MainActivity.m_nativeNotify.updateNotify(OTA_START, 0, 0);
            System.out.println("IUpgradeCallback onStartOTA");
        }

        @Override
        public void onNeedReconnect(String strBtMac) {
            // The address goes to the BLE manager before m_nativeNotify is told, so a reconnect
            // that follows already has its target.
            MainActivity.m_bleManager.setReconnectDevAddr(strBtMac);
            MainActivity.m_nativeNotify.updateNotify(OTA_RECONNECT, 0, 0);
            System.out.println("IUpgradeCallback onNeedReconnect="+strBtMac);
        }

        @Override
        public void onProgress(int type, float fProgress) {
            // The progress float is truncated toward zero, so 57.9 is reported as 57; the progress
            // type is passed through as the second argument.
            MainActivity.m_nativeNotify.updateNotify(OTA_PROGRESS, type, (int)fProgress);
            System.out.println("IUpgradeCallback onProgress var1="+type+"var2="+fProgress);
        }

        @Override
        public void onStopOTA() {
            MainActivity.m_nativeNotify.updateNotify(OTA_STOP, 0, 0);
            System.out.println("IUpgradeCallback onStopOTA");
        }

        @Override
        public void onCancelOTA() {
            MainActivity.m_nativeNotify.updateNotify(OTA_CANCEL, 0, 0);
            System.out.println("IUpgradeCallback onCancelOTA");
        }

        @Override
        public void onError(BaseError baseError) {
            // The text is stored before the event is sent, so a reaction to OTA_ERROR can already
            // read it through get_last_update_error.
            MainActivity.m_strLastUpdaterError = baseError.toString();
            MainActivity.m_nativeNotify.updateNotify(OTA_ERROR, 0, 0);

            System.out.println("IUpgradeCallback onError="+baseError);
        }
    };

    /**
     * Order matters here. The statics every helper uses are set first, and the managers are
     * created and linked before their callbacks register. get_data_save_dir needs sContext, and
     * the overlays and timer come after the window setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        activity = MainActivity.this;
        sContext = getApplicationContext();

        m_bleManager = BleManager.getInstance(MainActivity.this);
        m_otaManger = new OTAManager(MainActivity.this, m_bleManager);

        // Both callbacks must be registered before start_ota runs, since the upgrade only proceeds
        // from inside them.
        m_bleManager.registerBleEventCallback(s_bleCallback);
        m_otaManger.registerBluetoothCallback(s_otaBleCallback);

        // Called for its side effect of caching the data directory in m_strDataDir.
        get_data_save_dir();

        hide_status_navigate_bar();
        // The display cutout attribute used by fullScreenUseStatus exists only from API 28, hence
        // the guard.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            fullScreenUseStatus();
        }

        init_float_UI();

        startService(new Intent(this, ForgroundService.class));

        ignoreBatteryOptimization(activity);

        System.out.println("onCreate sContext="+sContext);
    }

    /**
     * On API 23 and later it opens the system dialog asking to exempt this package from battery
     * optimization, unless it is already exempt; below 23 it does nothing. Any failure, such as no
     * activity handling the intent, is printed and ignored.
     */
    public void ignoreBatteryOptimization(Activity activity)
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            try {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
                //  判断当前APP是否有加入电池优化的白名单，如果没有，弹出加入电池优化的白名单的设置对话框。
                if (!hasIgnored) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * nX and nY become the top-left corner, measured from the screen's top-left because of the
     * LEFT|TOP gravity; the call does nothing before the overlays exist.
     */
    public static void set_float_pos(int nX,int nY)
    {
        if(displayView != null)
        {
            layoutParams.x = nX;
            layoutParams.y = nY;

            windowManager.updateViewLayout(displayView, layoutParams);
        }
    }

    public static void show_float()
    {
        if(displayView != null)
        {
            displayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the view attached to the window manager, so showing it again needs no
     * addView.
     */
    public static void hide_float()
    {
        if(displayView != null)
        {
            displayView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Centres the LOL image on nX,nY and makes it visible; e.g. nX 300, nY 200 gives a top-left of
     * 272,172, since 57/2 is 28 in integer division.
     */
    public static void set_float_pos_lol(int nX,int nY)
    {
        if(s_btnLOLClick != null)
        {
            s_btnLOLClick.setVisibility(View.VISIBLE);

            s_lpLOLClick.x = nX-LOL_OVERLAY_WIDTH/2;
            s_lpLOLClick.y = nY-LOL_OVERLAY_HEIGHT/2;

            windowManager.updateViewLayout(s_btnLOLClick, s_lpLOLClick);
        }
    }

    public static void hide_float_lol()
    {
        if(s_btnLOLClick != null)
        {
            s_btnLOLClick.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the layout params for every dot from the base overlay params, so they share its
     * window type, flags and gravity, then sets the dot size and a zero position. No views are
     * added here; create_dot_float_window does that later.
     */
    private void init_dot_float_window()
    {
        for (int i=0; i<DOT_CNT_MAX; ++i) {
            s_arrDotLayoutParam[i] = new WindowManager.LayoutParams();
            s_arrDotLayoutParam[i].copyFrom(layoutParams);
            s_arrDotLayoutParam[i].width = DOT_FLOAT_WIDTH;
            s_arrDotLayoutParam[i].height = DOT_FLOAT_HEIGHT;

            s_arrDotLayoutParam[i].x = 0;
            s_arrDotLayoutParam[i].y = 0;
        }
    }
    /**
     * Adds DOT_CNT_MAX hidden buttons using the params from init_dot_float_window, so it must run
     * after that; the s_boDotCreated flag makes every later call return at once.
     */
    private static void create_dot_float_window()
    {
        if(s_boDotCreated != 0)
        {
            return;
        }

        s_boDotCreated = 1;

        for (int i=0; i<DOT_CNT_MAX; ++i) {
            // The buttons are built on the static activity, so this needs onCreate to have run.
            s_arrDots[i] = new Button(activity);
            s_arrDots[i].setWidth(DOT_FLOAT_WIDTH);
            s_arrDots[i].setHeight(DOT_FLOAT_HEIGHT);
            s_arrDots[i].setVisibility(View.INVISIBLE);

            windowManager.addView(s_arrDots[i], s_arrDotLayoutParam[i]);
        }
    }


    /**
     * Either opens the overlay permission screen or, with permission, creates the overlays. The
     * permission result re-enters here through onActivityResult, and the displayView null test
     * keeps a second pass from adding views twice.
     */
    private void init_float_UI()
    {
        boolean bHasPermission = false;

        // The request is made only above API 24; on API 23 and 24 the inner canDrawOverlays check
        // further down decides alone whether any overlay is added.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N && !Settings.canDrawOverlays(this)) //7.0以上请求浮窗权限
        {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            i.setData(Uri.parse("package:"+getPackageName()));
            startActivityForResult(i, OVERLAY_PERMISSION_REQ_CODE);
        }else {
            bHasPermission = true;
        }

        if(bHasPermission && null == displayView)
        {
            windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
            layoutParams = new WindowManager.LayoutParams();

            // Window type by API level: 26 and up gets TYPE_APPLICATION_OVERLAY, 25 gets
            // TYPE_PHONE, and 24 or lower gets TYPE_TOAST.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //8.0新特性
            {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
            {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            else
            {
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }

            DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);

            layoutParams.format = PixelFormat.RGBA_8888;

            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // Not focusable and not touchable, so input passes through to whatever lies beneath;
            // LAYOUT_IN_SCREEN places positions within the whole screen.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

            layoutParams.width = OVERLAY_WIDTH;
            layoutParams.height = OVERLAY_HEIGHT;

            // Starts at the screen centre, e.g. 540,1170 on a 1080 by 2340 display.
            layoutParams.x = outMetrics.widthPixels / 2;
            layoutParams.y = outMetrics.heightPixels /2;

            // The LOL and mtk params copy the base params, so every overlay shares type, flags,
            // format and gravity and differs only in size and position.
            s_lpLOLClick = new WindowManager.LayoutParams();
            s_lpLOLClick.copyFrom(layoutParams);

            s_lpLOLClick.width = LOL_OVERLAY_WIDTH;
            s_lpLOLClick.height = LOL_OVERLAY_HEIGHT;

            s_lpLOLClick.x = 0;
            s_lpLOLClick.y = 0;

            m_mtkLayoutParams = new WindowManager.LayoutParams();
            m_mtkLayoutParams.copyFrom(layoutParams);

            m_mtkLayoutParams.width = 1;
            m_mtkLayoutParams.height = 1;

            m_mtkLayoutParams.x = 0;
            m_mtkLayoutParams.y = 0;

            // Each overlay is added and then hidden at once, so none shows until the timer or a
            // setter makes it visible.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))
            {
                displayView = new Button(this);
                displayView.setBackgroundResource(R.drawable.btn_back);
                displayView.setWidth(layoutParams.width);
                displayView.setHeight(layoutParams.height);
                windowManager.addView(displayView, layoutParams);

                hide_float();

                s_btnLOLClick = new Button(this);
                s_btnLOLClick.setBackgroundResource(R.drawable.lol_click);
                s_btnLOLClick.setWidth(s_lpLOLClick.width);
                s_btnLOLClick.setHeight(s_lpLOLClick.height);
                windowManager.addView(s_btnLOLClick, s_lpLOLClick);

                hide_float_lol();

                m_mtkView = new ImageView(this);
                m_mtkView.setImageResource(R.drawable.btn_back);
                m_mtkView.setScaleType(ImageView.ScaleType.FIT_START);

                windowManager.addView(m_mtkView,m_mtkLayoutParams);

                // Dot params are only prepared here, in the same block that creates s_btnLOLClick,
                // which is why update_all_dot_display tests s_btnLOLClick before touching them.
                init_dot_float_window();

                // The applied position s_nFloatWindowX/Y is still 0, so the first timer tick sees
                // a difference and calls set_float_pos with this centre.
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                s_nNewFloatWindowX = dm.widthPixels/2;
                s_nNewFloatWindowY = dm.heightPixels/2;

                create_float_window_move_timer();

                // Both states start at 0, so the timer leaves visibility alone until a caller
                // requests 1 or 2.
                s_nNewFloatVisibleState = 0;
                s_nFloatVisibleState = 0;
            }
        }
    }

    /**
     * After this, onResume and onPause forward NOTIFY_RESUME and NOTIFY_PAUSED.
     */
    public static void init_finished()
    {
        g_nInited = 1;

        System.out.println("init_finished");
    }

    /**
     * Only records the request; the timer applies it on its next tick, and a nonzero nLOLClick
     * also shows the LOL image at the new position for 120 ticks.
     */
    public static void set_float_window_xy(int nX,int nY,int nLOLClick)
    {
        s_nNewFloatWindowX = nX;
        s_nNewFloatWindowY = nY;
        s_nLOLClick = nLOLClick;
    }

    /**
     * Records the state for the timer to apply; repeating the current value does nothing.
     */
    public static void show_float_window(int nVisible)
    {
        s_nNewFloatVisibleState = nVisible;
    }

    /**
     * Returns while the overlays are absent, because the dot params and the window manager only
     * exist with them. Otherwise it adds the dot views on first use, draws the first s_nShowDotCnt
     * dots with their image and position, and hides the rest.
     */
    public static void update_all_dot_display()
    {
        if(s_btnLOLClick == null) return;

        create_dot_float_window();
        JL_Log.i(TAG,"update_all_dot_display");

        // Each dot's layout is updated before it is made visible, so it appears at its new place
        // with its new image.
        for (int i=0; i<s_nShowDotCnt; ++i)
        {
            s_arrDots[i].setBackgroundResource(dot_param_to_res_id(s_arrDotParam[i]));
            windowManager.updateViewLayout(s_arrDots[i], s_arrDotLayoutParam[i]);
            s_arrDots[i].setVisibility(View.VISIBLE);
        }

        for (int i=s_nShowDotCnt; i<DOT_CNT_MAX; ++i)
        {
            s_arrDots[i].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets how many dots to show, capped at DOT_CNT_MAX: nVisible 0 gives 0, nCnt 90 gives 70 and
     * nCnt 5 gives 5. The redraw happens on the timer's next tick.
     */
    public static void show_all_dot(int nVisible,int nCnt)
    {
        JL_Log.i(TAG,"show_all_dot show="+ nVisible+ "cnt="+ nCnt);

        if(nVisible == 0) {
            s_nShowDotCnt = nVisible;
        }
        else s_nShowDotCnt = nCnt<=DOT_CNT_MAX?nCnt:DOT_CNT_MAX;

        // Raised after the count is written, so the timer never redraws with the old count.
        s_nDotNeedUpdateDisplay = 1;
    }

    /**
     * Stores a dot's centre and image parameter for the next redraw, and ignores d at or above 70;
     * e.g. nX 100, nY 80 gives a top-left of 75,55. The dot params it writes are built by
     * init_float_UI.
     */
    public static void set_dot_info(int d,int nX,int nY,int nParam)
    {
        JL_Log.i(TAG,"show_dot1= d="+ d+ " x="+ nX +" Y="+ nY + " p="+ nParam);
        if(d >= DOT_CNT_MAX) return;

        s_arrDotLayoutParam[d].x = nX - DOT_FLOAT_WIDTH/2;
        s_arrDotLayoutParam[d].y = nY - DOT_FLOAT_HEIGHT/2;

        s_arrDotParam[d] = nParam;
    }

    /**
     * Starts one repeating loop on the looper of the calling thread, which is the main thread when
     * reached from init_float_UI; the null test on s_timerHandler stops a second loop from
     * starting.
     */
    public static void create_float_window_move_timer()
    {
        if(s_timerHandler == null)
        {
            s_timerHandler = new Handler();
            Runnable moveTimerTask = new Runnable()
            {
                @Override
                public void run()
                {
                    // Position is applied first, so a click handled later in the same tick places
                    // the LOL image at the new coordinates.
                    if (s_nNewFloatWindowX != s_nFloatWindowX || s_nNewFloatWindowY != s_nFloatWindowY) {
                        s_nFloatWindowX = s_nNewFloatWindowX;
                        s_nFloatWindowY = s_nNewFloatWindowY;
                        set_float_pos(s_nFloatWindowX,s_nFloatWindowY);
                    }

                    // The applied state is updated even for values the switch ignores, so such a
                    // value is not re-examined each tick.
                    if(s_nNewFloatVisibleState != s_nFloatVisibleState)
                    {
                        switch (s_nNewFloatVisibleState)
                        {
                            case 0:
                            {
                                hide_float();
                            }
                            break;

                            case 1:
                            {
                                // The button may still show the LOL image from an earlier state 2,
                                // also when state 0 came between, so the back image is set again.
                                //显示返回键
                                displayView.setBackgroundResource(R.drawable.btn_back);
                                show_float();
                            }
                            break;

                            case 2:
                            {
                                //显示LOL
                                displayView.setBackgroundResource(R.drawable.lol);
                                show_float();
                            }
                            break;

                            default: break;
                        }

                        s_nFloatVisibleState = s_nNewFloatVisibleState;
                    }

                    // A click sets the countdown to 120. With this tick's own decrement below, the
                    // image is hidden on the 120th tick counting this one, which at the 1 ms
                    // period is no sooner than about 119 ms later.
                    if(s_nLOLClick != 0)
                    {
                        s_nLOLClick = 0;

                        s_nLOLClickCusorOffCounter = 120;
                        set_float_pos_lol(s_nFloatWindowX,s_nFloatWindowY);
                    }

                    if(s_nLOLClickCusorOffCounter > 0)
                    {
                        --s_nLOLClickCusorOffCounter;
                        if(s_nLOLClickCusorOffCounter <= 0)
                        {
                            hide_float_lol();
                        }
                    }

                    if(s_nDotNeedUpdateDisplay != 0)
                    {
                        // The flag is cleared before redrawing, so a show_all_dot call made during
                        // the redraw raises it again instead of being lost.
                        s_nDotNeedUpdateDisplay = 0;
                        update_all_dot_display();
                    }

                    // Re-posting from inside run keeps the loop going with the same period.
                    s_timerHandler.postDelayed(this, FLOAT_WINDOW_MOVE_TIMER_PERIOD);
                }
            };

            s_timerHandler.postDelayed(moveTimerTask, FLOAT_WINDOW_MOVE_TIMER_PERIOD);
        }
    }

    /**
     * Lets the window extend into the display cutout along the short edges; the attribute needs
     * API 28, which onCreate checks before calling.
     */
    public void fullScreenUseStatus() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
    }

    /**
     * Uses the window flag rather than a PowerManager lock, so the screen stays on only while this
     * activity's window is showing; releaseWakeLock clears the same flag.
     */
    public static void acquireWakeLock(QtActivity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        System.out.println("acquireWakeLock");
    }

    public static void releaseWakeLock(QtActivity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        System.out.println("releaseWakeLock");
    }

    /**
     * ORs the immersive flags into the current ones instead of replacing them, and makes both
     * system bars transparent; onResume calls this again, so the bars are hidden anew after each
     * return.
     */
    public void hide_status_navigate_bar()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    |View.SYSTEM_UI_FLAG_FULLSCREEN
                    |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // hide nav bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | option);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onResume() {
        Log.v(TAG,"onResume-");

        super.onResume();

        if(g_nInited != 0) MainActivity.m_nativeNotify.JavaNotify(NOTIFY_RESUME);

        hide_status_navigate_bar();
    }

    @Override
    protected void onPause() {
        Log.v(TAG,"onPause-");

        super.onPause();
        if(g_nInited != 0) MainActivity.m_nativeNotify.JavaNotify(NOTIFY_PAUSED);
    }

    /**
     * The picked image comes back in onActivityResult under CHOOSE_PHOTO, where it is turned into
     * a file path.
     */
    public static void getPhotoForAlbum(QtActivity activity)
    {
        System.out.println("进来打开系统相册，java原生---------------------------------");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, CHOOSE_PHOTO);
    }

    /**
     * Returns the default display's Surface rotation constant, 0 to 3 for 0, 90, 180 and 270
     * degrees.
     */
    public static int getDisplayRotation(QtActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Prepares a fixed folder under the external storage root and an empty file named by
     * getPhotoFileName, asks the camera to write into it, and waits for CAMERA_RESULT. Any
     * exception, including the one getSDPath throws when storage is not mounted, is printed and no
     * camera starts.
     */
    public static void openSystemCamera(QtActivity activity)
    {
        try {
            System.out.println("打开系统相机");
            Intent cameraIntent = new Intent();
            cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mPhotoPath = MainActivity.activity.getSDPath() + "/FenKe/";
            File photoDir = new File(mPhotoPath);
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            mPhotoPath += MainActivity.activity.getPhotoFileName();
            final File file = new File(mPhotoPath);
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        System.out.println("File already exists");
                    }
                } catch (IOException e) {
                    System.out.println(e);
                }
            }
            final Uri uri = Uri.fromFile(file);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            activity.startActivityForResult(cameraIntent, CAMERA_RESULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取SD path
    public String getSDPath() {
        // Returns the external storage root when it is mounted; otherwise sdDir stays null and
        // toString throws a NullPointerException to the caller.
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);   // 判断SD卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();   // 获取根目录
        }
        return sdDir.toString();
    }

    // 以当前时间作为照片名
    private String getPhotoFileName() {
        // The name is IMG_ followed by the date and the time to the second, then .jpg, so two
        // photos in the same second get the same name and the second one reuses the existing file.
        Date date = new Date(System.currentTimeMillis());
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResult="+requestCode+"resultCode="+resultCode);
        // Codes handled here do not reach the superclass; every other request code goes on to
        // QtActivity's onActivityResult.
        switch (requestCode) {
            case CAMERA_RESULT: {
                if (resultCode == RESULT_OK) {

                    // Reports the path chosen before the camera started; a cancelled capture
                    // reports nothing but leaves the empty file created there.
                    m_nativeNotify.PhotoPath(mPhotoPath,QtNativeNotify.PhotoNotify);
                }
            }
            break;

            case CHOOSE_PHOTO://选相册照片
                if (resultCode == RESULT_OK) {
                    // From API 19 the Uri may be a document Uri, which uriToPath resolves; older
                    // versions query the Uri directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {             //4.4及以上系统使用这个方法处理图片
                        System.out.println("SDK>=19 handleImageOnKitKat");
                        handleImageOnKitKat(data);
                    } else {
                        System.out.println("SDK<19 handleImageBeforeKitKat");
                        handleImageBeforeKitKat(data);
                    }
                }
            break;

            case OVERLAY_PERMISSION_REQ_CODE:
                Log.v(TAG,"xyz on activity result - permission");
                // Overlay setup runs again only when the permission was granted; otherwise the
                // overlays stay absent until the next onCreate.
                if (Settings.canDrawOverlays(this)){
                    Log.v(TAG,"onActivityResult granted");
                    init_float_UI();

                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Resolves the picked Uri and passes the path, or null when it cannot be resolved, to
     * m_nativeNotify.
     */
    private static void handleImageOnKitKat(Intent data) {
        System.out.println("handleImageOnKitKat");
        String imagePath = null;
        Uri uri = data.getData();
        Log.d("TAG", "handleImageOnKitKat: uri is " + uri);
        imagePath=uriToPath(uri);
        Log.i("TAGImagePath = ", "file://" + imagePath+"选择图片的URI"+uri);
        m_nativeNotify.PhotoPath(imagePath, QtNativeNotify.PhotoNotify);
    }

    private static void handleImageBeforeKitKat(Intent data) {
        System.out.println("handleImageBeforeKitKat");
        Uri uri = data.getData();
        String imagePath = getImagePath(uri, null);
        Log.i("TAG", "file://" + imagePath+"选择图片的URI"+uri);
        m_nativeNotify.PhotoPath(imagePath, QtNativeNotify.PhotoNotify);
    }

    /**
     * Returns the DATA column of the first row the query yields, or null when there is no cursor,
     * no row, or any exception. A missing DATA column gives index -1, whose getString throws and
     * is caught here, and the cursor is closed on both paths.
     */
    private static String  getImagePath(Uri uri, String selection) {
        System.out.println("getImagePathFrom="+selection);
        System.out.println("getImagePathFrom sContext="+sContext);

        String path = null;
        Cursor cursor = null;
        try {
            //通过Uri和selection来获取真实的图片路径
            cursor = sContext.getContentResolver().query(uri, null, selection, null, null);
            if (cursor != null) {
                System.out.println("getImagePath cursor != null");

                if (cursor.moveToFirst()) {
                    System.out.println("cursor.moveToFirst()");

                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            Log.e("TAG", "Error running getImagePath", e);
        }

        System.out.println("getImagePathRet="+path);

        return path;
    }

    /**
     * Turns a Uri into a filesystem path. Media and downloads document Uris become a content
     * query, other content Uris are queried directly, and file Uris give their own path. Any other
     * Uri, including documents from other providers, yields null.
     */
    private static String uriToPath(Uri uri){
        System.out.println("uriToPath");

        String path = null;
        if (DocumentsContract.isDocumentUri(activity,uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // The media document id has the form type:id, e.g. image:42, which becomes the
                // selection _id=42 against the external images table.
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID+"="+id;
                path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // A numeric downloads document id is appended to the public downloads URI. An id
                // of the form raw:/path holds the file's path, and one of the form msf:42 is a
                // media store file id.
                if (docId.startsWith("raw:")) {
                    path = docId.substring(4);
                } else if (docId.startsWith("msf:")) {
                    path = getImagePath(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), Long.valueOf(docId.substring(4))), null);
                } else {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    path = getImagePath(contentUri, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }
        System.out.println("uriToPath="+path);

        return path;
    }

    /**
     * Returns one name*address# entry for each bonded device that reports itself connected, e.g.
     * two devices give name1*addr1#name2*addr2#. The result is empty when the adapter is not
     * connected or reflection fails, and the hidden methods are reached through reflection.
     */
    public static String get_connected_bluetooth_device()
    {
        String strRet = "";

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        try {

            //get connection state
            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
            method.setAccessible(true);
            int state = (int) method.invoke(bluetoothAdapter, (Object[]) null);
            // An adapter that is not in STATE_CONNECTED has no connected device, so the bonded
            // list is not examined.
            if(BluetoothAdapter.STATE_CONNECTED != state) return strRet;

            //get devices
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

            Method isConnect = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
            method.setAccessible(true);

            for (BluetoothDevice device :devices) {

                if ((Boolean) isConnect.invoke(device, (Object[]) null))
                {
                    System.out.println("connected:"+device.getName());
                    strRet += device.getName()+"*"+device.getAddress()+"#";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strRet;
    }

    /**
     * Returns Build.MODEL, or an empty string if reading it throws.
     */
    public static String get_model_name()
    {
        String model = "";
        try
        {
            model = android.os.Build.MODEL;
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return model;
    }

    public static String m_strDataDir;
    /**
     * Returns the app's external files directory with a trailing slash and caches it in
     * m_strDataDir; it needs sContext, so only works after onCreate.
     */
    public static String get_data_save_dir()
    {
        m_strDataDir = sContext.getExternalFilesDir(null).toString();
        m_strDataDir += "/";
        return m_strDataDir;
    }

    /**
     * 1 when the GPS provider is enabled, else 0.
     */
    public static int get_gps_switch_state()
    {
        int nState = 0;

        LocationManager locationManager = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
        boolean bGPSUse = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(bGPSUse == true)
        {
            nState = 1;
        }

        return nState;
    }

    /**
     * Null until the first onError; later successful runs do not reset it.
     */
    public static String get_last_update_error() {
        return m_strLastUpdaterError;
    }

    /**
     * Locale text such as en_US or zh_CN.
     */
    public static String get_language()
    {
        return Locale.getDefault().toString();
    }

    /**
     * NEW_TASK lets the settings screen start from any context; a missing settings activity is
     * printed and ignored.
     */
    public static void open_bluetooth_setting(QtActivity activity)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        }catch (ActivityNotFoundException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public static int run_app(final QtActivity qtactivity, final String strAppName)
    {
        try {
            // An app that is not installed has no launch intent, so addFlags throws here and the
            // catch below returns 0. Otherwise the launch runs 100 ms later on the caller's looper.
            final Intent launchApp = qtactivity.getPackageManager().getLaunchIntentForPackage(strAppName);
            launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    qtactivity.startActivity(launchApp);
                }
            }, 100);

            // 1 only means that a launch intent was found and queued; a failure in the delayed
            // start is not reported back.
            return 1;
        } catch (Exception e) {
            Toast.makeText(qtactivity, "未发现对应APP", Toast.LENGTH_SHORT).show();
            return 0;
        }
    }

    /**
     * Returns 0 only above API 24 without overlay permission; on older versions it reports 1
     * without checking.
     */
    private static int can_draw_overlays(QtActivity qtactivity)
    {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N) //7.0以上请求浮窗权限
            if(!Settings.canDrawOverlays(qtactivity))
                return 0;

        return 1;
    }

    public static int get_touchpad_dev_ID()
    {
        return g_nTouchPadDeviceID;
    }

    /**
     * Remembers the target name in upper case and the firmware path. It then either picks the
     * first bonded, connected device whose name contains that name, or starts a BLE scan; either
     * way the upgrade itself starts later in s_otaBleCallback. strBleName must not be null, since
     * it is upper-cased before the try.
     */
    public static void start_ota(String strBleName,String strOTAPath,int nNeedScanOTA){

        m_strOTAPath = strOTAPath;
        m_strBleName = strBleName.toUpperCase();

        m_nNeedScanOTA = nNeedScanOTA;

        try {
            if(m_nNeedScanOTA == 0) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                //get connection state
                Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
                method.setAccessible(true);
                int state = (int) method.invoke(bluetoothAdapter, (Object[]) null);
                // Returns with no notification when the adapter is not connected, so nothing
                // starts in that case.
                if(BluetoothAdapter.STATE_CONNECTED != state) return;

                //get devices
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

                Method isConnect = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                method.setAccessible(true);

                for (BluetoothDevice device :devices) {

                    boolean bConnected = (Boolean) isConnect.invoke(device, (Object[]) null);
                    // Unnamed devices, whose getName() is null, are passed over.
                    if (device.getName() == null) continue;
                    String strName = device.getName().toUpperCase();
                    if(!bConnected || -1 == strName.indexOf(m_strBleName))
                    {
                        continue;
                    }

                    // When the brand contains "harmony", the device is unbonded and found again by
                    // scanning, so the scan callback connects it; on other systems it is connected
                    // directly.
                    if(-1 != get_os_brand_name().indexOf("harmony")) {
                        System.out.println("harmony start_ota scanning...");
                        unpairDevice(device);
                        try {
                            // Blocks the calling thread for 2 seconds between unbonding and
                            // scanning.
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            ;
                        }
                        m_boBleScanning = true;
                        // A failed scan start is retried once; a second failure sends
                        // OTA_HARMONY_OS_SCAN_FAILED, and m_boBleScanning stays true.
                        if(!MainActivity.m_bleManager.startLeScan(12000)) {
                            if(!MainActivity.m_bleManager.startLeScan(12000)) {
                                MainActivity.m_nativeNotify.updateNotify(OTA_HARMONY_OS_SCAN_FAILED, 0, 0);
                            }
                        }
                    } else {
                        // The flag is raised before connecting, so a connection reported while
                        // connectBleDevice is still running already starts the upgrade.
                        m_boBleConnecting = true;
                        m_otaManger.getBluetoothOption().setFirmwareFilePath(strOTAPath);
                        MainActivity.m_bleManager.connectBleDevice(device);
                    }
                    // Only the first matching device is used.
                    break;
                }
            }
            else  {
                System.out.println("start_ota scanning...");
                m_boBleScanning = true;
                MainActivity.m_bleManager.startLeScan(12000);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Calls a vendor build class by reflection. On devices without it, any Throwable gives an
     * empty string, which never contains the brand tested in start_ota.
     */
    public static String get_os_brand_name() {
        try {
            Class c = Class.forName("com.huawei.system.BuildEx");
            Method method = c.getMethod("getOsBrand");
            return (String) method.invoke(c);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Removes the bond through the hidden removeBond method; failures are swallowed, so callers
     * cannot tell whether it worked.
     */
    public static void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Unlike the other callbacks this one is an instance field; onCreate registers it on the OTA
     * manager.
     */
    private BtEventCallback s_otaBleCallback = new BtEventCallback(){

        @Override
        public void onBtDeviceConnection(BluetoothDevice device, int status) {
            super.onBtDeviceConnection(device, status);

            System.out.println("onBleConnection status="+status+"Connecting="+MainActivity.m_boBleConnecting);

            // status 1: connected
            if(status == 1 && MainActivity.m_boBleConnecting)
            {
                // Clearing the flag first makes a repeated connected event start the upgrade only
                // once. The upgrade begins 500 ms later on the looper of the thread that delivered
                // this callback, with the path saved by start_ota.
                MainActivity.m_boBleConnecting = false;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MainActivity.m_otaManger.fastStartOTA(MainActivity.m_strOTAPath, s_mOTAManagerCallback);
                    }
                }, 500);

            }
        }
    };

    /**
     * Closes any earlier device and looks one up by the two fixed ids. It returns 0 when none is
     * found, and otherwise 1 right after open is called. The actual outcome arrives later through
     * the listener as NOTIFY_USB_CONNECTED or NOTIFY_USB_DISCONNECTED.
     */
    static int usb_open(QtActivity activity)
    {
        System.out.println("****usb_open$$$");
        if(s_usbDev != null)
        {
            s_usbDev.close();
        }
        s_usbDev = UsbHidDevice.factory(activity, 0x4C4A, 0x4155);
        if(s_usbDev == null) return 0;

        s_usbDev.open(activity, new OnUsbHidDeviceListener() {
            @Override
            public void onUsbHidDeviceConnected(UsbHidDevice usbHidDevice) {
                m_nativeNotify.JavaNotify(NOTIFY_USB_CONNECTED);
            }
            @Override
            public void onUsbHidDeviceConnectFailed(UsbHidDevice usbHidDevice) {
                m_nativeNotify.JavaNotify(NOTIFY_USB_DISCONNECTED);
            }
        });

        return 1;
    }
    /**
     * Returns null with no device, or when read gives 0 or less. Otherwise it returns the 32-byte
     * shared buffer, whose length does not show how many bytes were read.
     */
    static byte[] usb_read(int nReadLen, int nTimeout)
    {
        if(s_usbDev == null) return null;

        int nRead = s_usbDev.read(nReadLen,nTimeout,s_arrReadUSB);
        if(nRead <= 0) return null;

        return s_arrReadUSB;
    }

    /**
     * -1 with no device; otherwise write's own result for the whole array.
     */
    static int usb_write(byte[] write,int nTimeout)
    {
        if(s_usbDev == null) return -1;

        return s_usbDev.write(write,write.length,nTimeout);
    }

    /**
     * Picks the drawable for a dot's parameter, and unlisted values such as 50 or 100 get d_wave.
     * Several values share an image: 52 and 54, 83, 86 and 88, 227 and 231, and 0xF1 and 0xF9. The
     * last two return d_mousewheel at once, the only way the initial d_mousewheel can come back,
     * because the default overwrites it.
     */
    public static int dot_param_to_res_id(int nParam)
    {
        int nResID = R.drawable.d_mousewheel;
        switch (nParam)
        {
            case 4:nResID = R.drawable.d_a;break;
            case 5:nResID = R.drawable.d_b;break;
            case 6:nResID = R.drawable.d_c;break;
            case 7:nResID = R.drawable.d_d;break;
            case 8:nResID = R.drawable.d_e;break;
            case 9:nResID = R.drawable.d_f;break;
            case 10:nResID = R.drawable.d_g;break;
            case 11:nResID = R.drawable.d_h;break;
            case 12:nResID = R.drawable.d_i;break;
            case 13:nResID = R.drawable.d_j;break;
            case 14:nResID = R.drawable.d_k;break;

            case 15:nResID = R.drawable.d_l;break;
            case 16:nResID = R.drawable.d_m;break;
            case 17:nResID = R.drawable.d_n;break;
            case 18:nResID = R.drawable.d_o;break;
            case 19:nResID = R.drawable.d_p;break;
            case 20:nResID = R.drawable.d_q;break;
            case 21:nResID = R.drawable.d_r;break;
            case 22:nResID = R.drawable.d_s;break;
            case 23:nResID = R.drawable.d_t;break;
            case 24:nResID = R.drawable.d_u;break;

            case 25:nResID = R.drawable.d_v;break;
            case 26:nResID = R.drawable.d_w;break;
            case 27:nResID = R.drawable.d_x;break;
            case 28:nResID = R.drawable.d_y;break;
            case 29:nResID = R.drawable.d_z;break;
            case 30:nResID = R.drawable.d_1;break;
            case 31:nResID = R.drawable.d_2;break;
            case 32:nResID = R.drawable.d_3;break;
            case 33:nResID = R.drawable.d_4;break;
            case 34:nResID = R.drawable.d_5;break;

            case 35:nResID = R.drawable.d_6;break;
            case 36:nResID = R.drawable.d_7;break;
            case 37:nResID = R.drawable.d_8;break;
            case 38:nResID = R.drawable.d_9;break;
            case 39:nResID = R.drawable.d_0;break;
            case 40:nResID = R.drawable.d_enter;break;
            case 41:nResID = R.drawable.d_esc;break;
            case 42:nResID = R.drawable.d_backspace;break;
            case 43:nResID = R.drawable.d_tab;break;
            case 44:nResID = R.drawable.d_space;break;

            case 45:nResID = R.drawable.d_minus;break;
            case 46:nResID = R.drawable.d_equal;break;
            case 47:nResID = R.drawable.d_bracketrl;break;
            case 48:nResID = R.drawable.d_bracketr;break;
            case 49:nResID = R.drawable.d_slash;break;
            case 51:nResID = R.drawable.d_fenhao;break;
            case 52:
            case 54:
                nResID = R.drawable.d_douhao;break;
            case 53:nResID = R.drawable.d_wave;break;
            case 55:nResID = R.drawable.d_juhao;break;
            case 56:nResID = R.drawable.d_question;break;
            case 57:nResID = R.drawable.d_caps;break;

            case 58:nResID = R.drawable.d_f1;break;
            case 59:nResID = R.drawable.d_f2;break;
            case 60:nResID = R.drawable.d_f3;break;
            case 61:nResID = R.drawable.d_f4;break;
            case 62:nResID = R.drawable.d_f5;break;
            case 63:nResID = R.drawable.d_f6;break;
            case 64:nResID = R.drawable.d_f7;break;
            case 65:nResID = R.drawable.d_f8;break;
            case 66:nResID = R.drawable.d_f9;break;
            case 67:nResID = R.drawable.d_f10;break;

            case 68:nResID = R.drawable.d_f11;break;
            case 69:nResID = R.drawable.d_f12;break;
            case 70:nResID = R.drawable.d_prtscr;break;
            case 71:nResID = R.drawable.d_lock;break;
            case 72:nResID = R.drawable.d_pause;break;
            case 73:nResID = R.drawable.d_insert;break;
            case 74:nResID = R.drawable.d_home;break;
            case 75:nResID = R.drawable.d_pageup;break;
            case 76:nResID = R.drawable.d_del;break;
            case 77:nResID = R.drawable.d_end;break;

            case 78:nResID = R.drawable.d_pagedown;break;
            case 79:nResID = R.drawable.d_right;break;
            case 80:nResID = R.drawable.d_left;break;
            case 81:nResID = R.drawable.d_down;break;
            case 82:nResID = R.drawable.d_up;break;
            case 83:nResID = R.drawable.d_nums;break;
            case 84:nResID = R.drawable.d_numslash;break;
            case 85:nResID = R.drawable.d_numstar;break;
            case 86:nResID = R.drawable.d_nums;break;
            case 87:nResID = R.drawable.d_numplus;break;

            case 88:nResID = R.drawable.d_nums;break;
            case 89:nResID = R.drawable.d_num1;break;
            case 90:nResID = R.drawable.d_num2;break;
            case 91:nResID = R.drawable.d_num3;break;
            case 92:nResID = R.drawable.d_num4;break;
            case 93:nResID = R.drawable.d_num5;break;
            case 94:nResID = R.drawable.d_num6;break;
            case 95:nResID = R.drawable.d_num7;break;
            case 96:nResID = R.drawable.d_num8;break;
            case 97:nResID = R.drawable.d_num9;break;

            case 98:nResID = R.drawable.d_num0;break;
            case 99:nResID = R.drawable.d_numdot;break;
            case 224:nResID = R.drawable.d_lctrl;break;
            case 225:nResID = R.drawable.d_lshift;break;
            case 226:nResID = R.drawable.d_lalt;break;

            case 230:nResID = R.drawable.d_ralt;break;
            case 229:nResID = R.drawable.d_rshift;break;
            case 228:nResID = R.drawable.d_rctrl;break;

            case 227:
            case 231:
                nResID = R.drawable.d_win;break;

            case 0xF0:nResID = R.drawable.d_mousel;break;
            case 0xF1:
            case 0xF9:
                return R.drawable.d_mousewheel;
            case 0xF2:nResID = R.drawable.d_mouser;break;
            case 0xF7:nResID = R.drawable.d_udlr;break;
            case 0xF3:nResID = R.drawable.d_mouse;break;
            case 0xF4:nResID = R.drawable.d_wasd;break;
            case 0xF5:nResID = R.drawable.d_mousec1;break;
            case 0xF6:nResID = R.drawable.d_mousec2;break;

            default: nResID = R.drawable.d_wave; break;
        }

        return nResID;
    }
}
