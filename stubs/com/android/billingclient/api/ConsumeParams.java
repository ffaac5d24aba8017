// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.ConsumeParams), written from its callers.
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) { params.purchaseToken = purchaseToken; return this; }

        public ConsumeParams build() { return params; }
    }
}
