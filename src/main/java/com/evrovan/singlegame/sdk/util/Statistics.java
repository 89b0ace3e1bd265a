/*
 * Builds and sends usage reports through a lazily created singleton. Activity reports use the
 * activity itself as the context. Ad reports fetch the application context from the platform
 * singleton and are dropped silently when it does not exist yet. Each report builds its request,
 * fills its parameters and fires it with get() or post() without waiting, so no result ever
 * reaches the caller.
 */
package com.evrovan.singlegame.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.Constant.PV;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.bean.GameBean;
import com.evrovan.singlegame.sdk.http.PvTranscation;
import com.evrovan.wan.common.net.CommonHttpCallback;
import com.evrovan.wan.common.net.CommonJsonTransaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 统计上报：设备、页面的显示与离开、广告的展示与操作。
 * PV reports go through PvTranscation (pcode / module / op / tag, plus a map for ad reports);
 * the device report goes to the server's DEVICE_LOG path.
 */
public class Statistics {
    private static final String TAG = "Statistics";

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile Statistics sInstance;

    private Statistics() {
    }

    public static Statistics getInstance() {
        if (sInstance == null) {
            synchronized (Statistics.class) {
                if (sInstance == null) {
                    sInstance = new Statistics();
                }
            }
        }
        return sInstance;
    }

    /**
     * 统计激活设备：sends the device id and the device's model, OS version and CPU to
     * Constants.DEVICE_LOG (gid and source are added by the request). The answer carries nothing
     * the SDK uses, so only the outcome is logged.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void statisticsDeviceLog(Context context) {
        // The callbacks only log, so a failed device report is not retried. String.valueOf sends a
        // null Build field as "null", which keeps every parameter present.
        new CommonJsonTransaction(Constants.DEVICE_LOG, new CommonHttpCallback<Object>() {
            @Override
            public void onSuccess(int code, String msg, Object data) {
                Logger.d(TAG, "device log sent");
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger.e(TAG, "device log failed code:" + code + " msg:" + msg);
            }
        }).setParam(Constants.Keys.DEVICE_ID, GameUtil.getDeviceId(context))
                .setParam("model", String.valueOf(Build.MODEL))
                .setParam("osVersion", String.valueOf(Build.VERSION.RELEASE))
                .setParam("cpu", GameUtil.getCpuInfo())
                .post();
    }

    /**
     * 页面显示：PV user / activity_resume / click, tag = the activity's class name.
     */
    public void statisticsActivityResumeLog(Activity activity) {
        if (activity == null) {
            return;
        }
        // The tag is the fully qualified class name, so activities with the same simple name stay
        // apart.
        new PvTranscation(activity, PV.PCODE_USER, "activity_resume", PV.OP_CLICK,
                activity.getClass().getName()).get();
    }

    /**
     * 页面离开：PV user / activity_pause / click, tag = the activity's class name.
     */
    public void statisticsActivityPauseLog(Activity activity) {
        if (activity == null) {
            return;
        }
        // Pcode, op and tag match the resume report; only the module differs.
        new PvTranscation(activity, PV.PCODE_USER, "activity_pause", PV.OP_CLICK,
                activity.getClass().getName()).get();
    }

    /**
     * 广告展示：PV ads / ads_show / show with appIds (comma-separated, in list order) and position.
     * An empty list shows nothing, so nothing is reported.
     */
    public void statisticsAdsShowLog(List<GameBean> gameList, String position) {
        Context context = appContext();
        if (context == null || gameList == null || gameList.isEmpty()) {
            return;
        }
        StringBuilder appIds = new StringBuilder();
        for (GameBean gameBean : gameList) {
            // Null entries are skipped without leaving a gap: beans with appIds 11, null, 12 give
            // "11,12".
            if (gameBean == null) {
                continue;
            }
            // A comma goes before every id except the first one written, so there is never a
            // leading or trailing comma. If every entry is null, the report is still sent with an
            // empty appIds.
            if (appIds.length() > 0) {
                appIds.append(',');
            }
            appIds.append(gameBean.appId);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("appIds", appIds.toString());
        // String.valueOf sends a null position as the text "null" rather than leaving the key out.
        params.put(Constants.Keys.KEY_POSITION, String.valueOf(position));
        new PvTranscation(context, PV.PCODE_ADS, PV.MODULE_ADS_SHOW, Constants.Values.ACTION_SHOW, params).get();
    }

    /**
     * 广告操作（click, download_start, download_success, install…）：PV ads / ads_&lt;action&gt; /
     * &lt;action&gt; with the game's appId, packageName and the position.
     */
    public void statisticsAdsLog(GameBean gameBean, String action, String position) {
        Context context = appContext();
        // An empty action would give module "ads_" and an empty op, so such calls are dropped like
        // a null game.
        if (context == null || gameBean == null || TextUtils.isEmpty(action)) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", String.valueOf(gameBean.appId));
        params.put(Constants.Keys.PACKAGENAME, String.valueOf(gameBean.packageName));
        params.put(Constants.Keys.KEY_POSITION, String.valueOf(position));
        // The module is derived from the action: action "click" gives module "ads_click" with op
        // "click".
        new PvTranscation(context, PV.PCODE_ADS, "ads_" + action, action, params).get();
    }

    private static Context appContext() {
        // This is null before the platform exists, and both ad reports then return without
        // sending.
        SogouGamePlatform platform = SogouGamePlatform.getInstance();
        return platform != null ? platform.getApplicationContext() : null;
    }
}
