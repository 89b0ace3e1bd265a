/*
 * Base fragment for the payment screens. onAttach binds the host activity as both the context and
 * the result listener. onCreate then copies the order fields from the arguments bundle into
 * protected fields that subclasses read and change.
 */
package com.evrovan.singlegame.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evrovan.singlegame.sdk.listener.PayCallbackListener;

/**
 * 支付页面的基类：保存宿主 Activity（它就是支付结果的 PayCallbackListener），
 * 并从 SogouPayActivity.pay 放入的 arguments 里读出订单信息。
 */
public class PayBaseFragment extends Fragment {

    /**
     * The host activity, set in onAttach; null before the fragment is attached.
     */
    protected Context mContext;
    /** 支付结果回调，即宿主 Activity */
    protected PayCallbackListener mListener;

    /** 用户 id（设备注册得到的 uid） */
    protected String user;
    /** 游戏传入的金额（元） */
    protected int amount;
    /** 输入框清空时回退的金额，即游戏传入的金额 */
    protected int defaultAmount;
    /** 当前要支付的金额（元），可编辑时随输入变化 */
    protected int totalAmount;
    /** 提交订单时确定下来的金额（元），回调给游戏 */
    protected int finalTotalAmount;
    /** 1 元兑换的游戏货币数 */
    protected float rate;
    /** 游戏货币名 */
    protected String currency;
    protected String productName;
    /** 游戏透传数据 */
    protected String appData;
    /** 金额是否可编辑 */
    protected boolean amountEditable;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // Failing here means a host that cannot receive the result is caught when the fragment
        // attaches, not later when a payment finishes.
        if (activity instanceof PayCallbackListener) {
            mListener = (PayCallbackListener) activity;
        } else {
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement PayCallbackListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments an empty bundle is read, so every field takes its default: null
        // strings, 0 for amount and rate, false for editable.
        if (args == null) {
            args = new Bundle();
        }
        user = args.getString("userId");
        amount = args.getInt("amount");
        // All three amounts start from the game's amount; for example, amount 6 gives 6 for
        // defaultAmount, totalAmount and finalTotalAmount.
        defaultAmount = amount;
        totalAmount = amount;
        finalTotalAmount = amount;
        rate = args.getFloat("rate");
        currency = args.getString("currency");
        productName = args.getString("productName");
        appData = args.getString("appData");
        amountEditable = args.getBoolean("amountEditable");
    }
}
