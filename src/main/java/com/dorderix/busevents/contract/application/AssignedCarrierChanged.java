/*
 * Event reporting that a driver was given a new carrier from a start date, with a flag marking
 * changes that came from the host.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.utility.datetime.DTDateTime;

public class AssignedCarrierChanged
{
    private final String mDriverId;
    private final String mNewCarrierId;
    private final DTDateTime mStartDate;
    private final boolean mFromHost;

    /**
     * No argument is validated; nulls and any start date are stored as given.
     */
    public AssignedCarrierChanged(String driverId, String newCarrierId, DTDateTime startDate, boolean fromHost)
    {
        mDriverId = driverId;
        mNewCarrierId = newCarrierId;
        mStartDate = startDate;
        mFromHost = fromHost;
    }

    public String getDriverId()
    {
        return mDriverId;
    }

    public String getNewCarrierId()
    {
        return mNewCarrierId;
    }

    public DTDateTime getStartDate()
    {
        return mStartDate;
    }

    public boolean isFromHost() { return mFromHost; }
}
