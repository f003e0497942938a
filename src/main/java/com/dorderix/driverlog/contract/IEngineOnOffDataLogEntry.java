package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import com.dorderix.xrselddatafile.contract.IEldAttributes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Driver log entry class that holds engine on/off events
 */
public interface IEngineOnOffDataLogEntry extends IDriverLogEntry
{
    /**
     * Codes 1 and 2 are power-up events and codes 3 and 4 are power-down events; within each pair
     * the second code means reduced location precision.
     */
    int EVENT_CODE_POWER_UP_NORMAL_LOCATION = 1;
    int EVENT_CODE_POWER_UP_REDUCED_LOCATION = 2;
    int EVENT_CODE_POWER_DOWN_NORMAL_LOCATION = 3;
    int EVENT_CODE_POWER_DOWN_REDUCED_LOCATION = 4;
    
    @IntDef({EVENT_CODE_POWER_UP_NORMAL_LOCATION, EVENT_CODE_POWER_UP_REDUCED_LOCATION,
        EVENT_CODE_POWER_DOWN_NORMAL_LOCATION, EVENT_CODE_POWER_DOWN_REDUCED_LOCATION})
    @Retention(RetentionPolicy.SOURCE)
    @interface EventCode{}

    /**
     * Gets the ELD attributes associated with the engine event.
     * @return IEldAttributes The ELD attributes.
     */
    IEldAttributes getEldAttributes();

    /**
     * Return engine on event
     * @return - is engine on
     */
    boolean isEngineOn();

    /**
     * Get text for its event code
     * @param eventCode - event code
     * @return - string representation if exists
     */
    String getEventCodeString(int eventCode);

    /**
     * Setter for replacing the faked dl entry has sequence number 0, which is bounded to be read by RoDS reading logic
     */
    void setRecordSequence(long recordSequence);
}
