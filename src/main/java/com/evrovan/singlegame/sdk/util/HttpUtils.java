/*
 * Reports whether the device has a connected network by asking the system connectivity service
 * through the platform singleton's application context. Any missing link in that chain (no
 * platform, no context, no service, no active network) gives false rather than an exception.
 */
package com.evrovan.singlegame.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrovan.singlegame.sdk.SogouGamePlatform;

/**
 * Network state of the device.
 */
public class HttpUtils {

    /**
     * True when the platform's application context sees a connected network. Before the platform
     * exists there is no context to ask, so it answers false.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        SogouGamePlatform platform = SogouGamePlatform.getInstance();
        if (platform == null || platform.getApplicationContext() == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) platform.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // With no active default network this is null, which the check below turns into false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
