// Stand-in: Play Billing Library 3.
package com.android.billingclient.api;

/**
 * Holds only the SKU, no price.
 */
public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
