/*
 * Contract for a decoded state change entry, combining the common entry header and vehicle info
 * with the current and previous states, the duplicate flag, a timestamped copy and diagnostic
 * text.
 */
package com.dorderix.obc.contract.entry;

import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.vehicle.contract.IVehicleInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface IHosStateChangeObcEntry extends IObcEntry, IVehicleInfo
{
    /**
     * Source-only marker whose values are the three state constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface HosState{}
    int HOS_STATE_UNKNOWN = 0;
    int HOS_STATE_DRIVING = 1;
    int HOS_STATE_STOPPED = 2;
    byte getCrrHosState();
    byte getPrevHosState();
    int getStateCode();
    float getOdometer();
    boolean isDuplicateEvent();
    void setDuplicateEvent(boolean bValue);

    /**
     * Returns a copy carrying the given time, or null when the copy fails.
     */
    IHosStateChangeObcEntry copyWithNewTimestamp(DTDateTime datetime);

    List<String> getDiagStrings();
}
