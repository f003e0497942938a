/*
 * Declares lookups over a list of log entries. These are a binary search by time, which needs the
 * list ordered by time, the list's start date, and scans for an event type forward or backward
 * from a start index. The scans return either the entry itself or its index.
 */
package com.dorderix.driverlog.contract.util;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public interface IDriverLogEntrySearcher
{
    /**
     * fromIndex and toIndex bound the part of the list that is searched.
     */
    int binarySearch(List<IDriverLogEntry> entryList, int fromIndex, int toIndex, DTDateTime dateTime);

    DTDateTime getStartDate(List<IDriverLogEntry> entryList);

    IDriverLogEntry getDriverLogEntry(List<IDriverLogEntry> entryList, int eventType, int startIndex, boolean forward);

    int getDriverLogEntryIndex(List<IDriverLogEntry> entryList, int eventType, int startIndex, boolean forward);

    int getLastDriverLogEntryIndex(List<IDriverLogEntry> entryList, int eventType);

    /**
     * Same index scan as above, with a time argument added.
     */
    int getDriverLogEntryIndex(List<IDriverLogEntry> entryList, int eventType, DTDateTime time, int startIndex, boolean forward);
}
