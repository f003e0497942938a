package com.dorderix.driverlog.util;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntrySearcher;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public class DriverLogEntrySearcher implements IDriverLogEntrySearcher
{
    /**
     * {@inheritDoc}
     */
    @Override
    public int binarySearch(List<IDriverLogEntry> entryList, int fromIndex, int toIndex, DTDateTime dateTime)
    {
        int low = fromIndex;
        int high = toIndex;

        while (low < high)
        {
            // The list must be sorted by timestamp, ascending, for this to be correct.
            int middle = (low + high) / 2;
            IDriverLogEntry driverLogEntry = entryList.get(middle);
            if (dateTime.isLess(driverLogEntry.getTimestamp()))
            {
                high = middle;
            }
            else
            {
                if (dateTime.isGreater(driverLogEntry.getTimestamp()))
                {
                    low = middle + 1;
                }
                else
                    return middle;
            }
        }

        // A miss returns the negated insertion point, e.g. an insert at 3 gives -3; an insert at 0
        // gives 0, which cannot be told apart from a hit at index 0.
        return -low;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDriverLogEntry getDriverLogEntry(List<IDriverLogEntry> entryList, int eventType, int startIndex, boolean forward)
    {
        int index = getDriverLogEntryIndex(entryList, eventType, startIndex, forward);
        // Only -1 means not found here, matching getDriverLogEntryIndex.
        if (index != -1)
        {
            return entryList.get(index);
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDriverLogEntryIndex(List<IDriverLogEntry> entryList, int eventType, int startIndex, boolean forward)
    {
        return getDriverLogEntryIndex(entryList, eventType, null, startIndex, forward);
    }

    /**
     * Retrieves the last driver log entry of a given type from the provided list.
     * @param entryList the list of driver log entry objects to search
     * @param eventType the event type to search for
     * @return the index in the list of the last driver log entry whose type matches the specified type
     */
    @Override
    public int getLastDriverLogEntryIndex(List<IDriverLogEntry> entryList, int eventType)
    {
        // -99 starts the search from the end of the list
        return getDriverLogEntryIndex(entryList, eventType, null, -99, false);
    }

    /**
     * Gets the date that the driver log starts.
     * @param entryList the list of driver log entry objects to search
     * @return the date that the driver log starts
     */
    @Override
    public DTDateTime getStartDate(List<IDriverLogEntry> entryList)
    {
        // first non-deleted entry of any event type (20)
        IDriverLogEntry firstEntry = getDriverLogEntry(entryList, 20, -99, true);
        DTDateTime startDate;
        if (firstEntry != null)
        {
            startDate = firstEntry.getTimestamp();
        }
        else
        {
            startDate = IDriverLog.DEFAULT_DATE_TIME;
        }

        return startDate;
    }

    /**
     * Retrieves the next/previous driver log entry object of a given type from the provided list.
     * @param entryList the list of driver log entry objects to search
     * @param eventType the event type to search for, or 20 for any event type
     * @param dateTime if not null, the search stops at the first non-deleted entry whose timestamp differs from it
     * @param startIndex the starting index of the search, or -99 to start at the beginning (forward) or the end (backward).
     * @param forward {@code true} if searching forward; otherwise, {@code false}.
     * @return the index in the list of the found driver log entry whose type matches the specified type and whose
     * timestamp equals <i>dateTime</i> when given. If no match is found then the method will return -1.
     */
    @Override
    public int getDriverLogEntryIndex(List<IDriverLogEntry> entryList, int eventType, DTDateTime dateTime, int startIndex, boolean forward)
    {
        int index;
        int increment = (forward) ? 1 : -1;
        // -99 is a sentinel that means start at one end; any other negative start returns -1.
        if (startIndex == -99)
        {
            if (forward)
            {
                startIndex = 0;
            }
            else
            {
                // For an empty list this gives -1, which the bounds check below turns into a -1
                // result.
                startIndex = entryList.size() - 1;
            }
        }

        if (startIndex < 0 || startIndex >= entryList.size()) return -1;

        for (index = startIndex; index >= 0 && index < entryList.size(); index += increment)
        {
            IDriverLogEntry entry = entryList.get(index);
            // Deleted entries are skipped, and they do not end a timestamp-bounded search.
            if (entry instanceof IDriverLogEntryEdit && ((IDriverLogEntryEdit) entry).isDeleted())
                continue;
            else if ((dateTime != null) && (!dateTime.isEq(entry.getTimestamp())))
                return -1;
            else if ((eventType == 20) || (entry.getEventType() == eventType))
                return index;
        }

        return -1;
    }
}
