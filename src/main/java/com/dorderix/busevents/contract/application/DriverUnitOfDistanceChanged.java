package com.dorderix.busevents.contract.application;

/**
 * Whether the driver's unit of distance preference is in KM or not (in miles)
 */
public class DriverUnitOfDistanceChanged
{

    public DriverUnitOfDistanceChanged(boolean isDriversUnitOfDistanceKm)
    {
        // True means kilometres; false means miles.
        mIsDriversUnitOfDistanceKm = isDriversUnitOfDistanceKm;
    }

    public boolean isDriversUnitOfDistanceKm()
    {
        return mIsDriversUnitOfDistanceKm;
    }

    private final boolean mIsDriversUnitOfDistanceKm;
}
