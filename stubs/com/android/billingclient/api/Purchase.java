// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.Purchase). A purchase is its JSON
// (keys productId, purchaseToken, purchaseState: 4 pending, else purchased; acknowledged) and signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String originalJson, signature;
    private final JSONObject json;
    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        json = new JSONObject(originalJson);
        acknowledged = json.optBoolean("acknowledged");
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    /**
     * Only the productId key is read, so a purchase without one gives a one-element list holding
     * "" and any productIds array is ignored; the library reads productIds first.
     */
    public List<String> getSkus() { return Collections.singletonList(json.optString("productId")); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public int getPurchaseState() {
        return json.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() { return acknowledged; }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        public PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
