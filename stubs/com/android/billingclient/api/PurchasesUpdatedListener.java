// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.PurchasesUpdatedListener), written from its callers.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
