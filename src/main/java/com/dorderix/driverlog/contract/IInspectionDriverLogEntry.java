/*
 * Contract for a vehicle or trailer inspection driver-log entry. It also extends
 * IDropHookDriverLogEntry, so getTrailerPlate and getTrailerName override super-interface members.
 * Several attributes are int codes whose allowed values are grouped by IntDef annotations with
 * SOURCE retention. Lint checks these annotations, and they are gone at run time. Boolean helpers
 * sit beside some of the codes, such as isFailedInspection beside getFailed.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import com.dorderix.common.contract.inspect.ITrailer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IInspectionDriverLogEntry extends IDriverLogEntry, IDropHookDriverLogEntry {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            // Mode lists the INSP_TYPE values 0 for mid, 1 for pre and 2 for post, so on
            // getInspType it admits just those three.
            INSP_TYPE_MID,
            INSP_TYPE_PRE,
            INSP_TYPE_POST
    })
    @interface Mode{}

    /**
     * Fail, Safe and Hazmat all use 1 for yes and 0 for no. So a code of 0 reads as passed in
     * getFailed but as not safe in getSafe.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            INSP_FAIL_YES,
            INSP_FAIL_NO
    })
    @interface Fail{}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            VEH_SAFE_YES,
            VEH_SAFE_NO
    })
    @interface Safe{}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            HAZ_YES,
            HAZ_NO
    })
    @interface Hazmat{}

    /**
     * Only 0 means not acknowledged. Both 1 and 2 mean acknowledged and differ only in
     * availability, so a test for acknowledgement must accept either.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            LAST_INSP_NOT_ACK,
            LAST_INSP_YES_AVAILABLE,
            LAST_INSP_YES_UNAVAILABLE
    })
    @interface AckFlag{}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            VEH_TYPE_UNK,
            VEH_TYPE_VEHICLE,
            VEH_TYPE_TRAILER
    })
    @interface VehicleType{}

    /**
     * VehicleType and Type admit the same three VEH_TYPE values: 0 unknown, 1 vehicle and 2
     * trailer. Type marks getTrailerType and VehicleType marks getVehicleType.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            VEH_TYPE_UNK,
            VEH_TYPE_VEHICLE,
            VEH_TYPE_TRAILER
    })
    @interface Type{}

    public static final int INSP_TYPE_MID = 0;
    public static final int INSP_TYPE_PRE = 1;
    public static final int INSP_TYPE_POST = 2;

    public static final int INSP_FAIL_YES = 1;
    public static final int INSP_FAIL_NO = 0;

    public static final int VEH_SAFE_YES = 1;
    public static final int VEH_SAFE_NO = 0;

    public static final int HAZ_YES = 1;
    public static final int HAZ_NO = 0;

    public static final int LAST_INSP_NOT_ACK = 0;
    public static final int LAST_INSP_YES_AVAILABLE = 1;
    public static final int LAST_INSP_YES_UNAVAILABLE = 2;

    public static final int VEH_TYPE_UNK = 0;
    public static final int VEH_TYPE_VEHICLE = 1;
    public static final int VEH_TYPE_TRAILER = 2;

    public static final byte INSP_MODE_INTERNAL = 0;
    public static final byte INSP_MODE_EXTERNAL = 1;

    /**
     * Inspection mode.
     */
    @Mode
    public byte getMode();

    /**
     * Inspection type.
     */
    @Mode
    public int getInspType();

    public boolean isMidInspection();

    public boolean isPreInspection();

    public boolean isPostInspection();

    /**
     * Duration.
     */
    public int getDuration();

    /**
     * Inspection pass/fail.
     */
    @Fail
    public int getFailed();

    /**
     * Checks failed being set to Inspection Fail yes.
     */
    public boolean isFailedInspection();

    /**
     * Vehicle safe to operate.
     */
    @Safe
    public int getSafe();

    /**
     * Driver says contains hazardous material.
     */
    @Hazmat
    public int getHazardous();

    /**
     * Last inspection unacknowledged flag.
     */
    @AckFlag
    public int getLastInspAck();

    public double getOdometer();

    /**
     * Trailer number.
     */
    public String getTrailerId();

    /**
     * Trailer plate.
     */
    @Override
    public String getTrailerPlate();

    /**
     * Trailer state.
     */
    public String getTrailerState();

    /**
     * Note about inspection.
     */
    public String getNote();

    /**
     * Rule id.
     */
    public int getRuleId();

    /**
     * The record type (veh, trailer, unk).
     */
    @VehicleType
    public int getVehicleType();

    /**
     * The record type (veh, trailer, unk).
     */
    public boolean isVehicle();

    /**
     * The record type (veh, trailer, unk).
     */
    public boolean isTrailer();

    public ITrailer getTrailer();
    @Override
    public String getTrailerName();

    /**
     * The record type (veh, trailer, unk).
     */
    @Type
    public int getTrailerType();

    public String getRtBdAddr();
}
