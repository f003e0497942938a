/*
 * Turns the central malfunction manager's entry into at most one detected malfunction, and reports
 * it only when its timestamp is greater than the last one this instance reported. The remembered
 * timestamp persists across calls until reset sets it back to 0.
 */
package com.pelrarel.ignition.service.task;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.List;

public class DataRecordingMalfunctionCalculator implements IMalfunctionCalculator
{
    /**
     * The last reported time; it starts at 0 and is changed in place through setTime, never
     * replaced.
     */
    private final DTDateTime latestMalfunctionTimestamp;

    public DataRecordingMalfunctionCalculator()
    {
        latestMalfunctionTimestamp = new DTDateTime(0L);
    }

    @Override
    public List<DetectedMalfunctionInfo> calculateMalfunction(IDiagnosticMalfunctionObcEntry centralMalfunctionManagerEntry,
                                                              List<IDiagnosticMalfunctionObcEntry> fullCombinedList, DTDateTime minDiagnosticMalfunctionCutOffTimeForEngineStateDetection)
    {
        List<DetectedMalfunctionInfo> detectedMalfunctions = new ArrayList<>();


        // A null entry gives an empty list and leaves the remembered timestamp unchanged.
        if(centralMalfunctionManagerEntry == null)
        {
            return detectedMalfunctions;
        }

        IDiagnosticMalfunctionObcEntry mostCriticalStatusInAllEntries = centralMalfunctionManagerEntry;

        DetectedMalfunctionInfo malfunctionInfo = new DetectedMalfunctionInfo(mostCriticalStatusInAllEntries, mostCriticalStatusInAllEntries.getDateTime(), mostCriticalStatusInAllEntries.getStatus());

        DTDateTime storeTimestamp = malfunctionInfo.getTimestamp();
        // Example: with nothing reported yet the mark is 0, so an entry at 100 is returned and the
        // mark becomes 100; the same entry again returns an empty list, and one at 150 is
        // returned.
        if(storeTimestamp.isGreater(latestMalfunctionTimestamp))
        {
            detectedMalfunctions.add(malfunctionInfo);
            // The time value is copied into the owned object, so the entry's own timestamp object
            // is not kept.
            latestMalfunctionTimestamp.setTime(storeTimestamp.getTime());
        }

        return detectedMalfunctions;
    }

    @Override
    public void reset()
    {
        // Sets the mark back to 0, so the next non-null entry with a time greater than 0 is
        // reported again.
        latestMalfunctionTimestamp.setTime(0L);
    }
}
