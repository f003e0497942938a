/*
 * Stand-in for Google Play services maps (com.google.android.gms:play-services-maps), which no registry
 * here serves. A map renderer is not rebuilt: this keeps markers and the camera position in memory so
 * that the trip map code runs; it draws nothing.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
