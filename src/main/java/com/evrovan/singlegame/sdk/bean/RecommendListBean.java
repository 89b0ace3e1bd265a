package com.evrovan.singlegame.sdk.bean;

import java.util.List;

/**
 * Recommended games: the exit dialog's list, the more-games list and the spot ad.
 */
public class RecommendListBean {
    public List<GameBean> contents;
}
