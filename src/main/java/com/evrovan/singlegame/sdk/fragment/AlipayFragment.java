/*
 * Runs an Alipay payment for the amount set on the shared pay screen. pay first validates the
 * inputs in checkparams, then posts the user, product, amount and appData to the order endpoint.
 * The returned order string is reordered and handed to the Alipay PayTask on a worker thread. The
 * raw result comes back through mHandler, which maps the status to a toast, reports success or
 * failure to mListener and re-enables btPay. The button stays unclickable from validation until
 * one of these outcomes, so only one payment runs at a time.
 */
package com.evrovan.singlegame.sdk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.Constant.PV;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.activity.BaseActivity;
import com.evrovan.singlegame.sdk.bean.AliPayOrderBean;
import com.evrovan.singlegame.sdk.http.PvTranscation;
import com.evrovan.singlegame.sdk.util.Logger;
import com.evrovan.wan.common.net.CommonHttpCallback;
import com.evrovan.wan.common.net.CommonJsonTransaction;

public class AlipayFragment extends PayNormalFragment {

    private static final String TAG = AlipayFragment.class.getSimpleName();
    /**
     * Set from the server response before the Alipay call, and read later by the handler and by
     * the exception path in pay.
     */
    private String orderId;
    String payInfo;

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * created the fragment. The pay thread posts here so that toasts, listener calls and btPay
     * changes do not run on that worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // what 1 is the only message sent, and it carries the raw string returned by
                // PayTask.pay. Status 9000 is the only one reported as paySuccess, with the
                // finalTotalAmount fixed in checkparams. 8000, 6001, 6002 and any other status
                // each show their own toast, and all of them end in payFail with
                // Constants.PAY_FAIL.
                case 1: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    Logger.i(TAG, resultStatus);
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(mContext, "支付成功。", Toast.LENGTH_SHORT).show();
                        if (AlipayFragment.this.mListener != null) {
                            AlipayFragment.this.mListener.paySuccess(1,
                                    orderId, appData, finalTotalAmount);
                        }
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(mContext, "支付结果确认中。", Toast.LENGTH_SHORT).show();

                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            Toast.makeText(mContext, "您取消了支付。", Toast.LENGTH_SHORT).show();

                        } else if (TextUtils.equals(resultStatus, "6002")) {

                            Toast.makeText(mContext, "网络连接出错。", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, "支付失败。", Toast.LENGTH_SHORT).show();
                        }
                        AlipayFragment.this.mListener
                                .payFail(Constants.PAY_FAIL, orderId, appData);
                    }

                    // Reached on every outcome, undoing the lock set in checkparams so the user
                    // can try again.
                    btPay.setClickable(true);
                    break;
                }
            }

            // Passing the message on keeps the default dispatch, which reaches handleMessage; this
            // class does not override it.
            super.dispatchMessage(msg);
        }
    };

    @Override
    public void pay() {

        // On rejection checkparams has already shown a toast, so here the dialog opened by onClick
        // is closed and the button is made clickable.
        if (checkparams()) {

            // Sends sid from the platform, user, productName, totalAmount times 100 as text (5
            // becomes "500") and appData. post fires the request, and the result arrives in one of
            // the two callbacks.
            new CommonJsonTransaction(Constants.ALI_PAY_URL,
                    new CommonHttpCallback<AliPayOrderBean>() {
                        @Override
                        public void onSuccess(int code, String msg, final AliPayOrderBean aliPayOrderBean) {
                            // The loading dialog closes first on both callbacks, before any other
                            // handling.
                            dismissDialog();
                            try {
                                if (aliPayOrderBean != null) {
                                    Logger.d(TAG, "PayHttpCallback success code:" + code + " msg:" + msg + " aliPayOrderBean:" + aliPayOrderBean);
                                    orderId = aliPayOrderBean.orderId;
                                    payInfo = aliPayOrderBean.params;
                                    // params is an &-joined list, and the reorder below reads
                                    // indices 0 to 12. With fewer items the lookup throws, and the
                                    // catch re-enables the button and reports PAY_SERVER_ERROR.
                                    String[] split = payInfo.split("&");
                                    // Prints each item with its index, the same numbering the
                                    // reorder uses.
                                    for (int i = 0; i < split.length; i++) {
                                        String s = split[i];
                                        System.out.println(i + ":->" + s);
                                    }
                                    // Reorder the order parameters: move items 7 and 8 to the end
                                    payInfo = split[0] + "&" + split[1] + "&" + split[2] + "&" + split[3] + "&" + split[4] + "&" + split[5] + "&" + split[6] + "&" + split[9] + "&" + split[10] + "&" + split[11] + "&" + split[12] + "&" + split[7] + "&" + split[8];
                                    // The string given to PayTask keeps items 0 to 6 in place,
                                    // follows them with 9 to 12 and puts 7 and 8 last. For items a
                                    // to m the result is a&b&c&d&e&f&g&j&k&l&m&h&i; anything past
                                    // index 12 is not included.
                                    Runnable payRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // PayTask.pay blocks until the Alipay flow ends, so it
                                            // runs on its own thread. Its result string is
                                            // forwarded to mHandler as what 1.
                                            PayTask alipay = new PayTask(getActivity());
                                            String result = alipay.pay(payInfo, true);
                                            Message msg = new Message();
                                            msg.what = 1;
                                            msg.obj = result;
                                            mHandler.sendMessage(msg);
                                        }
                                    };
                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
                                }
                            } catch (Exception e) {
                                // Any exception from reading the response or from the reorder ends
                                // the attempt as a server error, reporting whatever orderId is
                                // currently set.
                                e.printStackTrace();
                                btPay.setClickable(true);
                                mListener.payFail(Constants.PAY_SERVER_ERROR, orderId, appData);
                            }
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            // Request-level failure: the code and msg from the HTTP layer go to
                            // payFail in place of an order id.
                            dismissDialog();
                            String failureMsg = "PayHttpCallback failure code:" + code + " msg:" + msg;
                            Logger.e(TAG, failureMsg);
                            btPay.setClickable(true);
                            mListener.payFail(code, msg, appData);
                            Toast.makeText(mContext, "支付出错了，请重试!", Toast.LENGTH_LONG).show();
                        }
                    }).setParam("sid", String.valueOf(SogouGamePlatform.getInstance().getSid()))
                    .setParam("userId", user).setParam("productName", productName)
                    .setParam("amount", String.valueOf(totalAmount * 100))
                    .setParam("appData", appData).post();
        } else {
            dismissDialog();
            btPay.setClickable(true);
        }
    }

    private boolean checkparams() {
        // A click record for the Alipay option is sent before any check, so rejected attempts are
        // counted too.
        new PvTranscation(mContext, PV.PCODE_ZHIFU,
                PV.MODULE_ZHIFU_ZHIFUBAO, PV.OP_CLICK, "").get();

        if (user == null) {
            Toast.makeText(mContext, "用户为空", Toast.LENGTH_LONG).show();
            return false;
        }

        // Accepts 1 to 10000 inclusive; 0 and 10001 are both rejected.
        if (totalAmount <= 0 || totalAmount > 10000) {
            Toast.makeText(mContext, "请输入1-10000内的金额！", Toast.LENGTH_LONG).show();
            return false;
        }
        // Snapshot of the validated amount. Later edits to the input change totalAmount but not
        // the figure the handler reports on success.
        finalTotalAmount = totalAmount;

        // Locks the button until the handler or a failure path unlocks it, which blocks a second
        // order while one is pending.
        btPay.setClickable(false);
        return true;
    }


    @Override
    public View getLayoutView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // The landscape or portrait layout is chosen by name at run time through
        // BaseActivity.getResIdByName.
        int id = 0;
        if (BaseActivity.isLandscape()) {
            id = BaseActivity.getResIdByName(mContext, "layout",
                    "sogou_game_sdk_pay_alipay_land");
        } else {
            id = BaseActivity.getResIdByName(mContext, "layout",
                    "sogou_game_sdk_pay_alipay");
        }
        View rootView = inflater.inflate(id, container,
                false);
        return rootView;
    }

    @Override
    public String getTitle() {
        // Null leaves the title view as the layout defines it, because onCreateView only sets
        // non-null titles.
        return null;
    }

    @Override
    public String getTips() {
        // Null skips the tips setup in onCreateView.
        return null;
    }
}
