/*
 * Immutable name and serial-number pair, set once in the constructor and exposed through
 * IVehicleInfo.
 */
package com.pelrarel.ignition.common.inspect;

public class VehicleInfo implements IVehicleInfo
{
    private final String mName;
    private final long mSerialNumber;

    public VehicleInfo(String name, long serialNumber)
    {
        mName = name;
        mSerialNumber = serialNumber;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public long getSerialNumber()
    {
        return mSerialNumber;
    }

}
