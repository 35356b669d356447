/*
 * Fetches the device's advertising identifier from Google Play services and reports it to a
 * registered listener. getInstance always returns one shared object, which holds the listener.
 * requestAdvertisingInfo starts a new thread that runs determineAdvertisingInfo. That method reads
 * the application context from Unity's current activity, queries AdvertisingIdClient, and reports
 * each handled outcome through one call to onAdvertisingIdentifierStatusReceived. The listener
 * must therefore be set before a request is made.
 */
package com.zalvaza.advertisements;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class NativeAdvertisements {

    private static final String TAG = "NativeAdvertisements";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no lazy
     * check.
     */
    private static NativeAdvertisements instance = new NativeAdvertisements();

    private UnityProxyListener callback;

    public static synchronized NativeAdvertisements getInstance() {
        return instance;
    }

    public void requestAdvertisingInfo() {
        Log.i(TAG, "requestAdvertisingInfo");
        // Returns at once: the listener is told the outcome from a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                determineAdvertisingInfo();
            }
        }).start();
    }

    /**
     * Each handled path reports one of two shapes: on success, the id, an empty error text and the
     * real limit-tracking flag; on failure, an empty id, an error text and false.
     */
    private void determineAdvertisingInfo() {
        Log.i(TAG, "determineAdvertisingInfo");
        if(getApplicationContext() != null) {
            try {
                // This call blocks while it contacts Play services, which is why it runs on the
                // thread started by requestAdvertisingInfo and not on the caller's.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                if (adInfo != null) {
                    callback.onAdvertisingIdentifierStatusReceived(adInfo.getId(), "", adInfo.isLimitAdTrackingEnabled());
                    Log.i(TAG, "AdvertisingIdClient Id=" + adInfo.getId() + ", isLimitAdTrackingEnabled=" + adInfo.isLimitAdTrackingEnabled());
                } else {
                    callback.onAdvertisingIdentifierStatusReceived("", "AdvertisingIdClient is null", false);
                    Log.i(TAG, "AdvertisingIdClient Exception: AdvertisingIdClient is null");
                }
            } catch (IOException e) {
                callback.onAdvertisingIdentifierStatusReceived("", e.toString(), false);
                Log.i(TAG, "AdvertisingIdClient Exception: " + e.toString());
            } catch (GooglePlayServicesNotAvailableException e) {
                callback.onAdvertisingIdentifierStatusReceived("", e.toString(), false);
                Log.i(TAG, "AdvertisingIdClient Exception: " + e.toString());
            } catch (GooglePlayServicesRepairableException e) {
                callback.onAdvertisingIdentifierStatusReceived("", e.toString(), false);
                Log.i(TAG, "AdvertisingIdClient Exception: " + e.toString());
            }
        } else {
            Log.i(TAG, "Context == null");
            callback.onAdvertisingIdentifierStatusReceived("", "ApplicationContext is null", false);
        }
    }

    /**
     * The context is looked up again on each call from whatever activity Unity currently holds.
     */
    private Context getApplicationContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    public UnityProxyListener getUnityProxyListener() {
        return callback;
    }

    public void setUnityProxyListener(UnityProxyListener callback) {
        this.callback = callback;
    }
}
