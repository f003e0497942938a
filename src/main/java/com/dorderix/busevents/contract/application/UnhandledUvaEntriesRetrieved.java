package com.dorderix.busevents.contract.application;

import com.dorderix.obc.contract.entry.HosEldObcEntry;

import java.util.List;

/**
 * An event sent by abstract OBC layer provider to the application layer provider with retrieved UVA entries (may be empty, but one is valid).
 */
public class UnhandledUvaEntriesRetrieved
{
    private final List<HosEldObcEntry> mUvaReceived;

    /**
     * Constructor.
     *
     * @param entries Present UVA entries received from the OBC
     */
    public UnhandledUvaEntriesRetrieved(List<HosEldObcEntry> entries)
    {
        // The list is kept by reference, not copied, and may be empty. An empty list still counts
        // as a valid retrieval.
        mUvaReceived = entries;
    }

    /**
     * @return Receive entries
     */
    public List<HosEldObcEntry> getUvaReceived()
    {
        return mUvaReceived;
    }
}
