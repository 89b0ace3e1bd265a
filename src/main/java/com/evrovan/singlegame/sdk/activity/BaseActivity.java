/*
 * Gives the SDK's activities and dialogs three things: resource lookup by name against the running
 * app's package, a back-button listener that finishes the page, and an orientation check. The
 * check reads the application context the platform holds, so it needs no activity or Context
 * argument.
 */
package com.evrovan.singlegame.sdk.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evrovan.singlegame.sdk.SogouGamePlatform;

/**
 * SDK 页面的基类。资源都按名字在宿主包里查找（SDK 不带 R 类），
 * 所以这里的查找方法都走 getResources().getIdentifier(name, type, packageName)。
 */
public class BaseActivity extends FragmentActivity {

    /** 标题栏上的返回按钮，由子类在 setContentView 之后赋值 */
    protected View backButton;

    /** 返回按钮的点击：关闭当前页面 */
    protected View.OnClickListener backImgOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * 以平台保存的 application context 的当前配置判断是否横屏，所以不需要传 Context。
     */
    public static boolean isLandscape() {
        // The configuration comes from the context stored in the platform instance, not from this
        // activity, so any caller sees the same answer.
        Context context = SogouGamePlatform.getInstance().getApplicationContext();
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** 按布局名设置页面内容 */
    public void setContentViewByName(String layoutName) {
        // The layout is resolved by name in the host package, the same way every lookup in this
        // class works.
        setContentView(getLayoutIdByName(this, layoutName));
    }

    /** 按名字查找 View 的 id */
    public static int getResIdByName(Context context, String name) {
        return getResIdByName(context, "id", name);
    }

    /** 按类型（id、layout、string、color、style、drawable…）和名字查找资源 id，找不到时为 0 */
    public static int getResIdByName(Context context, String type, String name) {
        // The package is context.getPackageName(), so one name resolves against whichever app runs
        // the SDK. A resource the host does not contain gives 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * This wrapper and the ones below only fix the resource type passed to getResIdByName.
     */
    public static int getStringIdByName(Context context, String name) {
        return getResIdByName(context, "string", name);
    }

    public static int getColorIdByName(Context context, String name) {
        return getResIdByName(context, "color", name);
    }

    public static int getStyleIdByName(Context context, String name) {
        return getResIdByName(context, "style", name);
    }

    public static int getLayoutIdByName(Context context, String name) {
        return getResIdByName(context, "layout", name);
    }
}
