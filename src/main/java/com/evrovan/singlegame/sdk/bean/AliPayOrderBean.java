package com.evrovan.singlegame.sdk.bean;

/**
 * Alipay order: the order id and the signed order string handed to the Alipay SDK, made of
 * 13 '&'-separated parts.
 */
public class AliPayOrderBean {
    public String orderId;
    public String params;

    @Override
    public String toString() {
        return "AliPayOrderBean [orderId=" + orderId + ", params=" + params + "]";
    }
}
