/*
 * Stand-in for the NorroVia module framework's (the host's) ULLog: module logging, printed through
 * android.util.Log.
 */
package cn.norrovia.base;

import android.util.Log;

public class ULLog {
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
