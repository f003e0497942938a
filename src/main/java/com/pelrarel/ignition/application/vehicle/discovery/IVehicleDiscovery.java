/*
 * Contract for a vehicle scan. Listeners hear about each accepted vehicle and then get one finish
 * signal whose flag marks failure; destroy ends the scan and drops all listeners.
 */
package com.pelrarel.ignition.application.vehicle.discovery;

public interface IVehicleDiscovery
{
    void discover();
    void addOnDiscoverObcListener(OnVehicleDiscoveryListener listener);
    void removeOnDiscoverObcListener(OnVehicleDiscoveryListener listener);
    void cancelDiscovery();
    void destroy();

    interface OnVehicleDiscoveryListener
    {
        void onVehicleDiscovered(IDiscoveredVehicle discoveredVehicle);
        void onVehicleDiscoveryFinished(boolean failed);
    }
}
