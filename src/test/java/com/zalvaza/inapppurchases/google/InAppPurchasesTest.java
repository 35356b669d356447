/*
 * Drives InAppPurchases through the stub store under Robolectric and checks the reports that
 * ReportRecorder writes as strings such as "ConsumeFailed coins ITEM_NOT_OWNED". setUp resets the
 * stub's static store, registers one in-app product and two subscriptions, and gives the singleton
 * a fresh activity and the recorder. Store answers wait on the main looper until call idles it, so
 * the reports of a game call made outside call arrive with the next call. tearDown destroys the
 * instance so the next getInstance holds no purchases.
 */
package com.zalvaza.inapppurchases.google;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingResult;
import com.unity3d.player.UnityPlayer;
import com.zalvaza.inapppurchases.google.listeners.SkuDetailsResponseListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchasesTest {

    private final ReportRecorder recorder = new ReportRecorder();
    private InAppPurchases inAppPurchases;

    @Before
    public void setUp() {
        BillingClient.reset();
        BillingClient.addProduct("coins", SkuType.INAPP);
        BillingClient.addProduct("vip", SkuType.SUBS);
        BillingClient.addProduct("vip_gold", SkuType.SUBS);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        inAppPurchases = InAppPurchases.getInstance();
        inAppPurchases.setUnityProxyListener(recorder.listener);
    }

    @After
    public void tearDown() {
        inAppPurchases.destroy();
    }

    /** Makes the game's call, lets the store answer and returns the last report. */
    private String call(Runnable gameCall) {
        gameCall.run();
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.reports.get(recorder.reports.size() - 1);
    }

    private void connectAndQuery() {
        call(inAppPurchases::initialize);
        call(() -> inAppPurchases.queryInventory(new String[] {"coins", "vip", "vip_gold", "gems"}));
    }

    /**
     * Returns the token, the third word of "PurchaseUpdated <id> <token> <description>"; it is the
     * word "null" when the flow failed.
     */
    private String buy(String productId, String oldProductId, String oldToken) {
        return call(() -> inAppPurchases.purchase(productId, oldProductId, oldToken)).split(" ")[2];
    }

    @Test
    public void initializeAndQueryInventory() {
        connectAndQuery();
        inAppPurchases.initialize();
        // The second initialize reports without the looper being idled, so on an already connected
        // client it answers synchronously.
        assertEquals(asList("InitializeSucceeded", "QueryInventorySucceeded", "InitializeSucceeded"), recorder.reports);
        // There are three products, not four, because gems is not registered with the stub and so
        // does not come back.
        assertEquals(3, inAppPurchases.getInventory().size());
    }

    @Test
    public void queuedRequestsRunOrFailWithTheSetup() {
        BillingClient.setServiceAvailable(false);
        inAppPurchases.initialize();
        call(() -> inAppPurchases.consume("coins", "token"));
        BillingClient.setServiceAvailable(true);
        inAppPurchases.initialize();
        inAppPurchases.queryInventory(new String[] {"coins"});
        call(inAppPurchases::queryPurchases);
        // With the service off, the consume requested before setup finished fails with setup's
        // code, BILLING_UNAVAILABLE. With the service on, queryPurchases reports
        // QueryPurchasesStarted before the looper runs; then setup succeeds, and
        // QueryPurchasesSucceeded arrives before QueryInventorySucceeded even though the inventory
        // was requested first.
        assertEquals(asList("InitializeFailed BILLING_UNAVAILABLE", "ConsumeFailed coins BILLING_UNAVAILABLE", "QueryPurchasesStarted",
                "InitializeSucceeded", "QueryPurchasesSucceeded", "QueryInventorySucceeded"), recorder.reports);
    }

    @Test
    public void purchaseIsInProgressUntilItsResultArrives() {
        connectAndQuery();
        inAppPurchases.purchase("coins");
        assertTrue(inAppPurchases.isOperationInProgress());
        // An empty call only idles the looper and delivers the cancellation, because the stub
        // answers unpaid until setPaid(true).
        assertEquals("PurchaseUpdated coins null USER_CANCELED", call(() -> { }));
        assertFalse(inAppPurchases.isOperationInProgress());
        BillingClient.setPaid(true);
        assertEquals(buy("coins", null, null), inAppPurchases.getPurchases().get(0).purchaseToken);
        // A product absent from the queried inventory fails with InAppPurchases' own message and a
        // null token.
        assertEquals("PurchaseUpdated none null Couldn't find any configured products matching given productId", call(() -> inAppPurchases.purchase("none")));
    }

    @Test
    public void purchaseReplacesASubscriptionOnlyWithItsToken() {
        BillingClient.setPaid(true);
        connectAndQuery();
        String vipToken = buy("vip", null, null);
        buy("vip_gold", "vip", "");
        assertEquals("AcknowledgeSucceeded vip " + vipToken, call(() -> inAppPurchases.acknowledge("vip", vipToken)));
        // Replacing with an empty old token left vip owned, so acknowledging it succeeded above.
        // Replacing with its real token makes the stub drop vip, so acknowledging it now gets
        // ITEM_NOT_OWNED.
        buy("vip_gold", "vip", vipToken);
        assertEquals("AcknowledgeFailed vip ITEM_NOT_OWNED", call(() -> inAppPurchases.acknowledge("vip", vipToken)));
    }

    @Test
    public void destroyForgetsWhatQueryPurchasesFindsAgain() {
        BillingClient.setPaid(true);
        connectAndQuery();
        String token = buy("coins", null, null);
        // The new instance holds no purchases until queryPurchases reloads them from the stub,
        // whose static maps outlive the destroyed instance.
        inAppPurchases.destroy();
        inAppPurchases = InAppPurchases.getInstance();
        inAppPurchases.setUnityProxyListener(recorder.listener);
        assertTrue(inAppPurchases.getPurchases().isEmpty());
        call(inAppPurchases::initialize);
        assertEquals("QueryPurchasesSucceeded", call(inAppPurchases::queryPurchases));
        assertEquals(token, inAppPurchases.getPurchases().get(0).purchaseToken);
    }

    @Test
    public void consumeTakesAMissingTokenFromTheHistory() {
        BillingClient.setPaid(true);
        connectAndQuery();
        String token = buy("coins", null, null);
        assertEquals("ConsumeSucceeded coins " + token, call(() -> inAppPurchases.consume("coins", token)));
        String next = buy("coins", null, null);
        // An empty token makes consume look up the purchase history, whose coins record is the
        // latest purchase, next.
        assertEquals("ConsumeSucceeded coins " + next, call(() -> inAppPurchases.consume("coins", "")));
        // vip was never bought, so no history record matches.
        assertEquals("ConsumeFailed vip ITEM_NOT_OWNED", call(() -> inAppPurchases.consume("vip", null)));
    }

    @Test
    public void acknowledgeNeedsAToken() {
        BillingClient.setPaid(true);
        connectAndQuery();
        String token = buy("vip", null, null);
        assertEquals("AcknowledgeSucceeded vip " + token, call(() -> inAppPurchases.acknowledge("vip", token)));
        // Unlike consume, acknowledge with an empty token fails at once rather than searching the
        // history.
        assertEquals("AcknowledgeFailed vip Token is empty", call(() -> inAppPurchases.acknowledge("vip", "")));
    }

    @Test
    public void twoResponsesReportOnceAndFailIfEitherFailed() {
        call(inAppPurchases::initialize);
        SkuDetailsResponseListener details = new SkuDetailsResponseListener(inAppPurchases);
        // The listener is driven directly and expects two answers: the ERROR answer only counts
        // down, and the OK answer ends the wait and reports the earlier failure.
        details.waitForResponses(2);
        details.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR), null);
        details.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), null);
        assertEquals(asList("InitializeSucceeded", "QueryInventoryFailed ERROR"), recorder.reports);
    }
}
