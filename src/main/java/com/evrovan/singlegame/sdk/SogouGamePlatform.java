/*
 * Holds the process-wide SDK instance built through Builder and its BuilderWrapper. The
 * constructor sets up request URLs and the Volley queue. It then posts the startup work (login,
 * push setup, activation and first-open statistics, APK download, channel config fetch and
 * silent-download check) to a Handler on the constructing thread. getInstance(wrapper) releases
 * any previous instance, cancelling its queued requests, before it builds a new one under a shared
 * lock. The channel config response fills hideChannels and the config's payment hide channel, and
 * can hide the float menu made by createFloatMenu. SogouGameConfig reads gid, source id and SDK
 * version from manifest metadata and validates them as it is built.
 */
package com.evrovan.singlegame.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.Constant.PV;
import com.evrovan.singlegame.sdk.activity.SogouPayActivity;
import com.evrovan.singlegame.sdk.bean.ConfigBean;
import com.evrovan.singlegame.sdk.bean.PayParam;
import com.evrovan.singlegame.sdk.bean.SilentDownloadListBean;
import com.evrovan.singlegame.sdk.bean.UserInfo;
import com.evrovan.singlegame.sdk.dialog.CommonDialog;
import com.evrovan.singlegame.sdk.download.DownloadManager;
import com.evrovan.singlegame.sdk.http.PvTranscation;
import com.evrovan.singlegame.sdk.listener.InitCallbackListener;
import com.evrovan.singlegame.sdk.listener.OnExitListener;
import com.evrovan.singlegame.sdk.listener.PayCallbackListener;
import com.evrovan.singlegame.sdk.service.QuitService;
import com.evrovan.singlegame.sdk.service.UserService;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.singlegame.sdk.util.HttpUtils;
import com.evrovan.singlegame.sdk.util.IOUtils;
import com.evrovan.singlegame.sdk.util.Logger;
import com.evrovan.singlegame.sdk.util.SharePreferenceUtil;
import com.evrovan.singlegame.sdk.util.Statistics;
import com.evrovan.singlegame.sdk.util.Validate;
import com.evrovan.singlegame.sdk.view.FloatMenu;
import com.evrovan.udp.push.PushManager;
import com.evrovan.wan.common.GameVolley;
import com.evrovan.wan.common.net.CommonHttpCallback;
import com.evrovan.wan.common.net.CommonJsonTransaction;

import java.util.HashMap;

public class SogouGamePlatform {

    private static final String TAG = SogouGamePlatform.class.getSimpleName();
    /**
     * Replaced by getInstance(wrapper) and cleared by release, both while holding locker.
     * getInstance() reads it without the lock.
     */
    private static SogouGamePlatform sInstance;

    private static Object locker = new Object();
    private static Boolean sdkInitialized = false;


    private UserService mUserService = UserService.getInstance();
    /**
     * new Handler() binds to the looper of the thread that builds the instance. That thread must
     * have a Looper, and the posted startup work runs on it.
     */
    private final Handler uiWorker = new Handler();

    private final Context applicationContext;
    private final SogouGameConfig config;
    private FloatMenu mFloatMenu;

    private SogouGamePlatform() {
        applicationContext = null;
        config = null;
    }

    /**
     * Reached through the wrapper made by Builder.build. URLs and Volley are configured before
     * anything is posted, so every startup request uses the dev or production setting from config.
     */
    SogouGamePlatform(Context context, SogouGameConfig config, final InitCallbackListener listener) {

        this.applicationContext = context.getApplicationContext();
        this.config = config;
        //初始化网络请求地址
        GameUtil.configUrls(config.devMode);
        GameVolley.init(applicationContext, config.devMode);
        sdkInitialized = true;


        // Posted, not run inline, so the work starts after the constructor returns and getInstance
        // has stored the instance. The requests made inside are asynchronous, and their results
        // come back later.
        uiWorker.post(new Runnable() {
            @Override
            public void run() {
                //登录
                mUserService.login(applicationContext, listener);
                //初始化sogou推送sdk
                initPush(applicationContext);
                //统计激活设备
                Statistics.getInstance().statisticsDeviceLog(applicationContext);
                //统计激活
                statisticActivation();
                //用户首次打开，将请求时上报
                statisticFirstOpen();
                //下载apk
                downloadApk();

                fetchChannelInfo();//获取渠道信息


                checkSilentDownload();
            }
        });
    }

