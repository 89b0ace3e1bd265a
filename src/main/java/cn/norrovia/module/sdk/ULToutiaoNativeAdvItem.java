/*
 * Queues native-ad load requests from the game and runs them one at a time through the ad SDK's
 * TTAdNative. Each load call wraps the game JSON in a MyAdDataItem and enqueues it, and
 * handleAdItemQueue starts a new SDK load only when none is in flight, recording the item in
 * loadingAdDataItem. The shared listener reads that item's gameJson to report success or failure
 * through the callback, then rehandleAdItemQueue clears the busy flag and starts the next queued
 * request. On success, the first returned ad gets a transparent full-screen container and is wired
 * for downloads and click and show events.
 */
package cn.norrovia.module.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULNativeAdvResponseDataItem;
import cn.norrovia.base.ULNativeAdvViewMaker;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULSplashActivity;
import cn.norrovia.base.myinterface.ULINativeAdvItem;
import cn.norrovia.base.myinterface.ULINativeAdvItemCallback;
import cn.norrovia.utils.ULQueue;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.eclipsesource.json.JsonObject;

import java.util.List;

public class ULToutiaoNativeAdvItem implements ULINativeAdvItem {

    private static final String TAG = "ULToutiaoNativeAdv";

    /**
     * Pending requests. A null from deQueue ends the chain of loads until the next load call
     * enqueues again.
     */
    public ULQueue loadAdRequestQueue = new ULQueue();
    /**
     * True from the moment a load is issued until a listener callback runs rehandleAdItemQueue.
     * This keeps at most one SDK request in flight.
     */
    public boolean loadingAdItem = false;
    /**
     * The request being served now. The single shared listener cannot tell loads apart, so it
     * relies on this field to match a response to its gameJson.
     */
    public MyAdDataItem loadingAdDataItem = null;
    public String advParam;
    public ULINativeAdvItemCallback myNativeAdvCallback;

    private AdSlot adSlot;

    private TTAdNative ttAdNative;
    private TTAdNative.NativeAdListener nativeAdListener;

    public ULToutiaoNativeAdvItem(Activity gameActivity,String _advParam,TTAdManager ttAdManager,ULINativeAdvItemCallback nativeAdvItemCallback) {
        advParam = _advParam;
        myNativeAdvCallback = nativeAdvItemCallback;


        // Built once and reused for every load. With an ad count of 1, onNativeAdLoad only ever
        // reads index 0.
        adSlot = new AdSlot.Builder()
                .setCodeId(advParam)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setImageAcceptedSize(1080,1920)
                .setNativeAdType(2)//原生广告类型
                .build();

        // A single listener instance serves every load. That is only correct because
        // handleAdItemQueue never issues a second load before this one calls back.
        nativeAdListener = new TTAdNative.NativeAdListener() {

            @Override
            public void onError(int code, String message) {
                String errorMsg = "errorCode="+code+";errorMsg="+message;
                ULLog.e(TAG, "onError:"+errorMsg);
                myNativeAdvCallback.onGetItemFailed(loadingAdDataItem.gameJson,null,advParam,errorMsg);
                // Even on failure the busy flag must be cleared, or every queued request after
                // this one would wait forever.
                rehandleAdItemQueue();
            }

            @Override
            public void onNativeAdLoad(List<TTNativeAd> ads) {


                // A null or empty list, or a null first entry, is reported as the failure "no ad".
                if(ads!=null&&ads.size()>0){
                    TTNativeAd currentTTNativeAd = ads.get(0);
                    //从获取的list中获取第一条数据
                    if(currentTTNativeAd!=null){
                        Activity mActivity = null;
                        // The splash activity is preferred while it exists, so the ad container
                        // appears over whichever screen is in front.
                        if(ULSplashActivity.splashActivity==null){
                            mActivity = NorroViaManager.getGameActivity();
                        }else{
                            mActivity = ULSplashActivity.splashActivity;
                        }
                        FrameLayout container = (FrameLayout) ULNativeAdvViewMaker.getViewGroup(mActivity,FrameLayout.class);
                        ViewGroup.LayoutParams containerParam = ULNativeAdvViewMaker.getViewGroupLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

                        // ARGB 0x00000000 has alpha 0, so the container itself draws nothing over
                        // the game.
                        container.setBackgroundColor(0x00000000);
                        // addContentView layers the container over the activity's existing content
                        // instead of replacing it.
                        mActivity.addContentView(container,containerParam);

                        // The same container is passed for both view arguments.
                        ULNativeAdvResponseDataItem ulNativeAdvItem = new ULNativeAdvResponseDataItem(currentTTNativeAd,container,container);
                        // Success is reported before the download and interaction listeners are
                        // bound.
                        myNativeAdvCallback.onGetItemSuccessed(loadingAdDataItem.gameJson,ulNativeAdvItem,advParam);

                        //为穿山甲广告绑定downloadListener实现应用下载
                        bindDownloadListener(currentTTNativeAd,mActivity);
                        //为穿山甲广告设置交互方式，处理点击和展示事件
                        bindViewInteraction(currentTTNativeAd,container);

                    }else {
                        myNativeAdvCallback.onGetItemFailed(loadingAdDataItem.gameJson,null,advParam,"no ad");
                    }
                }else {
                    myNativeAdvCallback.onGetItemFailed(loadingAdDataItem.gameJson,null,advParam,"no ad");
                }

                // Runs after all three outcomes (ad, null ad, empty list), so the queue always
                // advances.
                rehandleAdItemQueue();
            }
        };

        ttAdNative = ttAdManager.createAdNative(gameActivity);
    }

