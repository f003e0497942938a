/*
 * Event carrying only the ID of the driver whose active carriers changed; it holds no carrier data
 * itself.
 */
package com.dorderix.busevents.contract.application;

public class ActiveCarriersChanged
{
    private final String mDriverId;

    public ActiveCarriersChanged(String driverId)
    {
        mDriverId = driverId;
    }

    public String getDriverId()
    {
        return mDriverId;
    }
}
