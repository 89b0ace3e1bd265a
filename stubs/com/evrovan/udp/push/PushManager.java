/**
 * Stand-in for the push SDK's PushManager (com.evrovan.udp.push). The SDK only starts it
 * (SogouGamePlatform.initPush calls initialize(context, null)); this stand-in records that it was
 * started, so a run can check it.
 */
package com.evrovan.udp.push;

import android.content.Context;

public class PushManager {

    private static volatile boolean sInitialized;

    private PushManager() {
    }

    /**
     * @param config the push SDK's options; the SDK passes null (defaults)
     */
    public static void initialize(Context context, Object config) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
