package com.zalvaza.inapppurchases.google;

import com.zalvaza.inapppurchases.google.data.Purchase;

/**
 * Implemented by the game (Unity's AndroidJavaProxy) and handed in with
 * InAppPurchases.setUnityProxyListener, it receives the report of each request.
 */
public interface UnityProxyListener {

    void InitializeSucceeded();
    void InitializeFailed(String billingErrorDescription);
    void QueryInventorySucceeded();
    void QueryInventoryFailed(String billingErrorDescription);
    void QueryPurchasesStarted();
    void QueryPurchasesSucceeded();
    void QueryPurchasesFailed(String billingErrorDescription);
    /**
     * Called for each purchase of a finished flow, and once with a failed Purchase, with a null
     * token, when the flow fails.
     */
    void PurchaseUpdated(Purchase purchase);
    void ConsumeSucceeded(String productId, String purchaseToken);
    void ConsumeFailed(String productId, String billingErrorDescription);
    void AcknowledgeSucceeded(String productId, String purchaseToken);
    void AcknowledgeFailed(String productId, String billingErrorDescription);
}
