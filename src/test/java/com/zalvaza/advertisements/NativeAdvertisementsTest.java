/*
 * Checks that NativeAdvertisements hands the game's listener either an advertising identifier or
 * an error. Each test runs in a Robolectric activity, and a test may switch off Play Services
 * availability in AdvertisingIdClient. tearDown switches it back on so the next test starts with
 * services available.
 */
package com.zalvaza.advertisements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeAdvertisementsTest {

    @After
    public void tearDown() {
        AdvertisingIdClient.setPlayServicesAvailable(true);
    }

    /**
     * Blocks until the listener has been called once and fails after ten seconds. The three values
     * are joined with '|' so a single string holds the whole report.
     */
    private String request() throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownLatch received = new CountDownLatch(1);
        String[] report = new String[1];
        NativeAdvertisements.getInstance().setUnityProxyListener((advertisingId, error, limitAdTrackingEnabled) -> {
            report[0] = advertisingId + "|" + error + "|" + limitAdTrackingEnabled;
            received.countDown();
        });
        NativeAdvertisements.getInstance().requestAdvertisingInfo();
        assertTrue(received.await(10, TimeUnit.SECONDS));
        return report[0];
    }

    @Test
    public void listenerReceivesTheAdvertisingIdentifier() throws InterruptedException {
        // Expects a 36-character id made of hex digits and dashes, an empty error and limited
        // tracking off.
        assertTrue(request().matches("[0-9a-f-]{36}\\|\\|false"));
    }

    @Test
    public void listenerReceivesTheErrorWithoutPlayServices() throws InterruptedException {
        AdvertisingIdClient.setPlayServicesAvailable(false);
        // Without Play Services, the id is empty and the error names the exception class.
        assertEquals("|com.google.android.gms.common.GooglePlayServicesNotAvailableException|false", request());
    }
}
