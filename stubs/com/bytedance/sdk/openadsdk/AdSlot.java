/*
 * Stand-in for the Toutiao (Pangle) ad SDK's AdSlot: what one ad request asks for (the slot's code
 * id, the ad count, image size, native ad type, deep-link support).
 */
package com.bytedance.sdk.openadsdk;

/**
 * Unlike the SDK's AdSlot, which has getters for every setting, this stub lets only the code id
 * and ad count be read back; the other settings are stored but never read.
 */
public class AdSlot {
    private final String codeId;
    private final boolean supportDeepLink;
    private final int adCount;
    private final int imageAcceptedWidth;
    private final int imageAcceptedHeight;
    private final int nativeAdType;

    private AdSlot(Builder builder) {
        codeId = builder.codeId;
        supportDeepLink = builder.supportDeepLink;
        adCount = builder.adCount;
        imageAcceptedWidth = builder.imageAcceptedWidth;
        imageAcceptedHeight = builder.imageAcceptedHeight;
        nativeAdType = builder.nativeAdType;
    }

    public String getCodeId() {
        return codeId;
    }

    public int getAdCount() {
        return adCount;
    }

    public static class Builder {
        private String codeId;
        private boolean supportDeepLink;
        private int adCount = 1;
        private int imageAcceptedWidth;
        private int imageAcceptedHeight;
        private int nativeAdType;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            this.supportDeepLink = supportDeepLink;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            this.imageAcceptedWidth = width;
            this.imageAcceptedHeight = height;
            return this;
        }

        public Builder setNativeAdType(int nativeAdType) {
            this.nativeAdType = nativeAdType;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
