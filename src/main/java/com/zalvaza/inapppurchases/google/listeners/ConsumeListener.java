/*
 * Passes the store's answer to one consume request on to the game's listener with the product id
 * given at construction. On OK the token is taken from the response; otherwise only the
 * description of the code is sent.
 */
package com.zalvaza.inapppurchases.google.listeners;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.zalvaza.inapppurchases.google.InAppPurchases;

public class ConsumeListener implements ConsumeResponseListener {

    private final InAppPurchases inAppPurchases;

    /**
     * Kept because the consume response carries the token but not the product id.
     */
    private final String productId;

    public ConsumeListener(InAppPurchases inAppPurchases, String productId) {
        this.inAppPurchases = inAppPurchases;
        this.productId = productId;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            inAppPurchases.getUnityProxyListener().ConsumeSucceeded(productId, purchaseToken);
        } else {
            inAppPurchases.getUnityProxyListener().ConsumeFailed(productId, InAppPurchases.getBillingResponse(billingResult.getResponseCode()));
        }
    }
}
