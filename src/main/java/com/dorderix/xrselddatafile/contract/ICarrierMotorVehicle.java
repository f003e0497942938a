/*
 * Read-only contract for a carrier vehicle's name and VIN.
 */
package com.dorderix.xrselddatafile.contract;

public interface ICarrierMotorVehicle
{
    String getName();

    String getVin();
}
