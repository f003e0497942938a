package com.dorderix.driverlog.contract;

import com.dorderix.utility.datetime.DTDateTime;

import java.util.UUID;

/**
 * Event that allows driver's UVA events to be approved.
 */
public interface IHosAcceptedUnassignedActivityLogEntry extends IDriverLogEntry {

    /**
     * The unique identifier associating the accepted UVA with the UVA trip
     */
    UUID getUvaPairGuid();

    /**
     * The unique identifier associating the accepted UVA with the UVA trip
     */
    void setUvaPairGuid(UUID uvaPairGuid);
    /**
     * The event number being confirmed
     */
    long getEventNumber();

    /**
     * The event number being confirmed
     */
    void setEventNumber(long eventNumber);

    /**
     * The time when the original UVA event occurred
     */
    DTDateTime getGpsDateTime();

    /**
     * The time when the original UVA event occurred
     */
    void setGpsDateTime(DTDateTime dtDateTime);
}
