/*
 * Cycle change record with its own date and time, editor SID, cycle used, record status and
 * origin, and event type. It repeats the event code, sequence id and vehicle id getters from
 * IEldData.
 */
package com.dorderix.xrselddatafile.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface IEldCycleChangeData extends IEldData
{
    DTDateTime getDate();

    DTDateTime getTime();

    long getEditedBySid();

    int getCycleChangeUsed();

    int getSequenceId();

    int getEventCode();

    int getRecordStatus();

    int getRecordOrigin();

    int getEldEventType();

    String getEldVehicleId();
}
