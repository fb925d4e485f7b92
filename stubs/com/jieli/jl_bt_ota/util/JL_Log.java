/*
 * Stand-in for the vendor's OTA library (com.jieli.jl_bt_ota), which no registry serves: a small
 * working replacement written from this app's calls. It does not speak the vendor's protocol.
 */
package com.jieli.jl_bt_ota.util;

import android.util.Log;

public class JL_Log {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
