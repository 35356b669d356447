/*
 * Wraps the Google Play Billing client as a process-wide singleton for a Unity game, turning calls
 * from Unity into billing requests and reporting results to a UnityProxyListener. Each operation
 * is packed into a BillingRunnable and passed to executeBillingRequest. That method runs it at
 * once when the client is ready; otherwise it connects first. Requests arriving during a
 * connection wait in a queue and are run, or failed with the setup error, when setup finishes. The
 * listener classes receiving asynchronous results get this object and can update the shared
 * product cache, purchase cache and in-flight sku. initialize must build the client before any
 * other request, and the UnityProxyListener must be set before any call.
 */
package com.zalvaza.inapppurchases.google;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.zalvaza.inapppurchases.google.data.Product;
import com.zalvaza.inapppurchases.google.data.Purchase;
import com.zalvaza.inapppurchases.google.listeners.AcknowledgeListener;
import com.zalvaza.inapppurchases.google.listeners.ConsumeListener;
import com.zalvaza.inapppurchases.google.listeners.FetchTokenAndConsumePurchaseHistoryListener;
import com.zalvaza.inapppurchases.google.listeners.PurchaseHistoryResponseListener;
import com.zalvaza.inapppurchases.google.listeners.PurchasesUpdatedListener;
import com.zalvaza.inapppurchases.google.listeners.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class InAppPurchases {

    public static final String TAG = "InAppPurchases";

    /**
     * Created lazily by getInstance; destroy sets it back to null, so the next getInstance builds
     * a fresh object with empty caches and no UnityProxyListener.
     */
    private static InAppPurchases instance;

    /**
     * Built by initialize, which makes a new client whenever the current one is missing or not
     * ready.
     */
    private BillingClient billingClient;

    /**
     * Product cache keyed by productId and filled through putProduct; purchase reads SkuDetails
     * from here, so a product must be loaded by queryInventory before it can be bought.
     */
    private final Map<String, Product> skus = new HashMap<>();
    /**
     * Keyed by purchase token, so a purchase with an already stored token replaces the old entry,
     * while different tokens for one product are kept side by side.
     */
    private final Map<String, Purchase> purchases = new HashMap<>();
    
    /**
     * Requests that arrived while a connection attempt was already running; drained in arrival
     * order when setup finishes.
     */
    private final Queue<BillingRunnable> runnablesQueue = new LinkedList<>();

    /**
     * One listener instance, given to every client built by initialize, receives purchase updates.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener(this);

    private UnityProxyListener unityProxyListener;

    /**
     * True from startConnection until setup finishes or the service disconnects; while it is true,
     * new requests are queued instead of starting a second connection.
     */
    private boolean billingClientConnecting;

    /**
     * Non-null while a purchase flow is in progress, which makes isOperationInProgress return
     * true; cleared on a purchase error here or through setCurrentlyProcessedSku.
     */
    private String currentlyProcessedSku;

    private InAppPurchases() {
    }

    public static synchronized InAppPurchases getInstance() {
        if (instance == null) {
            instance = new InAppPurchases();
        }
        return instance;
    }

    public void initialize() {
        Log.i(TAG, "initialize");
        if (billingClient != null && billingClient.isReady()) {
            // Since we already have BillingClient we can safely say that initialization succeeded
            unityProxyListener.InitializeSucceeded();
            return;
        }

        billingClient = BillingClient
                .newBuilder(UnityPlayer.currentActivity)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();

        // Calls startBillingServiceConnection directly because the client was just built and
        // cannot be ready yet.
        startBillingServiceConnection(new BillingRunnable() {
            @Override
            public void run() {
                unityProxyListener.InitializeSucceeded();
            }

            @Override
            public void onRequestError(int billingResponseCode, String billingErrorDescription) {
                unityProxyListener.InitializeFailed(billingErrorDescription);
            }
        });
    }
    
    /**
     * After this, the old object's client is closed and the next getInstance returns a new object,
     * so callers must set the listener and call initialize again.
     */
    public void destroy() {
        Log.i(TAG, "destroy");
        billingClient.endConnection();
        instance = null;
    }

    public void queryInventory(final String[] skus) {
        Log.i(TAG, "querySkuDetails");
        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener(InAppPurchases.this);
                // One response for in-app products and one for subscriptions
                skuDetailsResponseListener.waitForResponses(2);

                SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                // One builder serves both queries: only the type changes between them, so both
                // look up the same list of ids.
                skuDetailsParams.setSkusList(Arrays.asList(skus));

                skuDetailsParams.setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(skuDetailsParams.build(), skuDetailsResponseListener);

                skuDetailsParams.setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(skuDetailsParams.build(), skuDetailsResponseListener);
            }

            @Override
            public void onRequestError(int billingResponseCode, String billingErrorDescription) {
                unityProxyListener.QueryInventoryFailed(billingErrorDescription);
            }
        });
    }
    
    public void queryPurchases() {
        Log.i(TAG, "queryPurchases");
        // Sent before any connection attempt, so Unity gets it even when the request then fails.
        unityProxyListener.QueryPurchasesStarted();
        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener(InAppPurchases.this);
                // One response for in-app products and one for subscriptions
                purchaseHistoryResponseListener.waitForResponses(2);

                // This query is synchronous, so its result is handed straight to the listener; the
                // two calls, one per product type, match the two responses it was told to expect.
                com.android.billingclient.api.Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                purchaseHistoryResponseListener.processPurchaseHistoryResponse(purchasesResult.getBillingResult(), null, purchasesResult.getPurchasesList());

                purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                purchaseHistoryResponseListener.processPurchaseHistoryResponse(purchasesResult.getBillingResult(), null, purchasesResult.getPurchasesList());
            }

            @Override
            public void onRequestError(int billingResponseCode, String billingErrorDescription) {
                unityProxyListener.QueryPurchasesFailed(billingErrorDescription);
            }
        });
    }
    
    public void purchase(String productId) {
        // A plain purchase that replaces no earlier subscription.
        purchase(productId, null, null);
    }
    
    public void purchase(final String productId, final String oldProductId, final String oldPurchaseToken) {
        Log.i(TAG, "purchase productId: " + productId + " oldProductId: " + oldProductId + " oldPurchaseToken: " + oldPurchaseToken);
        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                try {
                    // If productId was never loaded into skus, skus.get returns null and reading
                    // skuDetails throws the NullPointerException handled below.
                    BillingFlowParams.Builder purchaseParamsBuilder = BillingFlowParams
                            .newBuilder()
                            .setSkuDetails(skus.get(productId).skuDetails);
                    
                    // The old sku is set only when both the old id and its token are non-empty;
                    // for example, an old id of "gold" with an empty token gives a plain purchase.
                    if (oldProductId != null && !oldProductId.isEmpty()) {
                        if (oldPurchaseToken != null && !oldPurchaseToken.isEmpty()) {
                            purchaseParamsBuilder.setOldSku(oldProductId, oldPurchaseToken);
                        }
                    }

                    // Marked before the flow opens so isOperationInProgress reports the purchase
                    // as in progress while the billing screen is shown.
                    currentlyProcessedSku = productId;
                    billingClient.launchBillingFlow(UnityPlayer.currentActivity, purchaseParamsBuilder.build());
                } catch (NullPointerException e) {
                    Log.e(TAG, String.format("No SkuDetails found for productId %s, possible misconfiguration in Google Play Console", productId));
                    // At this point 'productId' isn't even a configured product, provide appropriate billingErrorDescription to client
                    onRequestError(BillingResponseCode.ITEM_UNAVAILABLE, "Couldn't find any configured products matching given productId");
                }
            }

            @Override
            public void onRequestError(int billingResponseCode, String billingErrorDescription) {
                // Cleared so that a failed purchase no longer counts as in progress.
                currentlyProcessedSku = null;
                // Prepare incomplete Purchase object with basic error data to be interpreted on Unity side
                unityProxyListener.PurchaseUpdated(new Purchase(productId, billingResponseCode, billingErrorDescription));
            }
        });
    }
    
    public void consume(final String productId, final String purchaseToken) {
        Log.i(TAG, "consume productId: " + productId + " purchaseToken: " + purchaseToken);
        
        // Without a token the purchase history is searched for one first; with a token the consume
        // runs directly.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            fetchTokenAndConsume(productId);    
        } else {
            executeBillingRequest(new BillingRunnable() {
                @Override
                public void run() {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

                    billingClient.consumeAsync(consumeParams, new ConsumeListener(InAppPurchases.this, productId));
                }

                @Override
                public void onRequestError(int billingResponseCode, String billingErrorDescription) {
                    unityProxyListener.ConsumeFailed(productId, billingErrorDescription);
                }
            });
        }
    }
    
    public void fetchTokenAndConsume(final String productId) {
        Log.i(TAG, "fetchTokenAndConsume productId: " + productId);
        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                // Only in-app purchase history is searched, so a token for a subscription cannot
                // be found this way.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new FetchTokenAndConsumePurchaseHistoryListener(InAppPurchases.this, productId));
            }

            @Override
            public void onRequestError(int billingResponseCode, String billingErrorDescription) {
                unityProxyListener.ConsumeFailed(productId, billingErrorDescription);
            }
        });
    }
    
    public void acknowledge(final String productId, final String purchaseToken) {
        Log.i(TAG, "acknowledge productId: " + productId + " purchaseToken: " + purchaseToken);
        
        // Unlike consume, an empty token is not looked up in purchase history; it fails at once
        // without touching the billing client.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            unityProxyListener.AcknowledgeFailed(productId, "Token is empty");
        } else {
            executeBillingRequest(new BillingRunnable() {
                @Override
                public void run() {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgeListener(InAppPurchases.this, productId, purchaseToken));
                }

                @Override
                public void onRequestError(int billingResponseCode, String billingErrorDescription) {
                    unityProxyListener.AcknowledgeFailed(productId, billingErrorDescription);
                }
            });
        }
    }

    public List<Product> getInventory() {
        // Returns a copy, so callers cannot change the cache; the order is that of the HashMap and
        // not guaranteed.
        return new ArrayList<>(skus.values());
    }

    public List<Purchase> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    public boolean isOperationInProgress() {
        Log.i(TAG, "isOperationInProgress");
        // True while a purchase is in progress or while the client is not ready; needs initialize
        // to have built the client first.
        return currentlyProcessedSku != null || !billingClient.isReady();
    }

    public void putProduct(Product product) {
        skus.put(product.productId, product);
    }

    public void putPurchase(Purchase purchase) {
        purchases.put(purchase.purchaseToken, purchase);
    }

    public String getCurrentlyProcessedSku() {
        return currentlyProcessedSku;
    }

    public void setCurrentlyProcessedSku(String currentlyProcessedSku) {
        this.currentlyProcessedSku = currentlyProcessedSku;
    }

    public UnityProxyListener getUnityProxyListener() {
        return unityProxyListener;
    }

    public void setUnityProxyListener(UnityProxyListener unityProxyListener) {
        this.unityProxyListener = unityProxyListener;
    }

    /**
     * Maps a response code to its constant's name for logs and error texts; a code outside the
     * list, such as 42, gives "UNKNOWN(42)".
     */
    public static String getBillingResponse(int code) {
        switch (code) {
            case BillingResponseCode.ERROR:
                return "ERROR";
            case BillingResponseCode.OK:
                return "OK";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            default:
                return String.format("UNKNOWN(%d)", code);
        }
    }

    /**
     * The runnable may be null, as both result branches check. Queued runnables are handled only
     * after the one that started the connection.
     */
    private void startBillingServiceConnection(final BillingRunnable runnable) {

        Log.i(TAG, "startBillingServiceConnection");
        
        // Currently in the process of connecting to the billing service
        if (billingClientConnecting) {
            // No second connection is started; this runnable is run or failed by the loops below
            // when the pending setup finishes.
            runnablesQueue.add(runnable);
            return;
        }
        
        billingClientConnecting = true;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                Log.i(TAG, "BillingClientStateListener::onBillingSetupFinished billingResponseCode: " + InAppPurchases.getBillingResponse(billingResponseCode));
                // On success the triggering request runs first, then every queued request in
                // arrival order.
                if (billingResponseCode == BillingResponseCode.OK) {
                    if (runnable != null) {
                        runnable.run();
                    }
                    
                    // While connecting to the billing service, other runnables may have been queued, run them as well
                    while (runnablesQueue.peek() != null) {
                        runnablesQueue.remove().run();
                    }
                } else {
                    if (runnable != null) {
                        // The failure is reported with the code's name as the description, for
                        // example "BILLING_UNAVAILABLE" for BILLING_UNAVAILABLE.
                        runnable.onRequestError(billingResponseCode, InAppPurchases.getBillingResponse(billingResponseCode));
                    }

                    // Report error for any runnables queued while the billing service wasn't ready
                    while (runnablesQueue.peek() != null) {
                        runnablesQueue.remove().onRequestError(billingResponseCode, InAppPurchases.getBillingResponse(billingResponseCode));
                    }
                }

                // Reset only after the queue is drained, so a request that reaches
                // startBillingServiceConnection during the drain still joins the queue and is
                // handled by the loop.
                billingClientConnecting = false;
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "BillingClientStateListener::onBillingServiceDisconnected");

                // Clearing the flag lets the next request start a new connection; anything still
                // queued waits for that next setup to finish.
                billingClientConnecting = false;
            }
        });
    }

    private void executeBillingRequest(final BillingRunnable runnable) {
        // When ready, the request runs synchronously on the calling thread.
        if (billingClient != null && billingClient.isReady()) {
            runnable.run();
        } else {
            startBillingServiceConnection(runnable);
        }
    }

    /**
     * run carries out the request once the client is connected; onRequestError reports a failed
     * connection or lookup to Unity with the response code and a text.
     */
    private interface BillingRunnable extends Runnable {
        void onRequestError(int billingResponseCode, String billingErrorDescription);    
    }
}
