/*
 * Carries the activity that QuitService shows the exit dialog on, plus the callback it runs once
 * the exit is confirmed.
 */
package com.evrovan.singlegame.sdk.listener;

import android.app.Activity;

/**
 * 退出回调。退出推荐框显示在构造时传入的 Activity 上，用户确认退出后调用 onCompleted。
 */
public abstract class OnExitListener {

    /**
     * May be null; QuitService then confirms the exit at once.
     */
    private final Activity mActivity;

    public OnExitListener(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * 用户确认退出
     */
    public abstract void onCompleted();
}
