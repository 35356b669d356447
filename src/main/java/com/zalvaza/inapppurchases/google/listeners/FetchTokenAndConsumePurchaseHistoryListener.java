/*
 * Handles a purchase-history answer when a product must be consumed without a known token. It
 * finds the first record for that product id and starts a consume with its token, so the consume
 * request's own listener reports the outcome. When the query failed, the list is null, or no
 * record matches, it reports ConsumeFailed itself.
 */
package com.zalvaza.inapppurchases.google.listeners;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.zalvaza.inapppurchases.google.InAppPurchases;

import java.util.List;

/** Consumes the product with the token of its record in the purchase history. */
public class FetchTokenAndConsumePurchaseHistoryListener implements com.android.billingclient.api.PurchaseHistoryResponseListener {

    private final InAppPurchases inAppPurchases;

    private final String productId;

    public FetchTokenAndConsumePurchaseHistoryListener(InAppPurchases inAppPurchases, String productId) {
        this.inAppPurchases = inAppPurchases;
        this.productId = productId;
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
        int billingResponseCode = billingResult.getResponseCode();
        if (billingResponseCode == BillingResponseCode.OK && purchaseHistoryRecords != null) {
            for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                if (productId.equals(record.getSku())) {
                    inAppPurchases.consume(productId, record.getPurchaseToken());
                    // Returning here leaves the only report to the consume just started.
                    return;
                }
            }
            // An OK answer that has no record for the product is reported as ITEM_NOT_OWNED.
            billingResponseCode = BillingResponseCode.ITEM_NOT_OWNED;
        }
        inAppPurchases.getUnityProxyListener().ConsumeFailed(productId, InAppPurchases.getBillingResponse(billingResponseCode));
    }
}
