/*
 * Read-only view of a vehicle found by a scan: scan name, resolved name, address and device type.
 */
package com.pelrarel.ignition.application.vehicle.discovery;

import com.dorderix.obc.contract.type.IObc.TelematicsDeviceType;

public interface IDiscoveredVehicle
{
    String getFriendlyName();
    String getName();
    String getAddress();
    TelematicsDeviceType getDeviceType();
}
