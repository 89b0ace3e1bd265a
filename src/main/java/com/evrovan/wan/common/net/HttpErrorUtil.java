/*
 * Constants for the failure codes the request layer makes itself, plus getErrorMsg, which maps any
 * code to a user-facing message.
 */
package com.evrovan.wan.common.net;

/**
 * Messages for the failure codes the request layer makes itself.
 * <ul>
 * <li>-1: no reply (no connection, refused, DNS, I/O error)</li>
 * <li>-2: the request could not be built or queued</li>
 * <li>-3: the reply is not the expected JSON</li>
 * <li>-4: no reply in time</li>
 * <li>400-599: the HTTP status of an error reply</li>
 * </ul>
 * Codes the server puts in its JSON carry the server's own message instead.
 */
public class HttpErrorUtil {

    public static final int NETWORK_ERROR = -1;
    public static final int REQUEST_ERROR = -2;
    public static final int PARSE_ERROR = -3;
    public static final int TIMEOUT_ERROR = -4;

    private HttpErrorUtil() {
    }

    public static String getErrorMsg(int code) {
        switch (code) {
        case NETWORK_ERROR:
            return "网络连接失败，请检查网络";
        case REQUEST_ERROR:
            return "请求发送失败";
        case PARSE_ERROR:
            return "数据解析错误";
        case TIMEOUT_ERROR:
            return "网络连接超时";
        default:
            // HTTP statuses get range-based messages, so 404 gives the client-error form with
            // (404) and 503 the server-error form with (503). Any other code, such as 0 or a
            // server JSON code, gets the unknown form with the code appended.
            if (code >= 400 && code < 500) {
                return "请求错误(" + code + ")";
            }
            if (code >= 500 && code < 600) {
                return "服务器错误(" + code + ")";
            }
            return "未知错误(" + code + ")";
        }
    }
}
