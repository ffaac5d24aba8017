// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.SkuDetails), written from its callers.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() { return sku; }
}
