/*
 * Wraps android.util.Log and drops every message while the static flag isLog is false. The flag is
 * read on each call, so changing it takes effect at once.
 */
package com.evrovan.singlegame.sdk.util;

import android.util.Log;

/**
 * SDK log output through android.util.Log, switched by isLog.
 */
public class Logger {

    /**
     * 是否输出日志
     */
    public static boolean isLog = true;

    public static void d(String tag, String msg) {
        if (isLog) {
            // String.valueOf turns a null message into the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (isLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (isLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
