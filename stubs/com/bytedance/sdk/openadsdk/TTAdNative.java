/*
 * Stand-in for the Toutiao (Pangle) ad SDK's TTAdNative: the native ad loader. It answers on the
 * main thread: with one ad titled with the slot's code id when TTAdSdk.init ran with an app id and
 * the code id is not empty; otherwise with an error code and message.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public class TTAdNative {
    /** Error code: the SDK was not started with an app id. */
    public static final int ERROR_NOT_INIT = 40000;
    /** Error code: the slot has no code id. */
    public static final int ERROR_CODE_ID_EMPTY = 40004;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
    }

    public void loadNativeAd(final AdSlot adSlot, final NativeAdListener listener) {
        final TTAdConfig config = TTAdSdk.getConfig();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (config == null || TextUtils.isEmpty(config.getAppId())) {
                    listener.onError(ERROR_NOT_INIT, "TTAdSdk is not initialised with an app id");
                } else if (adSlot == null || TextUtils.isEmpty(adSlot.getCodeId())) {
                    listener.onError(ERROR_CODE_ID_EMPTY, "the ad slot's code id is empty");
                } else {
                    // Always answers with exactly one ad and no network request, whatever the
                    // slot's ad count, image size or native ad type; the real loader fetches ads
                    // and may return up to the ad count.
                    listener.onNativeAdLoad(Collections.singletonList(new TTNativeAd(adSlot.getCodeId(), TTNativeAd.INTERACTION_TYPE_DOWNLOAD)));
                }
            }
        });
    }

    public interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }
}
