/*
 * Holds the SDK's version code and version string as constants.
 */
package com.evrovan.singlegame.sdk;

public final class SogouGameSDK {

    // 版本
    public static final int VERSION_CODE = 3;

    public static final String VERSION_INFO = "v2.0";

}
