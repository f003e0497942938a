/*
 * Stand-in for Google Play services base (com.google.android.gms:play-services-base), which no
 * registry here serves. Only the status codes the trip map code compares.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private ConnectionResult() {
    }
}
