package com.dorderix.busevents.contract.application;

import androidx.annotation.NonNull;

/**
 * Event signalling that login for a driver has completed
 */
public class DriverLoginCompleted
{
    /**
     * Driver ID must not be null, per the annotation.
     */
    public DriverLoginCompleted(@NonNull String driverId) {mDriverId = driverId;}

    /**
     * Access ID for driver who has completed login
     * @return  Driver ID of driver who has completed log in
     */
    public String getDriverId(){return mDriverId;}

    private String mDriverId;
}
