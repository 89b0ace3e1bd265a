/**
 * Stand-in for the SwiftPass (WFT) pay SDK's constants class (com.swiftfintech.pay.MainApplication):
 * the trade types a RequestMsg names.
 */
package com.swiftfintech.pay;

public class MainApplication {

    /** WeChat pay through the WFT H5 (wap) cashier */
    public static final String PAY_WX_WAP = "pay.weixin.wappay";
}
