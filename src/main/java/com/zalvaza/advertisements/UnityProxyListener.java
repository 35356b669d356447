package com.zalvaza.advertisements;

/**
 * Implemented by the game (Unity's AndroidJavaProxy) and handed in with
 * NativeAdvertisements.setUnityProxyListener, it receives the advertising identifier or the error.
 */
public interface UnityProxyListener {

    /**
     * On success error is empty; on failure advertisingId is empty.
     */
    void onAdvertisingIdentifierStatusReceived(String advertisingId, String error, boolean limitAdTrackingEnabled);
}
