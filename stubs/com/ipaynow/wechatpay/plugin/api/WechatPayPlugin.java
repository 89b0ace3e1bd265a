/**
 * Stand-in for the ipaynow WeChat pay plugin (com.ipaynow.wechatpay.plugin.api.WechatPayPlugin):
 * there is no WeChat app here, so pay() answers on the main thread through the ReceivePayResult set
 * with setCallResultReceiver. The answer is UNPAID (respCode "02", cancelled) unless a test's own
 * call to setNextResultPaid(true) asked for the next payment to succeed (respCode "00"). An empty
 * order string answers "01" (failed), as the plugin refuses to pay it.
 */
package com.ipaynow.wechatpay.plugin.api;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ipaynow.wechatpay.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.wechatpay.plugin.manager.route.impl.ReceivePayResult;

public class WechatPayPlugin {

    private static final WechatPayPlugin INSTANCE = new WechatPayPlugin();
    private static volatile boolean nextResultPaid;

    private Context context;
    private ReceivePayResult receiver;

    private WechatPayPlugin() {
    }

    public static WechatPayPlugin getInstance() {
        return INSTANCE;
    }

    /** The next pay() (only that one) answers paid when set to true. */
    public static void setNextResultPaid(boolean paid) {
        nextResultPaid = paid;
    }

    public WechatPayPlugin init(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    /** The real plugin shows this dialog while it works (its own when null); the stand-in shows none. */
    public WechatPayPlugin setCustomDialog(Dialog dialog) {
        return this;
    }

    public WechatPayPlugin setCallResultReceiver(ReceivePayResult receiver) {
        this.receiver = receiver;
        return this;
    }

    public void pay(String orderInfo) {
        if (context == null) {
            throw new IllegalStateException("WechatPayPlugin.init(Context) was not called");
        }
        final ResponseParams result;
        if (TextUtils.isEmpty(orderInfo)) {
            result = new ResponseParams("01", "PE002", "订单信息为空");
        } else if (nextResultPaid) {
            result = new ResponseParams("00", null, "支付成功");
        } else {
            result = new ResponseParams("02", null, "用户取消支付");
        }
        nextResultPaid = false;
        final ReceivePayResult target = receiver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onIpaynowTransResult(result);
                }
            }
        });
    }
}
