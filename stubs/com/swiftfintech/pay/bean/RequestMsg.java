/**
 * Stand-in for the SwiftPass (WFT) pay SDK's request (com.swiftfintech.pay.bean.RequestMsg): the
 * token id the server's order gave and the trade type.
 */
package com.swiftfintech.pay.bean;

public class RequestMsg {

    private String tokenId;
    private String tradeType;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }
}
