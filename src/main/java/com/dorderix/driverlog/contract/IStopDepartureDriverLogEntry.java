package com.dorderix.driverlog.contract;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * Event that represents a user Departing from a stop.
 */
public interface IStopDepartureDriverLogEntry extends IDriverLogEntry {

    public long getTripSid();

    public long getStopSid();

    public String getStopUuid();

    /**
     * @return 1 if planned stop else 0
     */
    public byte getIsPlannedStop();

    public boolean isManualDeparted();

    /**
     * Set when this departure is matched to an operation; getMatchedWithOp() reads it back.
     */
    public void setMatchedWithOp(boolean matched);
    public boolean getMatchedWithOp();

    public float getOdometer();

    public String getStopName();


    public float getTotalFuelUsed();

    public String getManualSiteId();

    /**
     * Changes timestamp at which event occurred.
     */
    @Override
    public void setTimestamp(DTDateTime timestamp);
}
