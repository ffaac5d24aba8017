// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.AcknowledgePurchaseParams), written from its callers.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String purchaseToken;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) { params.purchaseToken = purchaseToken; return this; }

        /**
         * Unlike Play Billing, an unset token is not rejected.
         */
        public AcknowledgePurchaseParams build() { return params; }
    }
}
