package com.dorderix.busevents.contract.application;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * An event sent to notify application layer provider that a unidentified-vehicle-activity OBC bundle has been discovered.
 */
public class UvaDiscovered
{
    /**
     * Not final. It holds the caller's DTDateTime reference directly, so a later change to that
     * object shows through getDiscoveredTime.
     */
    private DTDateTime mDiscoveredTime;

    /**
     * Constructor.
     *
     * @param discoveredTimeUtc The time that the discovery occurred, in UTC.
     */
    public UvaDiscovered(DTDateTime discoveredTimeUtc)
    {
        mDiscoveredTime = discoveredTimeUtc;
    }

    /**
     * @return The UTC time that the discovery occurred.
     */
    public DTDateTime getDiscoveredTime()
    {
        return mDiscoveredTime;
    }
}
