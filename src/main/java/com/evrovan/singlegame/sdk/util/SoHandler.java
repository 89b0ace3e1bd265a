/*
 * Holds one lazily created Handler bound to the main looper, so posted Runnables run on the UI
 * thread whichever thread calls post.
 */
package com.evrovan.singlegame.sdk.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, for work that must run on the UI thread.
 */
public class SoHandler {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile SoHandler sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SoHandler() {
    }

    public static SoHandler getInstance() {
        if (sInstance == null) {
            synchronized (SoHandler.class) {
                if (sInstance == null) {
                    sInstance = new SoHandler();
                }
            }
        }
        return sInstance;
    }

    public boolean post(Runnable runnable) {
        return mHandler.post(runnable);
    }
}
