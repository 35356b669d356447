/*
 * Turns each billing-flow result into PurchaseUpdated reports. On OK with a purchase list, each
 * purchase is stored and reported with its token. Otherwise a single failed Purchase is reported
 * for the product that InAppPurchases recorded as in progress, carrying the code and its
 * description.
 */
package com.zalvaza.inapppurchases.google.listeners;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.zalvaza.inapppurchases.google.InAppPurchases;
import com.zalvaza.inapppurchases.google.data.Purchase;

import java.util.List;

/** Receives the result of each billing flow and ends the purchase in progress. */
public class PurchasesUpdatedListener implements com.android.billingclient.api.PurchasesUpdatedListener {

    private final InAppPurchases inAppPurchases;

    public PurchasesUpdatedListener(InAppPurchases inAppPurchases) {
        this.inAppPurchases = inAppPurchases;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        int billingResponseCode = billingResult.getResponseCode();
        String productId = inAppPurchases.getCurrentlyProcessedSku();
        // The SKU is read before it is cleared, so the failure report below can still name the
        // product. It is cleared on every result, whether success or failure.
        inAppPurchases.setCurrentlyProcessedSku(null);

        if (billingResponseCode == BillingResponseCode.OK && purchases != null) {
            for (com.android.billingclient.api.Purchase billingPurchase : purchases) {
                Purchase purchase = new Purchase(billingPurchase.getSku(), billingPurchase.getPurchaseToken());
                inAppPurchases.putPurchase(purchase);
                inAppPurchases.getUnityProxyListener().PurchaseUpdated(purchase);
            }
        } else {
            inAppPurchases.getUnityProxyListener().PurchaseUpdated(new Purchase(productId, billingResponseCode, InAppPurchases.getBillingResponse(billingResponseCode)));
        }
    }
}
