/*
 * Takes a WeChat payment through one of three routes and reports the outcome to mListener. pay()
 * reads the game config's hidden-channel list and picks the first route that is not hidden. The
 * WFT route gets a token and opens PayPlugin's H5 flow. The API route gets order info and hands it
 * to WechatPayPlugin, whose result arrives in onIpaynowTransResult. The H5 route gets a page URL,
 * opens it in a web view, and polls the order status after the page closes. All routes share
 * orderId, finalTotalAmount and the pay button's clickable state, and checkparams() must succeed
 * before any order request is sent.
 */
package com.evrovan.singlegame.sdk.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ipaynow.wechatpay.plugin.api.WechatPayPlugin;
import com.ipaynow.wechatpay.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.wechatpay.plugin.manager.route.impl.ReceivePayResult;
import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.Constant.PV;
import com.evrovan.singlegame.sdk.SogouGameSDK;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.activity.BaseActivity;
import com.evrovan.singlegame.sdk.activity.SogouPayActivity;
import com.evrovan.singlegame.sdk.activity.SogouWebViewActivity;
import com.evrovan.singlegame.sdk.bean.OrderStatusBean;
import com.evrovan.singlegame.sdk.bean.WFTPayBean;
import com.evrovan.singlegame.sdk.bean.WxH5OrderBean;
import com.evrovan.singlegame.sdk.bean.WxPayOrderBean;
import com.evrovan.singlegame.sdk.dialog.PayStatusDialog;
import com.evrovan.singlegame.sdk.http.PvTranscation;
import com.evrovan.singlegame.sdk.util.Logger;
import com.evrovan.wan.common.net.CommonHttpCallback;
import com.evrovan.wan.common.net.CommonJsonTransaction;
import com.swiftfintech.pay.MainApplication;
import com.swiftfintech.pay.activity.PayPlugin;
import com.swiftfintech.pay.bean.RequestMsg;

import java.util.ArrayList;

/**
 * Implements ReceivePayResult so that wxApiPay can register this instance as the plugin's result
 * receiver.
 */
public class WXpayFragment extends PayNormalFragment implements ReceivePayResult {
    /**
     * The H5 page is opened with this request code, and onActivityResult uses it to tell a closed
     * H5 page from other results.
     */
    public static final int START_ACTIVITY_RLT_WECHAT_PAY_WEBVIEW_CLOSED_CODE = 110;
    /**
     * Set to true on the web view intent to mark the page as a WeChat H5 payment.
     */
    public static final String INTENT_EXTRA_KEY_IS_WECHAT_H5_PAY = "wechat_pay_h5";
    private static final String WX_H5_PAY_TITLE = "微信支付";
    private static final String TAG = WXpayFragment.class.getSimpleName();
    /**
     * Created lazily in checkparams(), so it is already set when wxApiPay's success callback calls
     * it.
     */
    private WechatPayPlugin weChatPlugin;

    /**
     * Assigned on every successful URL response with code 0, even a null one; onActivityResult
     * polls only when it is non-null.
     */
    private WxH5OrderBean mWxH5PayUrlBean;//  微信H5支付URL bean
    /**
     * Reused across pay() calls and cleared each time, so only the current config's channels
     * count.
     */
    private ArrayList<Integer> channelList;
    /**
     * Holds the id from the latest order response; a request that fails before assigning it leaves
     * the previous attempt's id in place.
     */
    private String orderId;

    public static final int FAIL_CODE = 10;

