/*
 * Collects the answers of several purchase queries, each carrying history records, owned
 * purchases, or both, and stores every purchase found through putPurchase. A failed answer stores
 * nothing. waitForResponses must set the expected count before the first answer arrives. Each
 * answer lowers that count, and only the answer that brings it to zero reports to the game, with
 * QueryPurchasesFailed if any answer failed.
 */
package com.zalvaza.inapppurchases.google.listeners;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.zalvaza.inapppurchases.google.InAppPurchases;
import com.zalvaza.inapppurchases.google.data.Purchase;

import java.util.List;

/** Stores the purchases of either list; reports once, after the last response: failed if any failed. */
public class PurchaseHistoryResponseListener {

    private final InAppPurchases inAppPurchases;

    private int responsesLeft;

    /**
     * Holds the code of the latest failed answer; a later OK answer does not clear it.
     */
    private int failedResponseCode = BillingResponseCode.OK;

    public PurchaseHistoryResponseListener(InAppPurchases inAppPurchases) {
        this.inAppPurchases = inAppPurchases;
    }

    public void waitForResponses(int responses) {
        responsesLeft = responses;
    }

    public void processPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords, List<com.android.billingclient.api.Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            failedResponseCode = billingResult.getResponseCode();
        } else {
            if (purchaseHistoryRecords != null) {
                for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                    inAppPurchases.putPurchase(new Purchase(record.getSku(), record.getPurchaseToken()));
                }
            }
            if (purchases != null) {
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    inAppPurchases.putPurchase(new Purchase(purchase.getSku(), purchase.getPurchaseToken()));
                }
            }
        }

        // With waitForResponses(2), the first answer leaves 1 and returns, and the second reaches
        // 0 and reports. If the count was never set, it starts at 0 and the first answer reports.
        if (--responsesLeft > 0) {
            return;
        }
        if (failedResponseCode == BillingResponseCode.OK) {
            inAppPurchases.getUnityProxyListener().QueryPurchasesSucceeded();
        } else {
            inAppPurchases.getUnityProxyListener().QueryPurchasesFailed(InAppPurchases.getBillingResponse(failedResponseCode));
        }
    }
}
