package com.evrovan.singlegame.sdk.bean;

/**
 * WeChat (API route) order: the order id and the order info handed to the pay SDK.
 */
public class WxPayOrderBean {
    public String orderId;
    public Params params;

    public static class Params {
        public String orderInfo;
    }

    @Override
    public String toString() {
        return "WxPayOrderBean [orderId=" + orderId + ", orderInfo="
                + (params != null ? params.orderInfo : null) + "]";
    }
}
