/*
 * Reads and writes single boolean and string values. The private preferences file is opened
 * through the given context on every call, so any Context of the app reaches the same file.
 */
package com.evrovan.singlegame.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the SDK's preferences file "sogou_game_sdk". Writes are committed at once, so a
 * flag set before the process ends is read back on the next start.
 */
public class SharePreferenceUtil {

    public static final String PREFS_NAME = "sogou_game_sdk";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanValue(Context context, String key) {
        // A key never written reads as false.
        return prefs(context).getBoolean(key, false);
    }

    public static void setBooleanValue(Context context, String key, boolean value) {
        // commit writes to disk before returning, and its success result is ignored.
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static String getStringValue(Context context, String key) {
        // A key never written reads as null, not as an empty string.
        return prefs(context).getString(key, null);
    }

    public static void setStringValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }
}
