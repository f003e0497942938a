/*
 * Contract for a violation driver-log entry carrying an int violation type and a rule id. The XTV
 * constants run from 0 to 18 with no gaps, and Type lists all nineteen for lint checking at source
 * level only. IViolationEndDriverLogEntry extends this contract, so it shares these constants and
 * getters.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IViolationDriverLogEntry extends IDriverLogEntry {
    /**
     * Values for {@link Type}:  | XTV_11H = 0;  | XTV_14H = 1;  | XTV_7D = 2;  | XTV_CAN_ACCUM_WORK_TIME = 3;
     * | XTV_CAN_DAILY_DRIVE_TIME = 4;  | XTV_CAN_DAILY_WORK_TIME = 5;  | XTV_CAN_DAILY_OFFDUTY = 6;  |
     * XTV_CAN_REQUIRED_OFFDUTY = 7;  | XTV_CAN_CYCLE2_RESTRICTION = 8;  | XTV_CAN_PC_DISTANCE_VIOLATION = 9;  |
     * XTV_NO_REST_BREAKS = 10;  | XTV_CAN_DEFERRAL_DRIVE_TIME = 11;  | XTV_CAN_DEFERRAL_OFFDUTY = 12;  |
     * XTV_CAN_DEFERRAL_DAY_1_MANDATORY_OFFDUTY = 13;  | XTV_CAN_DEFERRAL_DAY_2_MANDATORY_OFFDUTY = 14;  |
     * XTV_CAN_SPARE_OFFDUTY = 15;  | XTV_BIGDAY_16H = 16; | XTV_SPLIT_BERTH_SHORT_ONDUTY_18H = 17; | XTV_PASSENGER_SEAT_OFF_DUTY = 18;
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            // The listed order differs from numeric order, with XTV_NO_REST_BREAKS (10) last.
            // IntDef ignores order.
            XTV_11H,
            XTV_14H,
            XTV_7D,
            XTV_CAN_ACCUM_WORK_TIME,
            XTV_CAN_DAILY_DRIVE_TIME,
            XTV_CAN_DAILY_WORK_TIME,
            XTV_CAN_DAILY_OFFDUTY,
            XTV_CAN_REQUIRED_OFFDUTY,
            XTV_CAN_CYCLE2_RESTRICTION,
            XTV_CAN_PC_DISTANCE_VIOLATION,
            XTV_CAN_DEFERRAL_DRIVE_TIME,
            XTV_CAN_DEFERRAL_OFFDUTY,
            XTV_CAN_DEFERRAL_DAY_1_MANDATORY_OFFDUTY,
            XTV_CAN_DEFERRAL_DAY_2_MANDATORY_OFFDUTY,
            XTV_CAN_SPARE_OFFDUTY,
            XTV_BIGDAY_16H,
            XTV_SPLIT_BERTH_SHORT_ONDUTY_18H,
            XTV_PASSENGER_SEAT_OFF_DUTY,
            XTV_NO_REST_BREAKS
    })
    @interface Type {
    }

    /**
     * Equals the count of Type values and is one past the highest, 18. So an array of this length
     * has one slot per type, for example XTV_PASSENGER_SEAT_OFF_DUTY at index 18. A new type
     * numbered 19 would lie past its end unless this value grows.
     */
    public static final int MAX_VIOLATIONS = 19;

    @Type
    public int getType();

    public static final int XTV_11H = 0;
    public static final int XTV_14H = 1;
    public static final int XTV_7D = 2;
    public static final int XTV_CAN_ACCUM_WORK_TIME = 3;
    public static final int XTV_CAN_DAILY_DRIVE_TIME = 4;
    public static final int XTV_CAN_DAILY_WORK_TIME = 5;
    public static final int XTV_CAN_DAILY_OFFDUTY = 6;
    public static final int XTV_CAN_REQUIRED_OFFDUTY = 7;
    public static final int XTV_CAN_CYCLE2_RESTRICTION = 8;
    public static final int XTV_CAN_PC_DISTANCE_VIOLATION = 9;
    public static final int XTV_NO_REST_BREAKS = 10;
    public static final int XTV_CAN_DEFERRAL_DRIVE_TIME = 11;
    public static final int XTV_CAN_DEFERRAL_OFFDUTY = 12;
    public static final int XTV_CAN_DEFERRAL_DAY_1_MANDATORY_OFFDUTY = 13;
    public static final int XTV_CAN_DEFERRAL_DAY_2_MANDATORY_OFFDUTY = 14;
    public static final int XTV_CAN_SPARE_OFFDUTY = 15;
    public static final int XTV_BIGDAY_16H = 16;
    public static final int XTV_SPLIT_BERTH_SHORT_ONDUTY_18H = 17;
    public static final int XTV_PASSENGER_SEAT_OFF_DUTY = 18;

    /**
     * Int rule id, the same type that getPreRuleId and getNewRuleId use in rule change entries.
     */
    public int getRuleId();
}
