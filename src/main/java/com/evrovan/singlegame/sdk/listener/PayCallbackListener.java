package com.evrovan.singlegame.sdk.listener;

/**
 * 支付结果回调。
 */
public interface PayCallbackListener {

    /**
     * @param channel 支付渠道
     * @param orderId 订单号
     * @param appData 游戏透传数据
     * @param amount  支付金额
     */
    void paySuccess(int channel, String orderId, String appData, int amount);

    /**
     * @param code    错误码（10002 为用户取消）
     * @param orderId 订单号，未下单时为 null
     * @param appData 游戏透传数据
     */
    void payFail(int code, String orderId, String appData);
}
