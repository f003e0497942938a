package com.dorderix.busevents.contract.application;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * An event sent to notify application layer provider that a user-defined-parameters OBC bundle has been discovered.
 */
public class UdpDiscovered
{
    /**
     * Not final, unlike the other event fields in this package. It keeps the caller's DTDateTime
     * reference as passed, with no copy and no null check.
     */
    private DTDateTime mDiscoveredTime;

    /**
     * Constructor.
     *
     * @param discoveredTimeUtc The time that the discovery occurred, in UTC.
     */
    public UdpDiscovered(DTDateTime discoveredTimeUtc)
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
