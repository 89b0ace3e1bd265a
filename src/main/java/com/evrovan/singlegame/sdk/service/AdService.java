/*
 * Lazily created singleton with no state or behaviour of its own; getInstance is synchronized, so
 * concurrent first calls still share one instance.
 */
package com.evrovan.singlegame.sdk.service;

/**
 * 广告服务。The one instance is held by the exit dialog; ad reports themselves go through
 * Statistics.
 */
public class AdService {

    private static AdService sInstance;

    private AdService() {
    }

    public static synchronized AdService getInstance() {
        if (sInstance == null) {
            sInstance = new AdService();
        }
        return sInstance;
    }
}
