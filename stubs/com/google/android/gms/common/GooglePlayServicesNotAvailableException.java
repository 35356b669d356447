// Stand-in: Google Play services.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
