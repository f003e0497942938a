package com.dorderix.driverlog.contract;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * Event that represents a user arriving at a stop.
 */
public interface IStopArrivalDriverLogEntry extends IDriverLogEntry {

    public long getTripSid();

    public long getStopSid();

    public String getStopUuid();

    /**
     * @return 1 if planned stop else 0
     */
    public byte getIsPlannedStop();

    public boolean isManualArrived();

    /**
     * Set when this arrival is matched to an operation; getMatchedWithOp() reads it back.
     */
    public void setMatchedWithOp(boolean matched);

    public boolean getMatchedWithOp();

    public float getOdometer();

    public String getStopName();


    /**
     * Total fuel used when the driver arrived.
     */
    public float getTotalFuelUsed();

    /**
     * Determines whether the user arrived at a planned site.
     */
    public boolean isArrivedInPlannedSite();

    /**
     * Site id entered by hand at the stop.
     */
    public String getManualSiteId();

    /**
     * Changes timestamp at which event occurred.
     */
    @Override
    public void setTimestamp(DTDateTime timestamp);
}
