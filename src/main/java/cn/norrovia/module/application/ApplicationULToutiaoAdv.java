/*
 * Initializes the TTAdSdk ad SDK from the application's fake-create hook, using the application
 * object from ULApplication and an app id and app name read from the ULConfig JSON; the other
 * three lifecycle hooks do nothing.
 */
package cn.norrovia.module.application;

import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULConfig;
import cn.norrovia.base.myinterface.ULIApplication;
import cn.norrovia.utils.ULTool;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class ApplicationULToutiaoAdv implements ULIApplication {
    @Override
    public void onFakeCreate() {
        //头条广告
        String advID = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_adv_toutiao_appid", "");
        // Both lookups fall back to an empty string when the key is absent, and the values go into
        // the builder below with no check.
        String app_name = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "app_name", "");
        // The whole configuration is built and handed over in this single init call, so changing
        // any ad option means editing this builder chain.
        TTAdSdk.init(
                ULApplication.getMApplication(),
                new TTAdConfig.Builder()
                        .appId(advID)
                        .useTextureView(true) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                        .appName(app_name)
                        .titleBarTheme(1)
                        .allowShowNotify(true) //是否允许sdk展示通知栏提示
                        .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                        .debug(false) //测试阶段打开，可以通过日志排查问题，上线时去除该调用
                        .directDownloadNetworkType(4, 5) //允许直接下载的网络状态集合
                        .supportMultiProcess(false)//是否支持多进程，true支持
                        .build());
    }

    @Override
    public void onFakeAttachBaseContext(Context base) {

    }

    @Override
    public void onFakeConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onFakeLowMemory() {

    }
}
