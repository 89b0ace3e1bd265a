/*
 * Extracts only the resultStatus value from an Alipay pay result string; the memo and result
 * fields are not kept.
 */
package com.evrovan.singlegame.sdk.fragment;

import android.text.TextUtils;

/**
 * 支付宝 PayTask.pay 返回的结果串，形如
 * resultStatus={9000};memo={...};result={...}
 * 9000 为支付成功，8000 为结果确认中，6001 为用户取消，6002 为网络出错。
 */
public class PayResult {

    private static final String KEY_RESULT_STATUS = "resultStatus";

    private String resultStatus;

    public PayResult(String rawResult) {
        // A null or empty result leaves resultStatus null.
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        resultStatus = valueOf(rawResult, KEY_RESULT_STATUS);
    }

    /**
     * 取 key={value} 中的 value。value 到紧跟 ";" 或串尾的 "}" 为止，
     * 所以 memo、result 里出现的 "}" 或 ";" 不会截断它。
     */
    private static String valueOf(String raw, String key) {
        String prefix = key + "={";
        int start = raw.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        // For "resultStatus={9000};memo={}" the search for "};" starts just after "resultStatus={"
        // and stops right after 9000, giving "9000".
        int end = raw.indexOf("};", start);
        if (end < 0) {
            // When no "};" follows the value, it ends at the last "}" in the string.
            end = raw.lastIndexOf('}');
        }
        // A last "}" that lies before the value's start means there is no value, so null is
        // returned.
        if (end < start) {
            return null;
        }
        return raw.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
