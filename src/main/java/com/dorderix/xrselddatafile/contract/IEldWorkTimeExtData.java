/*
 * Work time extension record with date, time, editor SID, status, event type, deferral status and
 * deferred time, origin, record sequence, attached IEldAttributes and vehicle id.
 */
package com.dorderix.xrselddatafile.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface IEldWorkTimeExtData extends IEldData
{
    DTDateTime getDate();

    DTDateTime getTime();

    long getEditedBySid();

    int getRecordStatus();

    int getEldEventType();

    byte getDeferralStatus();

    short getDeferredTime();

    short getOrigin();

    short getRecordSequence();

    IEldAttributes getEldAttributes();

    String getEldVehicleId();
}
