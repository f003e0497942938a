/*
 * Duty-status record extending IEldData. It adds record status and origin, location and comment,
 * stored data check, coordinates and their accuracy, malfunction and diagnostic flags, miles and
 * engine hours since engine on, editor SID and edit time, and attached IEldAttributes.
 */
package com.dorderix.xrselddatafile.contract;

import androidx.annotation.IntDef;

import com.dorderix.utility.datetime.DTDateTime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IEldDutyStatusData extends IEldData
{
    /**
     * Record status values 1 to 4, listed in the RecordStatus annotation below.
     */
    int STATUS_ACTIVE = 1;
    int STATUS_INACTIVE = 2;
    int STATUS_INACTIVE_REQUESTED = 3;
    int STATUS_INACTIVE_REJECTED = 4;

    /**
     * Record origin values 1 to 4, listed in the RecordOrigin annotation below.
     */
    int ORIGIN_AUTOMATIC = 1;
    int ORIGIN_DRIVER = 2;
    int ORIGIN_AUTHENTICATED_USER = 3;
    int ORIGIN_UNIDENTIFIED = 4;

    int getRecordStatus();

    int getRecordOrigin();

    byte getVehicleInfoAccuracy();

    String getLocation();

    String getComment();

    int getEventDataCheck();

    float getLatitude();

    float getLongitude();

    boolean getMalfunction();

    boolean getDiagnostic();

    float getMilesSinceEngineOn();

    float getEngineHoursSinceEngineOn();

    int getEldEventType();

    String getManualLocation();

    IEldAttributes getEldAttributes();

    short getMilesSinceLastValidCoordinate();

    long getEditedBySid();

    DTDateTime getEditedTime();

    /**
     * Source retention means these IntDef annotations only guide compile-time checks and are not
     * present at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATUS_ACTIVE, STATUS_INACTIVE, STATUS_INACTIVE_REQUESTED, STATUS_INACTIVE_REJECTED})
    @interface RecordStatus
    {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ORIGIN_AUTOMATIC, ORIGIN_DRIVER, ORIGIN_AUTHENTICATED_USER, ORIGIN_UNIDENTIFIED})
    @interface RecordOrigin
    {
    }
}
