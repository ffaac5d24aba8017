// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.BillingClient). There is no store: the
// connection succeeds, nothing is owned and no product is offered, so every user stays unpaid.
// Only a test's own call to setTestPurchase(...) offers that purchase's product and then reports the purchase
// through the billing flow; no setting or start path reaches it. Results arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static Purchase testPurchase;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private final BillingClient client = new BillingClient();

        public Builder setListener(PurchasesUpdatedListener listener) { client.listener = listener; return this; }

        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return client; }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Item not owned or unavailable");
    }

    static boolean owned(String purchaseToken) {
        return testPurchase != null && testPurchase.getPurchaseToken().equals(purchaseToken);
    }

    public boolean isReady() { return ready; }

    /**
     * Unlike Play Billing, which binds to the Play Store service, this stub is ready at once and
     * always reports OK.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() { ready = false; }

    /**
     * The type argument is ignored: the test purchase, if one is set, is returned for any type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<Purchase>();
        if (testPurchase != null) owned.add(testPurchase);
        return new Purchase.PurchasesResult(owned);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (String sku : params.skusList) {
            if (testPurchase != null && testPurchase.getSkus().contains(sku)) found.add(new SkuDetails(sku));
        }
        handler.post(() -> l.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    /**
     * No purchase screen opens, unlike Play Billing; a matching test purchase goes straight to the
     * listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (testPurchase == null || !testPurchase.getSkus().contains(params.skuDetails.getSku())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        final List<Purchase> bought = Collections.singletonList(testPurchase);
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought));
        return result(BillingResponseCode.OK);
    }

    // A consumed purchase is no longer owned.
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        final int code = owned(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        if (code == BillingResponseCode.OK) testPurchase = null;
        handler.post(() -> l.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        final int code = owned(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        if (code == BillingResponseCode.OK) testPurchase.acknowledged = true;
        handler.post(() -> l.onAcknowledgePurchaseResponse(result(code)));
    }
}
