/*
 * Maps a scanned device's name and address to a selectable vehicle.
 */
package com.pelrarel.ignition.application.vehicle.discovery;

public interface IDiscoveredVehicleValidator
{
    IDiscoveredVehicle getVehicleForDiscoveredDevice(String friendlyName, String address);
}
