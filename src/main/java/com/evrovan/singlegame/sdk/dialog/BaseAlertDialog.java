package com.evrovan.singlegame.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.evrovan.singlegame.sdk.activity.BaseActivity;

/**
 * SDK 对话框的基类：按屏幕宽度的比例设置窗口宽度，按名字查找 View 的 id。
 */
public class BaseAlertDialog extends Dialog {

    /** The default dialog theme, without its window title: the layout draws its own header. */
    public BaseAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public BaseAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * 窗口宽度设为屏幕宽度乘以 fractionOfScreen（如 0.9f 为九成宽），高度不变。
     * 浮动窗口在装载 decor 时会把宽高重置为 WRAP_CONTENT，所以先取一次 decor view，
     * 在 setContentView 之前调用也不会被覆盖。
     */
    public void setWidth(float fractionOfScreen) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (metrics.widthPixels * fractionOfScreen);
        window.setAttributes(lp);
    }

    /** 按名字查找 View 的 id */
    public int getResIdByName(String name) {
        return BaseActivity.getResIdByName(getContext(), name);
    }
}
