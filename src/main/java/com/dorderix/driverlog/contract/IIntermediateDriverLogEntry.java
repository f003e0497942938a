/*
 * Driver-log entry contract adding float latitude and longitude, a comment and a byte accuracy
 * code. EventCode limits that code to 1 for a normal location or 2 for a reduced one.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IIntermediateDriverLogEntry extends IDriverLogEntry{

    @IntDef({
            EVENT_CODE_NORMAL_LOCATION,
            EVENT_CODE_REDUCED_LOCATION
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface EventCode{}

    public static final int EVENT_CODE_NORMAL_LOCATION = 1;
    public static final int EVENT_CODE_REDUCED_LOCATION = 2;

    public float getLatitude();

    public float getLongitude();

    @EventCode
    public byte getVehicleInfoAccuracy();

    public String getComment();
}
