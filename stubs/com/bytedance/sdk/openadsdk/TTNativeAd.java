/*
 * Stand-in for the Toutiao (Pangle) ad SDK's TTNativeAd: one loaded native ad. It keeps the
 * Activity and download listener a download ad is given (the listener is told it is idle: nothing
 * downloads here), and registerViewForInteraction keeps the views and listener, reports the
 * ad's show to that listener, and reports a click on the click view as onAdClicked.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class TTNativeAd {
    /** Interaction type of an ad that downloads an app. */
    public static final int INTERACTION_TYPE_DOWNLOAD = 4;

    private final String title;
    private final int interactionType;
    private Activity downloadActivity;
    private TTAppDownloadListener downloadListener;
    private ViewGroup registeredContainer;
    private View registeredClickView;
    private AdInteractionListener interactionListener;

    TTNativeAd(String title, int interactionType) {
        this.title = title;
        this.interactionType = interactionType;
    }

    public String getTitle() {
        return title;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public void setActivityForDownloadApp(Activity activity) {
        downloadActivity = activity;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
        downloadListener = listener;
        if (listener != null) {
            listener.onIdle();
        }
    }

    public void registerViewForInteraction(ViewGroup container, View clickView, final AdInteractionListener listener) {
        registeredContainer = container;
        registeredClickView = clickView;
        interactionListener = listener;
        if (listener != null) {
            if (clickView != null) {
                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdClicked(v, TTNativeAd.this);
                    }
                });
            }
            // The show is reported at once on registration, even while the container is not on
            // screen, whereas the real SDK reports it when the ad is actually displayed;
            // onAdCreativeClick is never called by this stub.
            listener.onAdShow(this);
        }
    }

    /** Read-backs of what the ad was given, for checks against this stand-in. */
    public Activity getActivityForDownloadApp() {
        return downloadActivity;
    }

    public TTAppDownloadListener getDownloadListener() {
        return downloadListener;
    }

    public ViewGroup getRegisteredContainer() {
        return registeredContainer;
    }

    public View getRegisteredClickView() {
        return registeredClickView;
    }

    public AdInteractionListener getAdInteractionListener() {
        return interactionListener;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }
}
