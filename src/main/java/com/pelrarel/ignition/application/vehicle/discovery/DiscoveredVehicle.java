/*
 * Immutable record of one scanned device accepted as a vehicle: its scan name, resolved vehicle
 * name, address and device type. Identity rests on the address alone, so equals and hashCode let a
 * list skip repeat sightings of the same device.
 */
package com.pelrarel.ignition.application.vehicle.discovery;

import com.dorderix.obc.contract.type.IObc.TelematicsDeviceType;
import com.dorderix.utility.StringUtils;

public class DiscoveredVehicle implements IDiscoveredVehicle
{
    private final String mFriendlyName;
    private final String mName;
    private final String mAddress;
    private final TelematicsDeviceType mDeviceType;

    public DiscoveredVehicle(String friendlyName, String name, String address, TelematicsDeviceType deviceType)
    {
        mFriendlyName = friendlyName;
        mName = name;
        mAddress = address;
        mDeviceType = deviceType;
    }

    @Override
    public String getFriendlyName()
    {
        return mFriendlyName;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public String getAddress()
    {
        return mAddress;
    }

    @Override
    public TelematicsDeviceType getDeviceType()
    {
        return mDeviceType;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only addresses are compared. A missing address on the other object is treated as an
        // empty string, so it matches only an instance whose own address is exactly empty.
        if (!(obj instanceof DiscoveredVehicle))
        {
            return false;
        }

        String objAddress = ((DiscoveredVehicle) obj).mAddress;

        if (!StringUtils.hasContent(objAddress))
        {
            objAddress = "";
        }

        return (objAddress.equals(mAddress));
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: a missing address hashes like an empty one.
        return StringUtils.hasContent(mAddress) ? mAddress.hashCode() : 0;
    }
}
