package com.pelrarel.ignition.common.inspect;

/**
 * A vehicle's name and serial number, as listed in the Fleet.
 */
public interface IVehicleInfo
{
    String getName();

    long getSerialNumber();
}
