/*
 * Stand-in for Google Play services maps (com.google.android.gms:play-services-maps), which no registry
 * here serves. A map renderer is not rebuilt: this keeps markers and the camera position in memory so
 * that the trip map code runs; it draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Where a camera move takes the map's centre. */
public final class CameraUpdate {
    final LatLng target;
    final float scrollX;
    final float scrollY;

    CameraUpdate(LatLng target, float scrollX, float scrollY) {
        this.target = target;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }
}
