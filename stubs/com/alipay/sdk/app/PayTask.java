/**
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): there is no Alipay wallet here, so
 * pay() answers at once with an Alipay-style result string. The answer is UNPAID (resultStatus 6001,
 * "user cancelled") unless a test's own call to setNextResultPaid(true) asked for the next payment
 * to succeed (resultStatus 9000). Like the real call, pay() blocks its (background) thread and
 * returns the raw result string.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile boolean nextResultPaid;
    private static volatile String lastOrderInfo;

    /** The real SDK shows its cashier over this activity; the stand-in shows nothing. */
    public PayTask(Activity activity) {
    }

    /** The next pay() (only that one) answers paid when set to true. */
    public static void setNextResultPaid(boolean paid) {
        nextResultPaid = paid;
    }

    /** The order string the last pay() was given, so a test can check what was sent. */
    public static String getLastOrderInfo() {
        return lastOrderInfo;
    }

    /**
     * showLoading is ignored here, while the real Alipay PayTask uses it to choose whether a
     * loading indicator shows during payment.
     */
    public String pay(String orderInfo, boolean showLoading) {
        lastOrderInfo = orderInfo;
        boolean paid = nextResultPaid;
        nextResultPaid = false;
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
