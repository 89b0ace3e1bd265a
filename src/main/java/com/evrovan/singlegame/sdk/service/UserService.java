/*
 * Registers the device with the server and keeps the uid and device id it answers, both in a
 * volatile field and in preferences, so they survive restarts. login clears the cached info and
 * registers. register posts the device id, model and OS version, and on a valid answer saves the
 * info before reporting success. getDeviceInfo returns the cached info or rebuilds it from
 * preferences, and getUserInfo turns it into a UserInfo.
 */
package com.evrovan.singlegame.sdk.service;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.bean.SingleGameDeviceInfo;
import com.evrovan.singlegame.sdk.bean.UserInfo;
import com.evrovan.singlegame.sdk.listener.InitCallbackListener;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.singlegame.sdk.util.Logger;
import com.evrovan.singlegame.sdk.util.SharePreferenceUtil;
import com.evrovan.wan.common.net.CommonHttpCallback;
import com.evrovan.wan.common.net.CommonJsonTransaction;

/**
 * 设备注册（单机游戏的登录）：registers this device with the server and keeps the device info it
 * answers (uid, device id) in memory and in the "sogou_game_sdk" preferences.
 */
public class UserService {
    private static final String TAG = "UserService";

    /** Preferences keys (file "sogou_game_sdk") of the registered device info. */
    private static final String KEY_UID = "device_info_uid";
    private static final String KEY_DEVICE_ID = "device_info_deviceid";

    private static UserService sInstance;

    /** The registered device info; null until registration succeeds or the preferences are read. */
    private volatile SingleGameDeviceInfo mDeviceInfo;

    private UserService() {
    }

    public static synchronized UserService getInstance() {
        if (sInstance == null) {
            sInstance = new UserService();
        }
        return sInstance;
    }

    /**
     * 登录：registers the device, then listener.initSuccess(), or listener.initFail(code, msg) when
     * the server refuses or cannot be reached.
     */
    public void login(Context context, InitCallbackListener listener) {
        // A new start reads the kept info again from the preferences of this context.
        mDeviceInfo = null;
        register(context, listener);
    }

    /**
     * POSTs the device id (with the model and OS version) to Constants.REGISTER. The answer's data
     * is the device info; it replaces the kept one. listener may be null (re-registration).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void register(Context context, final InitCallbackListener listener) {
        // The callback keeps the application context, so a passed activity is not held while the
        // request is pending; if getApplicationContext gives null, the given context is used.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // Read once, then both sent to the server and reused if the answer leaves deviceid empty.
        final String deviceId = GameUtil.getDeviceId(appContext);
        new CommonJsonTransaction(Constants.REGISTER, new CommonHttpCallback<SingleGameDeviceInfo>() {
            @Override
            public void onSuccess(int code, String msg, SingleGameDeviceInfo data) {
                // An answer without a uid counts as a failure even though the request itself
                // succeeded, and nothing is saved.
                if (data == null || TextUtils.isEmpty(data.uid)) {
                    Logger.e(TAG, "register answered without a uid");
                    if (listener != null) {
                        listener.initFail(Constants.ErrorCode.REGISTE_DEVICE,
                                Constants.ErrorCode.MSG_REGISTE_DEVICE);
                    }
                    return;
                }
                // If the server omits deviceid, the id this device sent is saved in its place.
                if (TextUtils.isEmpty(data.deviceid)) {
                    data.deviceid = deviceId;
                }
                // Saved before initSuccess, so a caller that reads getDeviceInfo from initSuccess
                // already sees the new uid.
                saveDeviceInfo(appContext, data);
                Logger.i(TAG, "register success: " + data);
                if (listener != null) {
                    listener.initSuccess();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger.e(TAG, "register failed code:" + code + " msg:" + msg);
                if (listener != null) {
                    listener.initFail(code, msg);
                }
            }
        }).setParam(Constants.Keys.DEVICE_ID, deviceId)
                .setParam("model", String.valueOf(Build.MODEL))
                .setParam("osVersion", String.valueOf(Build.VERSION.RELEASE))
                .post();
    }

    private void saveDeviceInfo(Context context, SingleGameDeviceInfo info) {
        // Memory is updated first, then the two preference keys are written one after the other
        // through SharePreferenceUtil.
        mDeviceInfo = info;
        SharePreferenceUtil.setStringValue(context, KEY_UID, info.uid);
        SharePreferenceUtil.setStringValue(context, KEY_DEVICE_ID, info.deviceid);
    }

    /**
     * The kept device info; never null. Before any registration succeeded both fields are "".
     */
    public SingleGameDeviceInfo getDeviceInfo(Context context) {
        // The volatile field is read once into a local, so the null check and the return use the
        // same value even if another thread replaces it.
        SingleGameDeviceInfo info = mDeviceInfo;
        if (info != null) {
            return info;
        }
        info = new SingleGameDeviceInfo();
        // A null context cannot reach preferences, so it is treated like a missing uid.
        String uid = context != null ? SharePreferenceUtil.getStringValue(context, KEY_UID) : null;
        if (TextUtils.isEmpty(uid)) {
            // This empty result is not cached, so each call reads preferences again until a uid is
            // found or registration stores one.
            info.uid = "";
            info.deviceid = "";
            return info;
        }
        info.uid = uid;
        String deviceid = SharePreferenceUtil.getStringValue(context, KEY_DEVICE_ID);
        // A kept uid without a kept device id gives an empty device id rather than null.
        info.deviceid = deviceid != null ? deviceid : "";
        // Cached only when a uid was found, so later calls skip preferences.
        mDeviceInfo = info;
        return info;
    }

    /**
     * The device's account as a UserInfo: user = uid, userId = uid when it is a number, and the
     * express (device) user type. Before registration it holds no user and UNKNOWN_TYPE.
     */
    public UserInfo getUserInfo(Context context) {
        UserInfo userInfo = new UserInfo();
        SingleGameDeviceInfo info = getDeviceInfo(context);
        if (!TextUtils.isEmpty(info.uid)) {
            userInfo.setUser(info.uid);
            try {
                // Long.valueOf accepts only a decimal number: uid "10086" gives userId 10086,
                // while "a1" only logs and setUserId is never called.
                userInfo.setUserId(Long.valueOf(info.uid));
            } catch (NumberFormatException e) {
                Logger.d(TAG, "uid is not numeric: " + info.uid);
            }
            userInfo.setUserType(UserInfo.EXPRESS_TYPE);
        }
        return userInfo;
    }
}
