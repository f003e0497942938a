/*
 * Delay entry contract: delay id, start time, state code, planned-stop byte, and stop and trip
 * ids.
 */
package com.dorderix.driverlog.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface IDelayDriverLogEntry extends IDriverLogEntry
{
    long getDelaySid();
    DTDateTime getBeginTime();
    int getStateCode();
    byte getIsPlannedStop();
    long getStopSID();
    long getTripActualSID();
}
