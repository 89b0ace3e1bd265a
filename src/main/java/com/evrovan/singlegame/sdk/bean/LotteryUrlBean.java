package com.evrovan.singlegame.sdk.bean;

/**
 * Address of the lottery page shown from the float menu; null when there is none.
 */
public class LotteryUrlBean {
    public String lotteryUrl;
}