    /**
     * Any existing instance is released first, even when wrapper is null. With a null wrapper the
     * value goes to Validate.notNull. If that returns, the method returns null, because release
     * has already cleared sInstance.
     */
    public static SogouGamePlatform getInstance(Builder.BuilderWrapper wrapper) {
        synchronized (locker) {
            if (sInstance != null) {
                release();
            }

            if (wrapper != null) {
                sInstance = wrapper.build();
            } else {
                Validate.notNull(wrapper, "SDK not sdkInitialized,wrapper can not be null");
            }

        }

        return sInstance;
    }

    /**
     * Unsynchronized. It returns null before the first build and after release.
     */
    public static SogouGamePlatform getInstance() {
        return sInstance;
    }

    /**
     * 释放sdk占资源（主要是requestQueue队列）
     */
    public static void release() {
        // The instance's application context is read to cancel queued requests before the
        // reference is dropped; with no instance there is nothing to cancel.
        synchronized (locker) {
            // The context is read from the instance before the reference is dropped, because
            // cancelling needs it.
            if (sInstance != null) {
                GameVolley.cancel(sInstance.getApplicationContext());
            }
            sInstance = null;
        }
    }

    public String getSourceId(){
        return config.sourceId;
    }

    /**
     * Null until a channel config response has a non-empty menu hideChannel, and null again after
     * clearHideChannels. It is written from the network callback.
     */
    private String[] hideChannels;

    public String[] getHideChannels(){
        return hideChannels;
    }

    public void clearHideChannels(){
        hideChannels = null;
    }
    /**
     * 初始化sogou推送sdk
     */
    private void initPush(Context ctx) {
        PushManager.initialize(ctx, null);
    }

    /**
     * 统计激活
     */
    private void statisticActivation() {
        // Fire-and-forget. The request's result is not checked here.
        new PvTranscation(applicationContext, PV.PCODE_USER,
                PV.MODULE_USRE_ACTIVATION, PV.OP_CLICK, "").get();
    }

    /**
     * 某个游戏首次打开次数
     */
    private void statisticFirstOpen() {
        // The preference flag makes this report go out once. On a first launch the flag is false,
        // so the report is sent and the flag is set to true. Later launches skip it until the
        // preference is cleared.
        if (!SharePreferenceUtil.getBooleanValue(applicationContext,PV.USER_FIRSTOPEN)) {
            new PvTranscation(applicationContext, PV.PCODE_Q6, PV.MODULE_NUMBER_OF_ACTIVITYS).get();
            SharePreferenceUtil.setBooleanValue(applicationContext, PV.USER_FIRSTOPEN, true);
        }
    }

