package com.dorderix.busevents.contract.application;

import com.dorderix.obc.contract.entry.DiagnosticMalfunctionObcEntry;
import com.dorderix.obc.contract.entry.EngineStateChangeObcEntry;

import java.util.List;

/**
 * An event sent by abstract OBC layer provider to the application layer provider with retrieved UDP entries (may be empty, but one is valid).
 */
public class UdpEntriesRetrieved
{
    /**
     * Both lists are stored and returned as given, with no copy or null check. A caller that
     * changes a list after posting changes what receivers see.
     */
    private final List<EngineStateChangeObcEntry> mRetrievedEscUdpEvents;
    private final List<DiagnosticMalfunctionObcEntry> mRetrievedDmUdpEvents;

    /**
     * Constructor.
     *
     * @param retrievedEscUdpEvents List of engine-state-change UDP events.
     * @param retrievedDmUdpEvents List of diagnostic-malfunction UDP events.
     */
    public UdpEntriesRetrieved(List<EngineStateChangeObcEntry> retrievedEscUdpEvents,
                               List<DiagnosticMalfunctionObcEntry> retrievedDmUdpEvents)
    {
        // An empty list is a valid value here. Receivers should check each list for emptiness
        // instead of treating it as a failure.
        mRetrievedEscUdpEvents = retrievedEscUdpEvents;
        mRetrievedDmUdpEvents = retrievedDmUdpEvents;
    }

    /**
     * @return The list of engine-state-change entries retrieved from the OBC.
     */
    public List<EngineStateChangeObcEntry> getRetrievedEscUdpEvents()
    {
        return mRetrievedEscUdpEvents;
    }

    /**
     * @return The list of diagnostic-malfunction entries retrieved from the OBC.
     */
    public List<DiagnosticMalfunctionObcEntry> getRetrievedDmUdpEvents()
    {
        return mRetrievedDmUdpEvents;
    }
}
