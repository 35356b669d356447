// Stand-in: Play Billing Library 3.
package com.android.billingclient.api;

import java.util.List;

/**
 * Extends PurchaseHistoryRecord here, unlike the library; holds only SKU and token.
 */
public class Purchase extends PurchaseHistoryRecord {

    Purchase(String sku, String purchaseToken) {
        super(sku, purchaseToken);
    }

    public static class PurchasesResult {

        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
