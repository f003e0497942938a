/*
 * Pairs an HOS state-change OBC entry with the driver id taken from the bus event. Both are final,
 * set once by the constructor, and the getters return them unchanged.
 */
package com.dorderix.busevents.contract.obc;

import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.utility.StringUtils;

/**
 * HosStateChangeEntryReceived
 */
public class HosStateChangeEntryReceived
{
    private final IHosStateChangeObcEntry mHosStateChangeObcEntry;
    private final String mDriverId;
    
    /**
     * Constructor.
     *
     * @param entry IHosStateChangeObcEntry
     * @param driverId The driver id pulled from the bus event
     */
    public HosStateChangeEntryReceived(IHosStateChangeObcEntry entry, String driverId)
    {
        mHosStateChangeObcEntry = entry;
        mDriverId = driverId;
    }

    /**
     * @return IHosStateChangeObcEntry
     */
    public IHosStateChangeObcEntry getHosStateChangObcEntry()
    {
        return mHosStateChangeObcEntry;
    } 

    /**
     * @return Driver id
     */
    public String getDriverId()
    {
        return mDriverId;
    }

    @Override
    public String toString()
    {
        // Unlike the engine-state event, a null entry is allowed here and rendered as an empty
        // string. For example, a null entry with driver id "7" gives "Driver ID: 7, Entry: ".
        return String.format("Driver ID: %1$s, Entry: %2$s", StringUtils.notNullStr(mDriverId), mHosStateChangeObcEntry == null ? "" : mHosStateChangeObcEntry.toString());
    }
}
