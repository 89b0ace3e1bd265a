/*
 * Reads values from the game's manifest meta-data and closes streams without throwing. Every
 * meta-data read starts from getMetaData, which asks the package manager about the game's own
 * package. The int and float readers share readInt, which accepts whatever value type was stored,
 * and the string reader turns any type into text. Failures are logged and become 0 or an empty
 * string, so callers must treat those as missing.
 */
package com.evrovan.singlegame.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.Closeable;
import java.io.IOException;

/**
 * Manifest meta-data reads and stream helpers.
 */
public class IOUtils {
    private static final String TAG = "IOUtils";

    /**
     * The application's meta-data bundle, or null when it has none or cannot be read.
     */
    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all, and every caller
            // checks for that.
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "package not found: " + context.getPackageName());
            return null;
        }
    }

    /**
     * Reads a numeric meta-data value as int; aapt may store it as Integer, Float or String.
     * A missing or unreadable value gives 0.
     */
    private static int readInt(Context context, String key) {
        Bundle metaData = getMetaData(context);
        if (metaData == null) {
            return 0;
        }
        Object value = metaData.get(key);
        // Integer and Float values both land here, and intValue truncates, so a Float 2.5 becomes
        // 2.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Parsing as float lets "2.0" read as 2, and after trimming " 3 " reads as 3;
                // Integer.parseInt would reject "2.0".
                return (int) Float.parseFloat(((String) value).trim());
            } catch (NumberFormatException e) {
                Logger.e(TAG, "meta-data " + key + " is not a number: " + value);
            }
        }
        // Any other stored type, such as a Boolean, also reads as 0.
        return 0;
    }

    public static int getManifestIntMetaData(Context context, String key) {
        return readInt(context, key);
    }

    /**
     * A float meta-data value (such as the SDK version "2.0") cast to int; 0 when missing.
     */
    public static int getManifestFloatMetaData(Context context, String key) {
        return readInt(context, key);
    }

    /**
     * The meta-data value as text, whatever type aapt stored it as; "" when missing.
     */
    public static String getManifestStrMetaData(Context context, String key) {
        Bundle metaData = getMetaData(context);
        if (metaData == null) {
            return "";
        }
        Object value = metaData.get(key);
        // An Integer 123 gives "123" and a Float 2.0 gives "2.0".
        return value == null ? "" : String.valueOf(value);
    }

    public static String getGamePackageName(Context context) {
        return context.getPackageName();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is caught and logged; a runtime exception from close still
                // propagates.
                closeable.close();
            } catch (IOException e) {
                Logger.e(TAG, "close failed: " + e.getMessage());
            }
        }
    }
}
