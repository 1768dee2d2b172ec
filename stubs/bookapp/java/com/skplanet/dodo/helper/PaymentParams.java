// Stand-in for the ONE store in-app purchase plugin's PaymentParams (com.skplanet.dodo.helper):
// the app and product of one payment request, built with its Builder.
package com.skplanet.dodo.helper;

public class PaymentParams {
    public final String appId, productId, tid, bpInfo;

    private PaymentParams(Builder b) {
        appId = b.appId;
        productId = b.productId;
        tid = b.tid;
        bpInfo = b.bpInfo;
    }

    public static class Builder {
        private final String appId, productId;
        private String tid, bpInfo;

        public Builder(String appId, String productId) {
            this.appId = appId;
            this.productId = productId;
        }

        public Builder addTid(String tid) { this.tid = tid; return this; }
        public Builder addBpInfo(String bpInfo) { this.bpInfo = bpInfo; return this; }
        public PaymentParams build() { return new PaymentParams(this); }
    }
}
