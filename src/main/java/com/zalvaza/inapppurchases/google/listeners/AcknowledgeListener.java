/*
 * Receives the store's answer to one acknowledge request and passes it on to the game's listener.
 * Success carries the product id and token given at construction, and failure carries the product
 * id and the description of the response code. Because both values are fixed, each instance serves
 * a single request.
 */
package com.zalvaza.inapppurchases.google.listeners;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.zalvaza.inapppurchases.google.InAppPurchases;

public class AcknowledgeListener implements AcknowledgePurchaseResponseListener {

    private final InAppPurchases inAppPurchases;

    private final String productId;

    /**
     * Kept because the acknowledge response carries only a BillingResult, with no token.
     */
    private final String purchaseToken;

    public AcknowledgeListener(InAppPurchases inAppPurchases, String productId, String purchaseToken) {
        this.inAppPurchases = inAppPurchases;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            inAppPurchases.getUnityProxyListener().AcknowledgeSucceeded(productId, purchaseToken);
        } else {
            inAppPurchases.getUnityProxyListener().AcknowledgeFailed(productId, InAppPurchases.getBillingResponse(billingResult.getResponseCode()));
        }
    }
}
