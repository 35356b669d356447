/*
 * Holds the store's SKU details for one product together with the product id read from them.
 */
package com.zalvaza.inapppurchases.google.data;

import com.android.billingclient.api.SkuDetails;

public class Product {

    public final String productId;
    public final SkuDetails skuDetails;

    public Product(SkuDetails skuDetails) {
        this.productId = skuDetails.getSku();
        this.skuDetails = skuDetails;
    }
}
