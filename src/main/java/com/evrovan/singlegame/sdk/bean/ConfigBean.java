/*
 * Groups a HideChannelBean under menus and a PaymentBean under payment as one config holder.
 */
package com.evrovan.singlegame.sdk.bean;

public class ConfigBean {
    public HideChannelBean menus;
    public PaymentBean payment;
}
