/*
 * Mutable holder for a vehicle id and VIN, both null until their setters are called.
 */
package com.dorderix.driverlog.assist;

import com.dorderix.driverlog.contract.assist.IVehicleUsed;

/**
 * Holder for vehicle data.
 */
public class VehicleUsed implements IVehicleUsed {
    private String mVehicleId;
    private String mVin;

    @Override
    public String getVehicleId() {
        return mVehicleId;
    }

    @Override
    public String getVin() {
        return mVin;
    }

    public void setVehicleId(String vehicleId) {
        mVehicleId = vehicleId;
    }

    public void setVin(String vin) {
        mVin = vin;
    }
}
