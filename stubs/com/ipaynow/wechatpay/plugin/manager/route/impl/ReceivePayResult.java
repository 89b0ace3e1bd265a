/**
 * Stand-in for the ipaynow WeChat pay plugin's result receiver (com.ipaynow.wechatpay.plugin):
 * the plugin hands the payment's outcome to this callback.
 */
package com.ipaynow.wechatpay.plugin.manager.route.impl;

import com.ipaynow.wechatpay.plugin.manager.route.dto.ResponseParams;

public interface ReceivePayResult {

    void onIpaynowTransResult(ResponseParams responseParams);
}
