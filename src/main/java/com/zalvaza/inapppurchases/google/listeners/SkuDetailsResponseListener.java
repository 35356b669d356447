/*
 * Collects the answers to one or more SKU-detail queries into the inventory through putProduct.
 * waitForResponses must set how many answers to expect before the first one arrives. Each answer
 * lowers the count, and only the last answer reports: QueryInventorySucceeded, or
 * QueryInventoryFailed with the latest failing code if any answer failed.
 */
package com.zalvaza.inapppurchases.google.listeners;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.zalvaza.inapppurchases.google.InAppPurchases;
import com.zalvaza.inapppurchases.google.data.Product;

import java.util.List;

/** Stores the products found; reports once, after the last response: failed if any failed. */
public class SkuDetailsResponseListener implements com.android.billingclient.api.SkuDetailsResponseListener {

    private final InAppPurchases inAppPurchases;

    private int responsesLeft;

    private int failedResponseCode = BillingResponseCode.OK;

    public SkuDetailsResponseListener(InAppPurchases inAppPurchases) {
        this.inAppPurchases = inAppPurchases;
    }

    public void waitForResponses(int responses) {
        responsesLeft = responses;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            failedResponseCode = billingResult.getResponseCode();
        } else if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                inAppPurchases.putProduct(new Product(skuDetails));
            }
        }

        // Traced in the tests: after waitForResponses(2), an ERROR answer leaves 1 and returns,
        // and then an OK answer reaches 0 and reports QueryInventoryFailed ERROR.
        if (--responsesLeft > 0) {
            return;
        }
        if (failedResponseCode == BillingResponseCode.OK) {
            inAppPurchases.getUnityProxyListener().QueryInventorySucceeded();
        } else {
            inAppPurchases.getUnityProxyListener().QueryInventoryFailed(InAppPurchases.getBillingResponse(failedResponseCode));
        }
    }
}
