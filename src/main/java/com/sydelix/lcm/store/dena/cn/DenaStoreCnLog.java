/*
 * Thin static wrappers over android.util.Log with the same tag, message and throwable arguments,
 * so all the plugin's logging passes through one place.
 */
package com.sydelix.lcm.store.dena.cn;

import android.util.Log;

/**
 * 商店插件的日志
 */
public class DenaStoreCnLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
