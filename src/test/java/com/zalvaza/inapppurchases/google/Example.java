/*
 * Runs the game's sequence of calls end to end against the stub store, printing each report and
 * then the final inventory and purchases. Product ids come from the system properties named after
 * the two SKU types, given comma separated, and each id is registered with the stub under its
 * type. The first id is the one bought, consumed and acknowledged. After destroy, the test asks
 * NativeAdvertisements for the advertising info and waits with no time limit for the answer.
 */
package com.zalvaza.inapppurchases.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.SkuType;
import com.unity3d.player.UnityPlayer;
import com.zalvaza.advertisements.NativeAdvertisements;
import com.zalvaza.inapppurchases.google.data.Product;
import com.zalvaza.inapppurchases.google.data.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The game's part, started by the README's command. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void call(Runnable gameCall) {
        gameCall.run();
        // Idling the main looper delivers the answers the stub store posts there before the next
        // game call starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void game() throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> ids = new ArrayList<>();
        for (String type : new String[] {SkuType.INAPP, SkuType.SUBS}) {
            for (String id : System.getProperty(type, "").split(",")) {
                BillingClient.addProduct(id, type);
                ids.add(id);
            }
        }
        String productId = ids.get(0);

        InAppPurchases inAppPurchases = InAppPurchases.getInstance();
        inAppPurchases.setUnityProxyListener(new ReportRecorder().listener);
        call(inAppPurchases::initialize);
        call(() -> inAppPurchases.queryInventory(ids.toArray(new String[0])));
        call(inAppPurchases::queryPurchases);
        call(() -> inAppPurchases.purchase(productId));
        // The tests show what these empty tokens do: consume then takes the token from the
        // purchase history, while acknowledge reports "Token is empty".
        call(() -> inAppPurchases.consume(productId, ""));
        call(() -> inAppPurchases.acknowledge(productId, ""));
        for (Product product : inAppPurchases.getInventory()) {
            System.out.println("product " + product.productId);
        }
        for (Purchase purchase : inAppPurchases.getPurchases()) {
            System.out.println("purchase " + purchase.productId + " " + purchase.purchaseToken);
        }
        inAppPurchases.destroy();

        CountDownLatch received = new CountDownLatch(1);
        NativeAdvertisements.getInstance().setUnityProxyListener((advertisingId, error, limitAdTrackingEnabled) -> {
            System.out.println("advertising id " + advertisingId + " error '" + error + "' limited " + limitAdTrackingEnabled);
            received.countDown();
        });
        NativeAdvertisements.getInstance().requestAdvertisingInfo();
        received.await();
    }
}
