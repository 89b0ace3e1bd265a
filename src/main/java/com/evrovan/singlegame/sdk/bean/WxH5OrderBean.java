/*
 * Pairs an order id with a params string, both as public fields.
 */
package com.evrovan.singlegame.sdk.bean;

public class WxH5OrderBean {
    public String orderId;
    public String params;
}
