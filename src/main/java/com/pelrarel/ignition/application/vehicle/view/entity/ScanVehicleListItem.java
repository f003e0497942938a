/*
 * Wraps a discovered vehicle so a list adapter can label it through toString.
 */
package com.pelrarel.ignition.application.vehicle.view.entity;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.vehicle.discovery.IDiscoveredVehicle;

public class ScanVehicleListItem {
    private final IDiscoveredVehicle mVehicle;

    public ScanVehicleListItem(final IDiscoveredVehicle vehicle)
    {
        mVehicle = vehicle;
    }

    public IDiscoveredVehicle getVehicle()
    {
        return mVehicle;
    }

    @Override
    public String toString()
    {
        // Labels fall back from the name to the friendly name to the address plus the device type
        // in parentheses. For example, with no names, address A and type T give "A (T)".
        if (StringUtils.hasContent(mVehicle.getName()))
        {
            return mVehicle.getName();
        }
        else if (StringUtils.hasContent(mVehicle.getFriendlyName()))
        {
            return mVehicle.getFriendlyName();
        }
        else
        {
            return mVehicle.getAddress() + " (" + mVehicle.getDeviceType() + ")";
        }
    }
}
