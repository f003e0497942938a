/*
 * Stand-in for Google Play services base (com.google.android.gms:play-services-base), which no
 * registry here serves. Play services are not on this device; the maps stand-in in this folder takes
 * their place, so the check answers that it can be used.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
