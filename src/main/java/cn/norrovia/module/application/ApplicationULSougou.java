/*
 * Starts the SogouGamePlatform SDK from the application's fake-create hook and records whether its
 * initialization succeeded. onFakeCreate reads the app key and app name from the ULConfig JSON. It
 * then builds the platform with this object as its init listener. The SDK's initSuccess or
 * initFail callback sets the static isInit flag, which ULSougou checks before it creates the float
 * menu, logs resume and pause statistics, or pays.
 */
package cn.norrovia.module.application;

import android.content.Context;
import android.content.res.Configuration;

import cn.norrovia.base.ULApplication;
import cn.norrovia.base.ULConfig;
import cn.norrovia.base.ULLog;
import cn.norrovia.base.myinterface.ULIApplication;
import cn.norrovia.utils.ULTool;

import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.listener.InitCallbackListener;

public class ApplicationULSougou implements ULIApplication, InitCallbackListener {
    private final static String TAG = "ApplicationULSougou";
    private SogouGamePlatform mSogouGamePlatform = null;
    /**
     * Static and public so other modules can read it without a reference to this object. It stays
     * false until the SDK calls initSuccess, and initFail sets it back to false.
     */
    public static boolean isInit=false;

    @Override
    public void onFakeCreate() {
        ULLog.i(TAG, "onFakeCreate");
        ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_pay_sougou_gid", "0");
        String appKey = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_pay_sougou_appkey", "YOUR_SOUGOU_APP_KEY");
        String appName = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "app_name", "");

        mSogouGamePlatform = SogouGamePlatform.getInstance(new SogouGamePlatform.Builder()
                .appKey(appKey)
                .appName(appName)
                .attachContext(ULApplication.getMApplication())
                .developMode(false)
                .initListener(this)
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

    @Override
    public void initSuccess() {
        ULLog.i(TAG,"sdk init success");
        isInit=true;
    }

    @Override
    public void initFail(int errorCode, String errorMsg) {
        ULLog.e(TAG,"sdk init failed: errorCode = " + errorCode + "; " + "errorMsg = " + errorMsg);
        isInit=false;
    }
}
