/*
 * Holds a carrier motor vehicle's name and VIN in final fields, both fixed at construction and
 * returned by its getters.
 */
package com.dorderix.xrselddatafile.contract;

public class CarrierMotorVehicle implements ICarrierMotorVehicle
{
    private final String mName;
    private final String mVin;

    public CarrierMotorVehicle(String name, String vin)
    {
        mName = name;
        mVin = vin;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public String getVin()
    {
        return mVin;
    }
}
