// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.AcknowledgePurchaseResponseListener), written from its callers.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
