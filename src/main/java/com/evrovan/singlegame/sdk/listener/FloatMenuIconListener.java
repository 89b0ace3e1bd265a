package com.evrovan.singlegame.sdk.listener;

/**
 * 悬浮图标的点击与拖动事件。
 */
public interface FloatMenuIconListener {

    /**
     * 点击图标，x、y 为点击时图标在屏幕上的位置
     */
    void onClick(float x, float y);

    /**
     * 图标被拖动
     */
    void onMove();
}
