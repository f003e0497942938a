package com.dorderix.obc.contract.entry;

import java.util.List;

/**
 * Holds the UvaHosEldObcEvents objects to be processed by the data model for UvaHosEldObcEntryCapture
 */
public class UvaHosEldObcEventsToProcess
{
    /**
     * The three lists are fixed at construction and each may be empty, never null.
     */
    final List< HosEldObcEntry > mUvaObcEventsToCreateDisconnectedEvents;

    final List< HosEldObcEntry > mUvaObcEventsToDeactivateDisconnectedEvents;

    final List< HosEldObcEntry > mUvaObcEventsToBeRejected;

    /**
     * The getters hand out the unmodifiable copies, so callers cannot add or remove entries; a
     * later change to the caller's own list is not seen here.
     */
    public List< HosEldObcEntry > getUvaObcEventsToCreateDisconnectedEvents()
    {
        return mUvaObcEventsToCreateDisconnectedEvents;
    }

    public List< HosEldObcEntry > getUvaObcEventsToDeactivateDisconnectedEvents()
    {
        return mUvaObcEventsToDeactivateDisconnectedEvents;
    }

    public List< HosEldObcEntry > getUvaObcEventsToBeRejected()
    {
        return mUvaObcEventsToBeRejected;
    }

    /**
     * Constructs a wrapper for lists of data model specific HosEldEvents so they can be processed.
     *
     * @param   createDisconnectedEvents List of UvaHosEldObcEvents which will result in HosEldEvent that needs to be created on the data model
     * @param   deactivateDisconnectedEvents List of UvaHosEldObcEvents
     * @param   rejected List of rejected UvaHosEldObcEvents
     */
    public UvaHosEldObcEventsToProcess(
            List< HosEldObcEntry > createDisconnectedEvents,
            List< HosEldObcEntry > deactivateDisconnectedEvents,
            List< HosEldObcEntry > rejected )
    {
        // Make immutable copies so they can't be modified
        mUvaObcEventsToCreateDisconnectedEvents = List.copyOf( createDisconnectedEvents );
        // List.copyOf rejects a null list or a null element with NullPointerException, so every
        // entry passed in must be non-null; an empty list gives an empty copy.
        mUvaObcEventsToDeactivateDisconnectedEvents = List.copyOf( deactivateDisconnectedEvents );
        mUvaObcEventsToBeRejected = List.copyOf( rejected );
    }
}
