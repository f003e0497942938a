/*
 * Pairs an engine-state-change OBC entry with the driver id taken from the bus event. Both are
 * final fields, set once in the constructor and returned unchanged by the getters.
 */
package com.dorderix.busevents.contract.obc;

import com.dorderix.obc.contract.entry.EngineStateChangeObcEntry;
import com.dorderix.utility.StringUtils;

/**
 * EngineStateChangeReceived
 */
public class EngineStateChangeReceived
{
    private final EngineStateChangeObcEntry mEngineStateChangeObcEntry;
    private final String mDriverId;

    /**
     * Constructor.
     *
     * @param entry EngineStateChangeObcEntry
     * @param driverId The driver id pulled from the bus event
     */
    public EngineStateChangeReceived(EngineStateChangeObcEntry entry, String driverId)
    {
        mEngineStateChangeObcEntry = entry;
        mDriverId = driverId;
    }

    /**
     * @return EngineStateChangeObcEntry
     */
    public EngineStateChangeObcEntry getEngineStateChangeObcEntry()
    {
        return mEngineStateChangeObcEntry;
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
        // A null driver id goes through StringUtils.notNullStr before formatting, but the entry's
        // toString is called directly, so this method needs a non-null entry.
        return String.format("Driver ID: %1$s, Entry: %2$s", StringUtils.notNullStr(mDriverId), mEngineStateChangeObcEntry.toString());
    }
}
