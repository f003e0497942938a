package com.dorderix.hos.util;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;

/**
 * This class is used to contain a single driver log entry.
 */
public class DriverLogEntryHolder implements IDriverLogEntryHolder
{
    /**
     * Held log entry.
     */
    IDriverLogEntry driverLogEntry;

    /**
     * Replaces any previously held entry; null is stored as given.
     */
    @Override
    public void setEntry(IDriverLogEntry entry) {
        driverLogEntry = entry;
    }

    @Override
    public IDriverLogEntry getEntry()
    {
        return driverLogEntry;
    }

}
