/*
 * Event delivering a list of diagnostic/malfunction OBC entries together with a flag saying
 * whether they were retrieved in real time.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;

import java.util.List;

/**
 * This event represents that the DM entries list is ready.
 */
public class DiagnosticMalfunctionEntriesRetrieved
{
    private final List<DiagnosticMalfunctionObcEntry> mDmEventsReceived;
    private final boolean mRetrievedInRealtime;

    public DiagnosticMalfunctionEntriesRetrieved(List<DiagnosticMalfunctionObcEntry> entriesInInterval, boolean retrievedInRealtime)
    {
        // The list is stored by reference, not copied, so later changes made by the sender are
        // seen through getDiagnosticMalfunctionEventsReceived.
        mDmEventsReceived = entriesInInterval;
        mRetrievedInRealtime = retrievedInRealtime;
    }

    public List<DiagnosticMalfunctionObcEntry> getDiagnosticMalfunctionEventsReceived()
    {
        return mDmEventsReceived;
    }

    public boolean isRetrievedInRealtime()
    {
        return mRetrievedInRealtime;
    }
}
