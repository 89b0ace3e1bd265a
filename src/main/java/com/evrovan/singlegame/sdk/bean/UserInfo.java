/*
 * Holds a logged-in user's account data with getters, setters and Java serialization: id, session
 * key, user type, user name, password, refresh token, expiry and login time. The type constants
 * classify the account. userType starts as UNKNOWN_TYPE until setUserType runs, and isExpressUser
 * and isQQUser compare it against EXPRESS_TYPE and QQ_THIRD_TYPE.
 */
package com.evrovan.singlegame.sdk.bean;

import java.io.Serializable;

public class UserInfo implements Serializable {
    /**
     * Declared explicitly, so Java serialization uses this value instead of computing one from the
     * class shape.
     */
    private static final long serialVersionUID = 1L;

    public static final int EXPRESS_TYPE = 0;

    public static final int GENERAL_TYPE = 1;

    // QQ第三方用户
    public static final int QQ_THIRD_TYPE = 2;

    // 人人网第三方用户
    public static final int RENREN_THIRD_TYPE = 3;

    // 新浪第三方用户
    public static final int SINA_THIRD_TYPE = 4;

    // 未知
    public static final int UNKNOWN_TYPE = -1;

    /**
     * userId and sessionKey are volatile and read through synchronized getters, while their
     * setters write without locking. The volatile write is what makes a new value visible to other
     * threads.
     */
    private volatile Long userId;
    private volatile String sessionKey;
    private int userType = UNKNOWN_TYPE;

    private String user;

    private long expired;

    private String refreshToken;

    private long loginTime;
    private String password;

    public UserInfo() {

    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public long getExpired() {
        return expired;
    }

    public void setExpired(long expired) {
        this.expired = expired;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getUser() {
        return user;
    }

    /**
     * Returns this so the call can be chained, for example right after construction.
     */
    public synchronized UserInfo setUser(String user) {
        this.user = user;
        return this;
    }

    public boolean isExpressUser() {
        return userType == EXPRESS_TYPE;
    }

    public boolean isQQUser() {
        return userType == QQ_THIRD_TYPE;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public synchronized Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public synchronized String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public String toString() {
        // Prints every field as plain text, including password and session key.
        return "UserInfo [userId=" + userId + ", sessionKey=" + sessionKey
                + ", userType=" + userType + ", user=" + user + ", expired="
                + expired + ", refreshToken=" + refreshToken + ", loginTime="
                + loginTime + ", password=" + password + "]";
    }

}
