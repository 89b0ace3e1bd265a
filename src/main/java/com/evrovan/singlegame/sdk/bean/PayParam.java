/*
 * Collects payment fields into a string-keyed map through a fluent Builder. build wraps that same
 * map in a PayParam, and getData returns it. Each setter stores one fixed key, so only keys whose
 * setters were called appear, and a repeated call overwrites the earlier value.
 */
package com.evrovan.singlegame.sdk.bean;

import java.util.HashMap;

public class PayParam {
    private HashMap<String, Object> data;

    /**
     * Takes the builder's map by reference, so setters called on the builder after build still
     * change this PayParam's data.
     */
    private PayParam(Builder builder) {
        data = builder.data;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public static class Builder {
        private HashMap<String, Object> data = new HashMap<String, Object>();

        public Builder setCurrency(String currency) {
            data.put("currency", currency);
            return this;
        }

        /**
         * The float, int and boolean setters store boxed Float, Integer and Boolean values in the
         * map.
         */
        public Builder setRate(float rate) {
            data.put("rate", rate);
            return this;
        }

        public Builder setProductName(String productName) {
            data.put("productName", productName);
            return this;
        }

        public Builder setAmount(int amount) {
            data.put("amount", amount);
            return this;
        }

        public Builder setAppData(String appData) {
            data.put("appData", appData);
            return this;
        }

        public Builder setAppmodes(boolean appmodes) {
            data.put("appmodes", appmodes);
            return this;
        }

        public Builder setHideChannel(String hideChannel) {
            data.put("hideChannel", hideChannel);
            return this;
        }

        public PayParam build() {
            return new PayParam(this);
        }
    }
}
