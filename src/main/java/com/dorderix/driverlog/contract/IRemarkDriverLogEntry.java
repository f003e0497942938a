/*
 * Contract for a remark driver-log entry that is also a drop/hook entry. It holds an int remark
 * type and subtype, free text, and helpers for developer and DVIR hook/drop remarks. The DET
 * constants are the type codes. RemarkType lists eighteen of them for lint, but getRemarkType
 * itself carries no annotation, so lint checks none of its callers.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IRemarkDriverLogEntry extends IDriverLogEntry, IDropHookDriverLogEntry {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            DET_USR_LOCATION,
            DET_USR_INPUT,
            DET_DEV_TYPE,
            DET_BEGINNING_OF_BIG_RESET,
            DET_ON_DUTY_AS_BREAK,
            DET_CO_DRIVER_OFF_DUTY_IN_PASSENGER_SEAT,
            DET_PAPER_LOG_MODE_START,
            DET_PAPER_LOG_MODE_END,
            DET_PAPER_LOG_MODE_START_ACCEPTED,
            DET_PAPER_LOG_MODE_END_ACCEPTED,
            DET_DECLINED_BIG_RESET,
            DET_VEHICLE_SAFETY_CONFIRMATION,
            DET_CAN_INVALID_DEFERRAL,
            DET_CAN_EXEMPTION,
            DET_START_OF_DAY_CHANGE,
            DET_DVIR_TRAILER_HOOK,
            DET_DVIR_TRAILER_DROP,
            DET_ERODS_FILE_TRANSFER
    })
    @interface RemarkType{}

    @Retention(RetentionPolicy.SOURCE)
    @interface RemarkSubType{}

    /**
     * The ASSIST_TYPE codes, 10000 and 10001, lie far above every DET code, the highest of which
     * is 163.
     */
    public static final int ASSIST_TYPE_USR_LOCATION = 10000;
    public static final int ASSIST_TYPE_USR_INPUT = 10001;
    public static final int DET_USR_LOCATION = 1;
    public static final int DET_USR_INPUT = 2;
    public static final int DET_BEGINNING_OF_BIG_RESET = 4;
    public static final int DET_CO_DRIVER_OFF_DUTY_IN_PASSENGER_SEAT = 5;
    public static final int DET_CO_DRIVER_AOBRD_VEHICLE_ASSOCIATION_BEGIN = 15;
    public static final int DET_DEV_TYPE = 99;
    public static final int DET_CUSTOMER_DEFINED = 3;
    public static final int DET_ON_DUTY_AS_BREAK = 11;

    public static final int DET_PAPER_LOG_MODE = 7;
    /**
     * These two are bytes. 100 and 101 fit under the byte maximum of 127 and widen to int when
     * compared with getRemarkType. DET_PAPER_LOG_MODE_START_ACCEPTED (102) and END_ACCEPTED (103)
     * are plain ints.
     */
    public static final byte DET_PAPER_LOG_MODE_START = 100;
    public static final byte DET_PAPER_LOG_MODE_END = 101;
    public static final int DET_PAPER_LOG_MODE_START_ACCEPTED = 102;
    public static final int DET_PAPER_LOG_MODE_END_ACCEPTED = 103;
    public static final int DET_DECLINED_BIG_RESET = 8;
    public static final int DET_VEHICLE_SAFETY_CONFIRMATION = 9;
    public static final int DET_CAN_INVALID_DEFERRAL = 10;
    public static final int DET_CAN_EXEMPTION = 17;
    public static final int DET_START_OF_DAY_CHANGE = 14;
    /**
     * RemarkType includes the separate hook (130) and drop (131) codes but not
     * DET_DVIR_TRAILER_HOOK_DROP (13).
     */
    public static final int DET_DVIR_TRAILER_HOOK = 130;
    public static final int DET_DVIR_TRAILER_DROP = 131;
    public static final int DET_DVIR_TRAILER_HOOK_DROP = 13;
    /**
     * RemarkType contains none of the HOS exempt codes (120, 121, 12), the ERODS result codes (160
     * to 163) or the CAN deferral cancel codes (110 to 113). Of the ERODS group it lists only
     * DET_ERODS_FILE_TRANSFER (16).
     */
    public static final int DET_HOS_EXEMPT_START = 120;
    public static final int DET_HOS_EXEMPT_END = 121;
    public static final int DET_HOS_EXEMPT_VEHICLE = 12;
    public static final int DET_ERODS_FILE_TRANSFER = 16;
    public static final int DET_ERODS_FILE_TRANSFER_WEB_SERVICES_FAILURE = 161;
    public static final int DET_ERODS_FILE_TRANSFER_WEB_SERVICES_SUCCESS = 160;
    public static final int DET_ERODS_FILE_TRANSFER_E_MAIL_SUCCESS = 162;
    public static final int DET_ERODS_FILE_TRANSFER_E_MAIL_FAILURE = 163;
    public static final int DET_CAN_DEFERRAL_CANCEL_DAY1_OFFDUTY = 110;
    public static final int DET_CAN_DEFERRAL_CANCEL_DAY2_OFFDUTY = 111;
    public static final int DET_CAN_DEFERRAL_CANCEL_DAY2_TOTAL_DRIVE_TIME = 112;
    public static final int DET_CAN_DEFERRAL_CANCEL_DAY2_TOTAL_OFFDUTY = 113;

    public int getRemarkType();

    public int getRemarkSubType();

    /**
     * Comment or text.
     */
    public String getText();

    public boolean isDevRemark();

    public boolean isDvirHookDropTrailerRemark();

    public String getTrailerIdForHookDropRemark();
}
