package com.evrovan.singlegame.sdk.bean;

/**
 * The device's account as the register answer gives it: the user id and the device id the server
 * keeps for this install. Both are empty strings before registration.
 */
public class SingleGameDeviceInfo {
    public String uid;
    public String deviceid;

    public String getUid() {
        return uid;
    }

    public String getDeviceid() {
        return deviceid;
    }

    @Override
    public String toString() {
        return "SingleGameDeviceInfo [uid=" + uid + ", deviceid=" + deviceid + "]";
    }
}
