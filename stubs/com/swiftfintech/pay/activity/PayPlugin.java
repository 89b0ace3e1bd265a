/**
 * Stand-in for the SwiftPass (WFT) pay SDK's entry (com.swiftfintech.pay.activity.PayPlugin).
 * The real unifiedH5Pay opens the SDK's own cashier activity for a result, and the paying activity
 * gets that result in onActivityResult, with the extra "resultCode" ("success" when paid).
 * There is no cashier here, and Robolectric does not deliver the results of started activities,
 * so the stand-in starts nothing: it posts the result to the main looper and hands it to the
 * activity's own onActivityResult (protected in Activity, so through reflection), as the system
 * would when the cashier closed. The answer is UNPAID (RESULT_CANCELED, resultCode "cancel")
 * unless a test's own call to setNextResultPaid(true) asked for the next payment to succeed
 * (RESULT_OK, resultCode "success"); a request without a token id answers "fail".
 */
package com.swiftfintech.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.swiftfintech.pay.bean.RequestMsg;

import java.lang.reflect.Method;

public class PayPlugin {

    /** The request code the result comes back with. */
    public static final int PAY_REQUEST_CODE = 0x5F01;

    private static volatile boolean nextResultPaid;

    /** The next unifiedH5Pay (only that one) answers paid when set to true. */
    public static void setNextResultPaid(boolean paid) {
        nextResultPaid = paid;
    }

    public static void unifiedH5Pay(final Activity activity, RequestMsg msg) {
        final Intent data = new Intent();
        final int resultCode;
        if (msg == null || TextUtils.isEmpty(msg.getTokenId())) {
            resultCode = Activity.RESULT_CANCELED;
            data.putExtra("resultCode", "fail");
        } else if (nextResultPaid) {
            resultCode = Activity.RESULT_OK;
            data.putExtra("resultCode", "success");
        } else {
            resultCode = Activity.RESULT_CANCELED;
            data.putExtra("resultCode", "cancel");
        }
        nextResultPaid = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    deliverResult(activity, PAY_REQUEST_CODE, resultCode, data);
                }
            }
        });
    }

    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            // invoke dispatches to the activity's own override
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot deliver the pay result to " + activity, e);
        }
    }
}
