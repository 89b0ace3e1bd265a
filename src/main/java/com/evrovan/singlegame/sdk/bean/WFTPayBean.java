/*
 * Holds an order id plus a nested inner Params with services and token_id strings.
 */
package com.evrovan.singlegame.sdk.bean;

public class WFTPayBean {
    public String orderId;
    public Params params;
    public class Params {
        public String services;
        public String token_id;
    }
}
