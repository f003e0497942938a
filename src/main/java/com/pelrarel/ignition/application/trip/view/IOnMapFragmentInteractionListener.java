/*
 * Callbacks reporting map load and missing or outdated Google Play services.
 */
package com.pelrarel.ignition.application.trip.view;

public interface IOnMapFragmentInteractionListener {
    void onGooglePlayServicesNotFound();

    void onGooglePlayServicesUpdateNeeded();

    void onMapLoaded();
}
