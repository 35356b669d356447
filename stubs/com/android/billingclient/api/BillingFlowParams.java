// Stand-in: Play Billing Library 3.
package com.android.billingclient.api;

public class BillingFlowParams {

    SkuDetails skuDetails;
    String oldSku;
    String oldPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String oldPurchaseToken) {
            params.oldSku = oldSku;
            params.oldPurchaseToken = oldPurchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
