/*
 * Carries a single public hideChannel string for payment settings.
 */
package com.evrovan.singlegame.sdk.bean;

public class PaymentBean {
    public String hideChannel;
}
