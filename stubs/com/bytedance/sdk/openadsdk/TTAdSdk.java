/*
 * Stand-in for the Toutiao (Pangle) ad SDK's entry point TTAdSdk: init keeps the application
 * context and the config; getAdManager gives the one ad manager, whose loaders check that config.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static Context appContext;
    private static TTAdConfig config;
    private static final TTAdManager adManager = new TTAdManager();

    private TTAdSdk() {
    }

    public static TTAdManager init(Context context, TTAdConfig adConfig) {
        appContext = context;
        config = adConfig;
        return adManager;
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }

    /** The config of the last init, or null before init. */
    static TTAdConfig getConfig() {
        return config;
    }
}