    @Override
    public String getTips() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void pay() {
        // An empty hide list means nothing is hidden, which falls through to the WFT route.
        String hideChannel = SogouGamePlatform.getInstance().getGameConfig().getHideChannel();
        if (!TextUtils.isEmpty(hideChannel)) {
            String[] channels = hideChannel.split(",");
            if (channelList == null) {
                channelList = new ArrayList<Integer>();
            } else {
                channelList.clear();
            }
            for (String intStrValue : channels) {
                // Empty pieces, such as those left by ",," or a trailing comma, are skipped.
                if (!TextUtils.isEmpty(intStrValue)) {
                    // Entries must be plain integers; parseInt throws on anything else, including
                    // entries with spaces.
                    int channel = Integer.parseInt(intStrValue);
                    channelList.add(channel);
                }
            }
            // Routes are tried in a fixed order: WFT, then API, then H5. For example, if only the
            // WFT channel is hidden, the API route is used.
            if(!channelList.contains(Constants.HIDDEN_PAY_CHANNELS.WECHAT_WFTPAY_HIDE)) {// 未隐藏微信WFT支付
                Logger.e(TAG, "WeChat pay use WFT");
                wftPay();
            } else if(!channelList.contains(Constants.HIDDEN_PAY_CHANNELS.WECHAT_THIRDPAY_HIDE)) {// 未隐藏微信API支付
                Logger.e(TAG, "WeChat pay use API");
                wxApiPay();
            } else if (!channelList.contains(Constants.HIDDEN_PAY_CHANNELS.WECHAT_H5PAY_HIDE)) {// 未隐藏微信H5支付
                Logger.e(TAG, "WeChat pay use H5");
                wxH5Pay();
            } else {
                // With all three routes hidden, the user only gets a toast and the dialog closes;
                // mListener is not called.
                Toast.makeText(mContext, "请使用其他支付方式", Toast.LENGTH_SHORT).show();
                dismissDialog();

            }
        } else {
            Logger.e(TAG, "WeChat pay use WFT");
            wftPay();
        }
    }

