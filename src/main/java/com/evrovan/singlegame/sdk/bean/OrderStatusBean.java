/*
 * Pairs an order id with an integer status, both as public fields.
 */
package com.evrovan.singlegame.sdk.bean;

public class OrderStatusBean {
    public String orderId;
    public int status;
}