    /**
     * 检查后台配置的插件是否需要静默下载。
     */
    private void checkSilentDownload() {
        // Sends the device id. Only a success with a non-empty pageList starts silent downloads,
        // and failures are ignored.
        new CommonJsonTransaction<SilentDownloadListBean>(Constants.SILENT_DOWNLOAD,
                new CommonHttpCallback<SilentDownloadListBean>() {

                    @Override
                    public void onSuccess(int code, String msg, SilentDownloadListBean data) {
                        if (data != null) {
                            if(data.pageList!=null&&data.pageList.size()>0){
                                GameUtil.silentDownloadIfNecessary(applicationContext, data.pageList);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                    }
                }).setParam("deviceId", String.valueOf(GameUtil.getDeviceId(applicationContext))).get();
    }

    /**
     * 自动显示广告和公告
     */
    private void autoAdsAndNotice(final Context context) {
        // The Handler is bound to the calling thread's looper. The ads and notice show 5000 ms
        // later using the same context.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                CommonDialog.autoShowSpotAdsAndNotice(context);
            }
        }, 5000);

    }

    /**
     * 下载apk
     */
    private void downloadApk() {
        // Skipped when there is no network. Nothing in this class retries it later.
        if (HttpUtils.isNetworkAvailable()) {
            DownloadManager.getInstance().startWhenOpen();
        }
    }

    /**
     * 获取渠道信息
     */
    private void fetchChannelInfo() {
        // A response with a non-empty menus.hideChannel is split on commas. For example "3,1"
        // gives ["3","1"]. Reaching "1" hides the float menu, if createFloatMenu has already made
        // one, and stops the scan. The payment hideChannel is copied into config separately.
        new CommonJsonTransaction<ConfigBean>(Constants.GAME_CHANNEL_CONFIG,
                new CommonHttpCallback<ConfigBean>() {

                    @Override
                    public void onSuccess(int code, String msg, ConfigBean data) {
                        if (data != null) {
                            if(data.menus!=null){
                                String channelStr = data.menus.hideChannel;
                                if(!TextUtils.isEmpty(channelStr)) {
                                    hideChannels = channelStr.split(",");
                                    if(hideChannels!=null && hideChannels.length>0){
                                        for(String channelId:hideChannels){
                                            //渠道"1"隐藏浮动菜单
                                            if(channelId.equals("1")){
                                                if(mFloatMenu!=null)mFloatMenu.hide();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if(data.payment != null){
                                String hideChannel = data.payment.hideChannel;
                                if(config != null){
                                    // Goes through the synchronized setter, because this runs on
                                    // the response callback.
                                    config.setHideChannel(hideChannel);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                    }
                }).get();
    }

    public UserInfo getUserInfo(Context context) {
        return mUserService.getUserInfo(context);
    }

    public SogouGameConfig getGameConfig() {
        return config;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public boolean isDevelopMode() {
        return config.devMode;
    }

    /**
     * Sets a static flag on Logger, so logging turns on for everything that uses it, not only this
     * instance.
     */
    public void openLogInfo(){
        Logger.isLog = true;
    }
    /**
     * 退出SDK
     */
    public void exit(OnExitListener exitListener) {
        QuitService.getInstance().quit(exitListener);
    }

    /**
     * 获取浮动菜单
     */
    public FloatMenu createFloatMenu(Context context, boolean isFullscreen) {
        // Schedules the automatic ads and notice for 5 seconds later. Each call replaces
        // mFloatMenu, which is the menu fetchChannelInfo may hide.
        autoAdsAndNotice(context);
        mFloatMenu = new FloatMenu(context, isFullscreen);
        return mFloatMenu;
    }

    public void statisticsActivityResumeLog(Activity context) {
        Statistics.getInstance().statisticsActivityResumeLog(context);
    }

    public void statisticsActivityPauseLog(Activity context) {
        Statistics.getInstance().statisticsActivityPauseLog(context);
    }

    /**
     * After context, payParam and listener are validated, a null data map only shows a toast.
     * Otherwise currency, rate, amount, productName and appData must all be non-empty for the pay
     * activity to open, and the map itself, with any amount change, is what gets passed on.
     */
    public void pay(Context context, PayParam payParam, PayCallbackListener payCallbackListener) {
        Validate.notNull(context, "Context");
        Validate.notNull(payParam, "PayParam");
        Validate.notNull(payCallbackListener, "PayCallbackListener");
        HashMap<String, Object> optionData = payParam.getData();
        if (optionData == null) {
            Toast.makeText(context, "Pay optionData params is null!", Toast.LENGTH_SHORT).show();
        } else {
            String currency = null;
            String rate = null;
            String amount = null;
            String productName = null;
            String appData = null;
            Object curValue = optionData.get("currency");
            if (curValue != null)
                currency = curValue.toString();
            curValue = optionData.get("rate");
            if (curValue != null)
                rate = curValue.toString();
            curValue = optionData.get("amount");
            if (curValue != null) {
                amount = curValue.toString();
                try {
                    int parsedAmount = Integer.parseInt(amount);
                    // If amount is "0", the map gets the Integer 100, but the local amount stays
                    // "0". It is still non-empty, so the check passes.
                    if(parsedAmount<=0)optionData.put("amount",100);
                }catch (Throwable t){
                }
            } else {
                optionData.put("amount",100);
                amount = "100";
            }
            curValue = optionData.get("productName");
            if (curValue != null)
                productName = curValue.toString();
            curValue = optionData.get("appData");
            if (curValue != null)
                appData = curValue.toString();
            // A missing amount counts as the default 100 written above. All five must be non-empty
            // for the pay activity to open.
            if (!TextUtils.isEmpty(currency) && !TextUtils.isEmpty(rate) && !TextUtils.isEmpty(amount) && !TextUtils.isEmpty(productName) && !TextUtils.isEmpty(appData)) {
                // A missing appmodes means false. A value that is present must be a Boolean, or
                // the cast throws ClassCastException.
                curValue = optionData.get("appmodes");
                if (curValue == null) {
                    curValue = false;
                }
                boolean amountEditable = (boolean) curValue;
                SogouPayActivity.pay(context, optionData, payCallbackListener, amountEditable);
            } else {
                // Logs all five values so the missing ones can be seen.
                Logger.i(TAG,"currency " + currency + "+rate " + rate + "amount " + amount + "productName " + productName + "appData " + appData);
                Toast.makeText(context, "遗漏了支付参数!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public int getSid() {
        // Falls back to 1, the same default that SogouGameConfig uses, when there is no config.
        return config != null ? config.sid : 1;
    }


    /**
     * Collects the settings. build() checks the required ones and returns a wrapper, and the
     * config and platform are only made when getInstance(wrapper) calls the wrapper's build.
     */
    public static final class Builder {
        String appName;
        String appKey;
        boolean devMode;
        Context context;
        InitCallbackListener initListener;

        public Builder attachContext(Context context) {
            Validate.notNull(context, "context");
            // Only the application context is kept, so the builder does not hold on to an
            // Activity.
            this.context = context.getApplicationContext();
            return this;

        }

        public Builder developMode(boolean value) {
            devMode = value;
            return this;
        }

        public Builder appKey(String value) {
            Validate.notNullOrEmpty(value, "appKey");
            appKey = value;
            return this;
        }

        public Builder appName(String value) {
            Validate.notNullOrEmpty(value, "appName");
            appName = value;
            return this;
        }

        public Builder initListener(InitCallbackListener value) {
            initListener = value;
            return this;
        }

        /**
         * Repeats the setter checks, because a setter that was never called was never validated.
         */
        private void checkBuilderInitLegall() {
            Validate.notNull(context, "context");
            Validate.notNullOrEmpty(appKey, "appKey");
            Validate.notNullOrEmpty(appName, "appName");
        }

        public BuilderWrapper build() {
            checkBuilderInitLegall();

            // Construction is deferred. A new SogouGameConfig reads the manifest, and a new
            // platform starts its startup work, each time this wrapper's build runs.
            return new BuilderWrapper(){
                @Override
                SogouGamePlatform build() {
                    SogouGameConfig config = new SogouGameConfig(appName, appKey, devMode, context);
                    SogouGamePlatform singleGamePlatform = new SogouGamePlatform(context, config, initListener);
                    return singleGamePlatform;
                }
            };
        }

        /**
         * A non-static inner class with a package-private constructor and build method. Only code
         * in this package can make or run one.
         */
        public abstract class BuilderWrapper {
            BuilderWrapper() {}

            abstract SogouGamePlatform build();
        }
    }

    /**
     * Sogou游戏配置
     */
    public static class SogouGameConfig {
        // SDK版本
        private static final String KEY_SDK_VERSION = "sg_gamesdk_single_ver";
        // gid
        private static final String KEY_GID = "sg_gamesdk_single_gid";
        // Sogou渠道号
        private static final String KEY_SOURCE_ID = "sg_gamesdk_single_sourceid";
        // gid
        public final int gid;
        // 游戏名
        public final String gameName;
        // appkey
        public final String appKey;
        // 游戏开发者模式
        public final boolean devMode;
        // sid: 分区、服号
        public int sid = 1;
        // 自动sid
        public boolean autoSid = true;
        // 区服名
        public String sidName;
        /**
         * The manifest source id with every "S" removed and interned. For example "S1024" becomes
         * "1024".
         */
        public final String sourceId;
        public final int assetSdkVer;

        /**
         * Read without the lock that setHideChannel takes.
         */
        public String getHideChannel() {
            return hideChannel;
        }

        public void setHideChannel(String hideChannel) {
            synchronized (this){
                this.hideChannel = hideChannel;
            }
        }

        private String hideChannel;

        private SogouGameConfig() {
            gid = 0;
            gameName = null;
            appKey = null;
            devMode = false;
            sourceId = "";
            assetSdkVer = -1;
        }

        /**
         * Reads the three metadata values from the given context and then runs checkInitFields. A
         * missing or default value is left for Validate to handle.
         */
        public SogouGameConfig(String appName, String appKey, boolean devMode, Context context) {
            this.gameName = appName;
            this.appKey = appKey;
            this.devMode = devMode;
            this.gid = IOUtils.getManifestIntMetaData(context, KEY_GID);
            this.sourceId = IOUtils.getManifestStrMetaData(context, KEY_SOURCE_ID).replace("S", "").intern();
            this.assetSdkVer = IOUtils.getManifestFloatMetaData(context, KEY_SDK_VERSION);
            checkInitFields(context);
        }

        /**
         * Checks the source id, the SDK version and the gid, in that order. The package name
         * passed to the gid check comes from the context.
         */
        void checkInitFields(Context context) {
            Validate.notNullOrEmpty(sourceId, KEY_SOURCE_ID + " in the app's manifest metadata");
            Validate.checkSdkVerIsCorrect(assetSdkVer, KEY_SDK_VERSION);
            Validate.checkGidIsDefaultValue(gid, KEY_GID, IOUtils.getGamePackageName(context));
        }

        public int getGid() {
            return gid;
        }

        public String getGameName() {
            return gameName;
        }

        @Override
        public String toString() {
            // Leaves out sourceId, assetSdkVer and hideChannel.
            return "SogouGameConfig [gid=" + gid + ", gameName=" + gameName + ", appKey=" + appKey + ", devMode=" + devMode + ", sid=" + sid + ", autoSid=" + autoSid + ", sidName=" + sidName + "]";
        }
    }
}
