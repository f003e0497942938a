package com.dorderix.driverlog.contract;

/**
 * Marker contract for a driver-log entry kind that adds no members.
 */
public interface ITripInboundMessageLinkDriverLogEntry extends IDriverLogEntry{
}
