// Stand-in for Google Play services' advertising identifier client (no registry here serves it):
// one random identifier made once per run, limit-ad-tracking off. A test may make it throw.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String ID = UUID.randomUUID().toString();

    private static boolean playServicesAvailable = true;

    public static void setPlayServicesAvailable(boolean playServicesAvailable) {
        AdvertisingIdClient.playServicesAvailable = playServicesAvailable;
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Unlike Play services, this never rejects a main-thread call.
        if (!playServicesAvailable) {
            throw new GooglePlayServicesNotAvailableException();
        }
        return new Info();
    }

    public static final class Info {

        public String getId() {
            return ID;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
