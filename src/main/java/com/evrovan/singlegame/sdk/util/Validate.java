/*
 * Guards that stop start-up with an IllegalArgumentException when an argument or a manifest
 * setting is unusable. Each check returns normally when the value passes, and its message is built
 * from the given name or meta-data key.
 */
package com.evrovan.singlegame.sdk.util;

import android.text.TextUtils;

/**
 * Argument and setting checks; each failure throws IllegalArgumentException naming what is wrong.
 */
public class Validate {

    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null");
        }
    }

    public static void notNullOrEmpty(String arg, String name) {
        // TextUtils.isEmpty treats null and a zero-length string alike, so both fail; a string of
        // spaces passes.
        if (TextUtils.isEmpty(arg)) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null or empty");
        }
    }

    /**
     * The SDK version meta-data must be a positive number; a missing entry reads as 0 (or -1).
     */
    public static void checkSdkVerIsCorrect(int ver, String key) {
        // Negative values fail too, not only the 0 that a missing entry reads as; 1 is the
        // smallest version accepted.
        if (ver <= 0) {
            throw new IllegalArgumentException("The meta-data '" + key
                    + "' in the app's manifest is missing or not a positive number (read: " + ver + ")");
        }
    }

    /**
     * gid 0 is what a missing meta-data entry reads as, so the game has not set its own gid.
     */
    public static void checkGidIsDefaultValue(int gid, String key, String pkg) {
        if (gid == 0) {
            throw new IllegalArgumentException("The meta-data '" + key + "' in the manifest of " + pkg
                    + " is missing or still the default value 0; set the gid given for this game");
        }
    }
}
