package com.evrovan.singlegame.sdk.bean;

/**
 * Comma-separated channel ids to hide, e.g. "1,3"; null until assigned.
 */
public class HideChannelBean {
    public String hideChannel;
}
