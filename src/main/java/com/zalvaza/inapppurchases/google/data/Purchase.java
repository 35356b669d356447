/*
 * Carries one purchase report for the game. The first constructor builds a successful purchase
 * with code OK, while the second builds a failure with the given code and description and a null
 * token.
 */
package com.zalvaza.inapppurchases.google.data;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.zalvaza.inapppurchases.google.InAppPurchases;

/** A purchase as the game reads it; a failed one has no token. */
public class Purchase {

    public final String productId;
    public final String purchaseToken;
    public final int billingResponseCode;
    public final String billingErrorDescription;

    public Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.billingResponseCode = BillingResponseCode.OK;
        // OK gets its description from the same InAppPurchases.getBillingResponse lookup that
        // names failing codes.
        this.billingErrorDescription = InAppPurchases.getBillingResponse(BillingResponseCode.OK);
    }

    public Purchase(String productId, int billingResponseCode, String billingErrorDescription) {
        this.productId = productId;
        this.purchaseToken = null;
        this.billingResponseCode = billingResponseCode;
        this.billingErrorDescription = billingErrorDescription;
    }
}