    /**
     * Sends the order to the WFT endpoint with the amount scaled by 100 (30 is sent as 3000), then
     * opens PayPlugin's H5 payment with the returned token.
     */
    private void wftPay() {
        if (checkparams()) {
            new CommonJsonTransaction(Constants.WFT_WEIXIN_ORDER_URL, new CommonHttpCallback<WFTPayBean>() {

                @Override
                public void onSuccess(int code, String msg, WFTPayBean wftPayBean) {
                    // The loading dialog is dismissed before parsing, so it closes whether or not
                    // the response is usable.
                    dismissDialog();
                    try {
                        orderId = wftPayBean.orderId;
                        // A response without params throws here and is reported as a server error
                        // by the catch below.
                        String token_id = wftPayBean.params.token_id;

                        RequestMsg requestMsg = new RequestMsg();
                        requestMsg.setTokenId(token_id);
                        requestMsg.setTradeType(MainApplication.PAY_WX_WAP);

                        // The plugin needs the SogouPayActivity type, so the payment page only
                        // opens when the host is that activity.
                        if (mContext instanceof SogouPayActivity) {
                            PayPlugin.unifiedH5Pay((SogouPayActivity) mContext, requestMsg);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        btPay.setClickable(true);
                        mListener.payFail(Constants.PAY_SERVER_ERROR, orderId, appData);
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    dismissDialog();
                    btPay.setClickable(true);
                    mListener.payFail(code, orderId, appData);
                    Toast.makeText(mContext, "支付出错了，请重试!", Toast.LENGTH_LONG).show();
                }
            }).setParam("sid", String.valueOf(SogouGamePlatform.getInstance().getSid())).
                    setParam("userId", user).
                    setParam("productName", productName).
                    setParam("amount", String.valueOf(totalAmount * 100)).
                    setParam("appData", appData).
                    setParam("sdkVersion", String.valueOf(SogouGameSDK.VERSION_CODE)).
                    setParam("gid", String.valueOf(SogouGamePlatform.getInstance().getGameConfig().getGid())).
                    setParam("gameName", String.valueOf(SogouGamePlatform.getInstance().getGameConfig().getGameName())).
                    setParam("packageName", mContext.getPackageName()).
                    post();
            Logger.e(TAG, "-----wftPay-----:" + mContext.getPackageName());
        } else {
            // checkparams() has already shown the reason in a toast, so this branch only restores
            // the UI.
            dismissDialog();
            btPay.setClickable(true);
        }
    }

    /**
     * Requests order info from WX_PAY_URL and passes it to WechatPayPlugin; the final result comes
     * back through onIpaynowTransResult, not through this callback.
     */
    private void wxApiPay() {
        if (checkparams()) {
            new CommonJsonTransaction(Constants.WX_PAY_URL, new CommonHttpCallback<WxPayOrderBean>() {

                @Override
                public void onSuccess(int code, String msg, WxPayOrderBean wxPayOrderBean) {
                    dismissDialog();
                    try {
                        Logger.i(TAG, "PayHttpCallback success code:" + code + " msg:" + msg + " wxPayOrderBean:" + wxPayOrderBean);
                        orderId = wxPayOrderBean.orderId;

                        Logger.i(TAG, "orderInfo:" + wxPayOrderBean.params.orderInfo);

                        // Registering this fragment as the receiver is what routes the plugin's
                        // outcome to onIpaynowTransResult.
                        weChatPlugin.setCustomDialog(null)// 设置加载框为null
                                .setCallResultReceiver(WXpayFragment.this)// 设置支付结果回调
                                .pay(wxPayOrderBean.params.orderInfo);    //拉起微信支付SDK
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        btPay.setClickable(true);
                        mListener.payFail(Constants.PAY_SERVER_ERROR, orderId, appData);
                    }

                }

                @Override
                public void onFailure(int code, String msg) {
                    dismissDialog();
                    String failureMsg = "PayHttpCallback failure code:" + code + " msg:" + msg;
                    Logger.i(TAG, failureMsg);
                    btPay.setClickable(true);
                    mListener.payFail(code, orderId, appData);
                    Toast.makeText(mContext, "支付出错了，请重试!", Toast.LENGTH_LONG).show();
                }
            }).setParam("sid", String.valueOf(SogouGamePlatform.getInstance().getSid())).
                    setParam("userId", user).
                    setParam("productName", productName).
                    setParam("amount", String.valueOf(totalAmount * 100)).
                    setParam("appData", appData).
                    post();
        } else {
            dismissDialog();
            btPay.setClickable(true);
        }
    }

    /**
     * Fetches the H5 payment URL and opens it in a web view; the result is found only later, by
     * polling from onActivityResult.
     */
    private void wxH5Pay() {
        if (checkparams()) {
            new CommonJsonTransaction(Constants.WX_H5_PAY_GET_URL, new CommonHttpCallback<WxH5OrderBean>() {

                @Override
                public void onSuccess(int code, String msg, WxH5OrderBean data) {
                    // Only code 0 counts as success; on that path the loading dialog stays open
                    // while the web page is shown.
                    if (code == 0) {
                        // A null payload is still stored, and then no page opens, though the
                        // success event is still recorded.
                        mWxH5PayUrlBean = data;
                        if (data != null) {
                            orderId = data.orderId;
                            String url = data.params;
                            startWxH5PayActivityWithRlt(url, WX_H5_PAY_TITLE);
                        }
                        new PvTranscation(mContext, PV.PCODE_ZHIFU, PV.MODULE_WEIXIN_H5_PAY_URL, PV.OP_CLICK, PV.TAG_WEIXIN_H5_SUCC_GET_URL).get();
                    } else {
                        new PvTranscation(mContext, PV.PCODE_ZHIFU, PV.MODULE_WEIXIN_H5_PAY_URL, PV.OP_CLICK, PV.TAG_WEIXIN_H5_GET_URL_NET_ERR).get();
                        dismissDialog();
                        // No order exists yet at this point, so an empty order id is reported.
                        mListener.payFail(code, "", appData);
                        Toast.makeText(mContext, "服务器异常", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    dismissDialog();
                    new PvTranscation(mContext, PV.PCODE_ZHIFU, PV.MODULE_WEIXIN_H5_PAY_URL, PV.OP_CLICK, PV.TAG_WEIXIN_H5_FAIL_GET_URL).get();
                    Toast.makeText(mContext, "获取支付信息异常", Toast.LENGTH_SHORT).show();
                    mListener.payFail(code, "", appData);
                }
            }).setParam("amount", String.valueOf(totalAmount * 100)).
                    setParam("appData", appData).
                    setParam("productName", productName).
                    setParam("sid", String.valueOf(SogouGamePlatform.getInstance().getSid())).
                    setParam("userId", user).post();
        }

    }

    /**
     * Records the click, makes sure the plugin exists, and checks that the user is set and the
     * amount is strictly between 0 and 3000 (0 and 3000 fail, 2999 passes). Only on success does
     * it save the amount and disable the button.
     */
    private boolean checkparams() {
        new PvTranscation(mContext, PV.PCODE_ZHIFU, PV.MODULE_ZHIFU_WEIXIN, PV.OP_CLICK, "").get();
        if (weChatPlugin == null)
            weChatPlugin = WechatPayPlugin.getInstance().init(mContext);
        if (user == null) {
            Toast.makeText(mContext, "用户为空", Toast.LENGTH_LONG).show();
            return false;
        }
        if (totalAmount <= 0) {
            Toast.makeText(mContext, "请输入1-3000内的金额!", Toast.LENGTH_LONG).show();
            return false;
        }
        if (totalAmount >= 3000) {
            Toast.makeText(mContext, "微信限制,支付金额最大不能超过3000!", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Success callbacks report this saved value, so a later change to totalAmount does not
        // change the amount that was charged.
        finalTotalAmount = totalAmount;
        // Every failure path after this must set the button clickable again, or the user cannot
        // retry.
        btPay.setClickable(false);
        return true;
    }

    /**
     * Started through the host activity, so the result is delivered to the activity rather than
     * straight to this fragment.
     */
    private void startWxH5PayActivityWithRlt(String url, String title) {
        Intent intent = new Intent(getActivity(), SogouWebViewActivity.class);
        intent.putExtra("surl", url);
        intent.putExtra("title", title);
        // Clears all intent flags, so the web view opens with default launch behaviour.
        intent.setFlags(0);
        intent.putExtra(INTENT_EXTRA_KEY_IS_WECHAT_H5_PAY, true);// 标识是微信H5支付
        getActivity().startActivityForResult(intent, START_ACTIVITY_RLT_WECHAT_PAY_WEBVIEW_CLOSED_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A closed H5 page says nothing about payment, so the result is found by polling the
        // server.
        if (requestCode == START_ACTIVITY_RLT_WECHAT_PAY_WEBVIEW_CLOSED_CODE) {// 微信H5
            // 微信支付页面关闭了
            showLoadingDialog("正在查询支付结果");
            if (mWxH5PayUrlBean != null) {
                polling(mWxH5PayUrlBean);
            }
        } else if (data != null && data.getExtras() != null) {
            String respCode = data.getExtras().getString("resultCode");

            if (!TextUtils.isEmpty(respCode) && respCode.equalsIgnoreCase("success")) {
                // 支付成功
                Toast.makeText(mContext, "支付成功", Toast.LENGTH_LONG).show();
                mListener.paySuccess(2, orderId, appData, finalTotalAmount);
            } else {
                Toast.makeText(mContext, "您取消了支付", Toast.LENGTH_LONG).show();
                mListener.payFail(Constants.ErrorCode.CANCEL, orderId, appData);
            }
        }
    }

    // 是否已弹框
    private boolean isShowing;
    /**
     * The latest polled outcome, read by the dialog's dismiss listener to choose between success
     * and failure.
     */
    private boolean payStatus;
    private PayStatusDialog payStatusDialog;
    /**
     * Start of the 30-second polling window; every timing check in getQrCodePayResult measures
     * from this value.
     */
    private long pollingStartStamp;
    /**
     * Set to true after 5 seconds of polling, which stretches the retry delay from 1 second to 3.
     */
    private boolean checkHz;
    private OrderStatusBean resultBean;
    private static final int PAY_SUCC = 0;
    private static final int PAY_FAIL = 1;
    private static final int NO_ORDER = 2;
    private static final int SHOW_DIALOG = 3;
    /**
     * Any status at or above this value counts as paid.
     */
    private static final int PAY_STATUS_SUCC = 20;// 支付成功的状态码
    /**
     * Runs on the looper of the thread that created the fragment, so both the status messages and
     * the delayed polls run there.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Without a dialog the success is reported now; with one, the dialog is updated
                // and the report waits until it is dismissed.
                case PAY_SUCC: {
                    payStatus = true;
                    Toast.makeText(mContext, "支付成功", Toast.LENGTH_SHORT).show();
                    if (!isShowing) {
                        mListener.paySuccess(2, orderId, appData, finalTotalAmount);
                    } else {
                        if (payStatusDialog != null)
                            payStatusDialog.payStatus(payStatus);
                    }
                }
                break;
                // Only records the failure; the dialog's dismiss listener reports it.
                case PAY_FAIL: {
                    payStatus = false;
                }
                break;
                case NO_ORDER: {
                    payStatus = false;
                    Toast.makeText(mContext, "没有这个订单", Toast.LENGTH_SHORT).show();
                    // If the dialog is showing, the report is left to its dismiss listener, so the
                    // failure is not reported twice.
                    if (!isShowing)
                        mListener.payFail(Constants.PAY_FAIL, orderId, appData);
                }
                break;
                case SHOW_DIALOG: {
                    // A new dialog is created for each SHOW_DIALOG message, replacing any earlier
                    // reference.
                    payStatusDialog = new PayStatusDialog(mContext);
                    payStatusDialog.show();
                    isShowing = true;
                    // On dismiss, the listener reports the current payStatus and moves
                    // pollingStartStamp back 30 seconds, so the next poll falls outside the window
                    // and ends.
                    payStatusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (payStatus) {
                                mListener.paySuccess(2, orderId, appData, finalTotalAmount);
                            } else {
                                mListener.payFail(Constants.PAY_FAIL, orderId, appData);
                            }
                            // 让轮询超时，不再查询订单
                            pollingStartStamp -= 30 * 1000;
                        }
                    });
                }
                break;
            }
        }
    };

    /**
     * Restarts the window from now before sending the first query.
     */
    private void polling(final WxH5OrderBean bean) {
        pollingStartStamp = System.currentTimeMillis();
        getQrCodePayResult(bean);
    }

    private void getQrCodePayResult(final WxH5OrderBean bean) {
        // Timeline: the first query goes at 0 s; misses retry every 1 s; the dialog appears at 2 s
        // or later; retries slow to every 3 s from 5 s; past 30 s the result is PAY_FAIL.
        if (System.currentTimeMillis() - pollingStartStamp <= 30 * 1000) {
            if (System.currentTimeMillis() - pollingStartStamp >= 2 * 1000 && !isShowing) {
                pollHandler.sendEmptyMessage(SHOW_DIALOG);
            }
            if (System.currentTimeMillis() - pollingStartStamp >= 5 * 1000 && !checkHz) {
                checkHz = true;
            }
            new CommonJsonTransaction(Constants.GET_WEIXIN_H5_PAY_STATUS, new CommonHttpCallback<OrderStatusBean>() {
                @Override
                public void onSuccess(int code, String msg, OrderStatusBean data) {
                    // A nonzero code means the server does not know the order, which is reported
                    // as NO_ORDER.
                    if (code == 0) {
                        if (data.status >= PAY_STATUS_SUCC) {
                            pollHandler.sendEmptyMessage(PAY_SUCC);
                            dismissDialog();
                            new PvTranscation(mContext, PV.PCODE_ZHIFU, PV.MODULE_WEIXIN_H5_PAY_RESULT, PV.OP_WEIXIN_H5_PAY_STATUS, PV.TAG_WEIXIN_H5_PAY_SUCC).get();
                        } else {
                            // The order is not paid yet, so it is queried again after the current
                            // interval.
                            if (checkHz) {
                                pollDelay(bean, 3);
                            } else {
                                pollDelay(bean, 1);
                            }
                        }
                    } else {
                        pollHandler.sendEmptyMessage(NO_ORDER);
                        dismissDialog();
                        new PvTranscation(mContext, PV.PCODE_ZHIFU, PV.MODULE_WEIXIN_H5_PAY_RESULT, PV.OP_WEIXIN_H5_PAY_STATUS, PV.TAG_WEIXIN_H5_PAY_FAIL).get();
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    // Network errors do not end polling; they retry at the same interval until the
                    // window runs out.
                    if (checkHz) {
                        pollDelay(bean, 3);
                    } else {
                        pollDelay(bean, 1);
                    }
                }
            }).setParam("orderId", String.valueOf(bean.orderId)).setParam("userId", user)
                    .get();
        } else {
            // The window has run out: the payment is treated as failed and the loading dialog is
            // closed.
            pollHandler.sendEmptyMessage(PAY_FAIL);
            dismissDialog();
            new PvTranscation(mContext, PV.PCODE_ZHIFU, PV.MODULE_WEIXIN_H5_PAY_RESULT, PV.OP_WEIXIN_H5_PAY_STATUS, PV.TAG_WEIXIN_H5_PAY_FAIL).get();
        }
    }

    /**
     * Schedules the next query after inter seconds on pollHandler; the bean is captured so each
     * retry asks about the same order.
     */
    private void pollDelay(final WxH5OrderBean bean, int inter) {
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getQrCodePayResult(bean);
            }
        }, inter * 1000);
    }

    /**
     * Picks the landscape or portrait layout by resource name at runtime, based on the current
     * orientation.
     */
    @Override
    public View getLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (BaseActivity.isLandscape()) {
            int id = BaseActivity.getResIdByName(mContext, "layout", "sogou_game_sdk_pay_wxpay_land");
            view = inflater.inflate(id, container, false);
        } else {
            int id = BaseActivity.getResIdByName(mContext, "layout", "sogou_game_sdk_pay_wxpay");
            view = inflater.inflate(id, container, false);
        }
        return view;
    }

    /**
     * Maps the plugin's respCode: "00" is success, "02" is a cancel, "01" is a failure reported as
     * 400, and "03" is an unknown state reported as PAY_FAIL. Any other code only shows a toast
     * and does not call mListener.
     */
    @Override
    public void onIpaynowTransResult(ResponseParams resp) {
        if (resp != null) {
            String respCode = resp.respCode;
            String errorCode = resp.errorCode;
            String respMsg = resp.respMsg;
            StringBuilder temp = new StringBuilder();
            if (respCode.equals("00")) {
                temp.append("支付成功");
                mListener.paySuccess(2, orderId, appData,finalTotalAmount);
            } else if (respCode.equals("02")) {
                temp.append("您取消了支付");
                mListener.payFail(Constants.ErrorCode.CANCEL, orderId, appData);
            } else if (respCode.equals("01")) {
                // The toast text for a failure includes the plugin's error code and message.
                temp.append("支付失败。").append("\n")
                        .append("错误码:").append(errorCode)
                        .append("原因:" + respMsg);
                mListener.payFail(400, orderId, appData);
            } else if (respCode.equals("03")) {
                temp.append("交易状态:未知").append("\n")
                        .append("原因:" + respMsg);
                mListener.payFail(Constants.PAY_FAIL, orderId, appData);
            } else {
                temp.append("respCode=").append(respCode).append("\n")
                        .append("respMsg=").append(respMsg);
            }
            // Every non-null response ends with a long toast built from the matching branch above.
            Toast.makeText(mContext,temp.toString(),Toast.LENGTH_LONG).show();
        }
    }
}
