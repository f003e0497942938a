/*
 * Operating zone change record with date, time, editor SID, status and origin, coordinates and
 * their accuracy, the zone value, miles since the last valid coordinate, attached IEldAttributes
 * and a comment. It repeats several IEldData getters.
 */
package com.dorderix.xrselddatafile.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface IEldOperatingZoneChangeData extends IEldData
{
    DTDateTime getDate();

    DTDateTime getTime();

    long getEditedBySid();

    int getRecordStatus();

    int getRecordOrigin();

    byte getVehicleInfoAccuracy();

    float getLatitude();

    float getLongitude();

    int getOperatingZone();

    IEldAttributes getEldAttributes();

    short getMilesSinceLastValidCoordinate();

    int getEventCode() ;

    int getSequenceId();

    int getEldEventType();

    String getEldVehicleId();

    String getComment();
}
