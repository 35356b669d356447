// Stand-in: Play Billing Library 3 and the Play Store, a plain store that answers on the main thread.
// A billing flow answers unpaid unless a test's own call sets it paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // Product id to type, owned purchases by token, and the latest purchase of each product
    private static final Map<String, String> products = new HashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Map<String, Purchase> history = new LinkedHashMap<>();
    private static boolean paid;
    private static boolean serviceAvailable = true;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    public static void reset() {
        products.clear();
        owned.clear();
        history.clear();
        paid = false;
        serviceAvailable = true;
    }

    public static void addProduct(String productId, String skuType) {
        products.put(productId, skuType);
    }

    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    public static void setServiceAvailable(boolean serviceAvailable) {
        BillingClient.serviceAvailable = serviceAvailable;
    }

    /**
     * Ignores the context, which the library's builder uses to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Always finishes setup and never calls onBillingServiceDisconnected, which the library
        // calls when the store connection drops.
        mainHandler.post(() -> {
            ready = serviceAvailable;
            listener.onBillingSetupFinished(new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
        });
    }

    /**
     * Only clears ready; the methods here still answer afterwards, while the library's report
     * SERVICE_DISCONNECTED.
     */
    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            if (params.skuType.equals(products.get(sku))) {
                details.add(new SkuDetails(sku));
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), ofType(owned.values(), skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>(ofType(history.values(), skuType));
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    private static List<Purchase> ofType(Collection<Purchase> purchases, String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (skuType.equals(products.get(purchase.getSku()))) {
                found.add(purchase);
            }
        }
        return found;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        Purchase purchase = new Purchase(sku, UUID.randomUUID().toString());
        int code = BillingResponseCode.OK;
        if (!paid) {
            code = BillingResponseCode.USER_CANCELED;
        } else if (SkuType.INAPP.equals(products.get(sku)) && owned.containsValue(history.get(sku))) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else {
            if (params.oldSku != null) {
                owned.remove(params.oldPurchaseToken);
            }
            owned.put(purchase.getPurchaseToken(), purchase);
            history.put(sku, purchase);
        }
        BillingResult result = new BillingResult(code);
        List<Purchase> purchases = code == BillingResponseCode.OK ? Collections.singletonList(purchase) : null;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        // Always returns OK at once and answers through the posted update, whereas the library
        // opens the purchase screen and can return an error here.
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = new BillingResult(owned.remove(params.purchaseToken) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = new BillingResult(owned.containsKey(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public static class Builder {

        private final BillingClient billingClient = new BillingClient();

        /**
         * Does nothing here; the library's build throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
            billingClient.purchasesUpdatedListener = purchasesUpdatedListener;
            return this;
        }

        public BillingClient build() {
            return billingClient;
        }
    }
}
