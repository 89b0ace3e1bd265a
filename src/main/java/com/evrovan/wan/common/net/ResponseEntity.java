/*
 * Mutable holder for one parsed reply. code starts at 0 and msg and resultJson start null until
 * their setters run. CommonHttpCallback reads getResultJson and passes null data on when it is
 * unset.
 */
package com.evrovan.wan.common.net;

import org.json.JSONObject;

/**
 * One parsed reply of the SDK server: its code, its message and its "data" object (null when the
 * reply had none or it was not an object).
 */
public class ResponseEntity {
    private int code;
    private String msg;
    private JSONObject resultJson;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONObject getResultJson() {
        return resultJson;
    }

    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }

    @Override
    public String toString() {
        // The whole data object is printed, so a large reply gives a long string.
        return "ResponseEntity [code=" + code + ", msg=" + msg + ", data=" + resultJson + "]";
    }
}