    /**
     * Only ads whose interaction type is 4 get an activity for the download and a listener. Toasts
     * use the game activity, not the activity that holds the container.
     */
    private void bindDownloadListener(TTNativeAd ad, Activity mActivity) {
        int interactionType = ad.getInteractionType();
        //下载类广告
        if(interactionType==4){
            ad.setActivityForDownloadApp(mActivity);
            ad.setDownloadListener(new TTAppDownloadListener() {
                @Override
                public void onIdle() {
                    ULLog.i(TAG,"onIdle：");
                }

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    ULLog.i(TAG,"开始下载：");
                }

                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                    Toast.makeText(NorroViaManager.getGameActivity(),"下载暂停："+appName,Toast.LENGTH_SHORT).show();
                    ULLog.i(TAG,"下载暂停："+appName);
                }

                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    Toast.makeText(NorroViaManager.getGameActivity(),"下载失败："+appName,Toast.LENGTH_SHORT).show();
                    ULLog.e(TAG,"下载失败："+appName);
                }

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    ULLog.i(TAG,"下载完成："+appName);
                }

                @Override
                public void onInstalled(String fileName, String appName) {
                    ULLog.i(TAG,"安装完成："+appName);
                }
            });
        }
    }

    /**
     * Registers the container as both the ad view and the clickable view. Once the SDK reports the
     * ad as shown, the container is set INVISIBLE, which hides it but keeps its place in the
     * layout.
     */
    private void bindViewInteraction(TTNativeAd ad, FrameLayout container) {
        ad.registerViewForInteraction(container, container, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd ad) {
                ULLog.i(TAG,"onAdClicked---"+"广告"+ad.getTitle()+"被点击");
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                ULLog.i(TAG,"onAdCreativeClick----"+"广告"+ad.getTitle()+"创意按钮被点击");
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                ULLog.i(TAG,"onAdShow---"+"广告"+ad.getTitle()+"展示");
                if(container!=null)container.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Does nothing while a load is in flight. Otherwise it takes the next request and marks it as
     * busy before calling the SDK, so the listener finds loadingAdDataItem already set.
     */
    private void handleAdItemQueue() {
        if(!loadingAdItem){
            MyAdDataItem adDataItem = (MyAdDataItem)loadAdRequestQueue.deQueue();
            if(adDataItem!=null){
                loadingAdItem = true;
                loadingAdDataItem  = adDataItem;
                ttAdNative.loadNativeAd(adSlot, nativeAdListener);
            }
        }
    }

    /**
     * Called only from listener callbacks. It frees the slot and then tries to start the next
     * request.
     */
    private void rehandleAdItemQueue() {
        loadingAdItem = false;
        handleAdItemQueue();
    }

    /**
     * Enqueues first and then tries to start a load. A call made while busy just waits in the
     * queue.
     */
    private void loadAd(JsonObject gameJson) {
        MyAdDataItem adDataItem = new MyAdDataItem(gameJson);
        loadAdRequestQueue.enQueue(adDataItem);
        handleAdItemQueue();
    }
    @Override
    public void load(JsonObject gameJson) {
        loadAd(gameJson);
    }

    /**
     * Carries the caller's gameJson so that it can be passed back unchanged in the success or
     * failure callback.
     */
    class MyAdDataItem{
        public JsonObject gameJson = null;
        MyAdDataItem(JsonObject json){
            gameJson = json;
        }
    }
}
