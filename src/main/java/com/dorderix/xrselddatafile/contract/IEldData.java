/*
 * Base contract shared by all ELD record types: serial number, timestamp, driver id, event code,
 * local time, sequence id, vehicle id, and float engine hours and odometer.
 */
package com.dorderix.xrselddatafile.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface IEldData
{
    long getSerialNumber();

    DTDateTime getTimeStamp();

    String getDriverId();

    int getEventCode();

    DTDateTime getLocalTime();

    int getSequenceId();

    String getEldVehicleId();

    float getEngineHours();

    float getOdometer();
}
