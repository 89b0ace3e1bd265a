/**
 * Stand-in for the ipaynow WeChat pay plugin's result (com.ipaynow.wechatpay.plugin): respCode
 * "00" paid, "01" failed (with errorCode), "02" cancelled by the user, "03" unknown; respMsg says why.
 */
package com.ipaynow.wechatpay.plugin.manager.route.dto;

public class ResponseParams {

    public String respCode;
    public String errorCode;
    public String respMsg;

    public ResponseParams(String respCode, String errorCode, String respMsg) {
        this.respCode = respCode;
        this.errorCode = errorCode;
        this.respMsg = respMsg;
    }
}
