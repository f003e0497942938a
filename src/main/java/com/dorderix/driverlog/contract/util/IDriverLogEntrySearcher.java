package com.dorderix.driverlog.contract.util;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

/**
 * Search helpers over a list of log entries, which binary search needs sorted by time.
 */
public interface IDriverLogEntrySearcher
{
    /**
     * The index argument bounds where the search in the list begins.
     */
    int binarySearch(List<IDriverLogEntry> entries, int logType, int index, DTDateTime timestamp);

    DTDateTime getStartDate(List<IDriverLogEntry> entries);

    IDriverLogEntry getDriverLogEntry(List<IDriverLogEntry> entries, int index, int logType, boolean isCycleDay);

    int getDriverLogEntryIndex(List<IDriverLogEntry> entries, int index, int logType, boolean isCycleDay);

    /**
     * Finds the last entry in the list that has the given log type.
     */
    int getLastDriverLogEntryIndex(List<IDriverLogEntry> entries, int logType);

    int getDriverLogEntryIndex(List<IDriverLogEntry> entries, int logType, DTDateTime time, int startIndex, boolean isPrimaryDriver);
}
