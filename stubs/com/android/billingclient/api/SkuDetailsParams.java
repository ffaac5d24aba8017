// Stand-in for Google Play Billing 4.x (com.android.billingclient.api.SkuDetailsParams), written from its callers.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skusList;
    String skuType;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) { params.skusList = skusList; return this; }

        public Builder setType(String type) { params.skuType = type; return this; }

        /**
         * No check is made here, while the library's build throws if the SKU list or type is
         * unset.
         */
        public SkuDetailsParams build() { return params; }
    }
}
