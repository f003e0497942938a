/*
 * Login or logout record that repeats the vehicle id and driver id getters from IEldData.
 */
package com.dorderix.xrselddatafile.contract;

public interface IEldLoginLogoutData extends IEldData
{
    String getEldVehicleId();

    String getDriverId();
}
