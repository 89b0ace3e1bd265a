/*
 * UserService.register reports here after a registration attempt, calling initSuccess only once
 * the device info is kept.
 */
package com.evrovan.singlegame.sdk.listener;

/**
 * SDK 初始化结果回调。初始化（设备注册）成功调用 initSuccess，失败调用 initFail 并带上错误码和信息。
 */
public interface InitCallbackListener {

    void initSuccess();

    void initFail(int errorCode, String errorMsg);
}
