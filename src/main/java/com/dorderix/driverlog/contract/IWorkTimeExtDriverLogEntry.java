package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;

import static java.lang.annotation.RetentionPolicy.SOURCE;

/**
 * Interface that defines the Work Time extension log entry.
 */
public interface IWorkTimeExtDriverLogEntry extends IDriverLogEntry {

    /**
     * Work time extension types.
     */
    int WTX_ADV_CONDITION = 0x0000;
    /**
     * Type codes are consecutive from 0, so WTX_ADV_CONDITION shares the value 0 with
     * OIL_WAIT_START and CAN_OFF_DUTY_DEFERRAL_DAY_1; the meaning of a value depends on which
     * field holds it.
     */
    int WTX_BIG_DAY = 0x0001;
    int WTX_EMERGENCY = 0x0002;
    int WTX_OILFIELD_WAIT = 0x0003;
    int WTX_CAN_OFF_DUTY_DEFERRAL = 0x0004;

    // ACD Work Time Detail Reason Codes.
    int ACD_RAIN = 0x0001;
    /**
     * ACD reason codes start at 1, while OIL_WAIT_END is also 1; a detail value is only readable
     * together with the entry type.
     */
    int ACD_SNOW = 0x0002;
    int ACD_ICE = 0x0003;
    int ACD_FOG = 0x0004;
    int ACD_OTHER = 0x0005;

    // Oilfield Wait start and end Detail Codes:
    // OIL_WAIT_START --> Wait Start
    // OIL_WAIT_END --> Wait End
    int OIL_WAIT_START = 0x0000;
    /**
     * Detail accepts both the ACD and oilfield wait codes, so 1 may mean ACD_RAIN or OIL_WAIT_END
     * depending on the type.
     */
    int OIL_WAIT_END = 0x0001;

    // Origin Codes:
    // ORIGIN_WTE_AUTO: The event was auto-generated.
    // ORIGIN_WTE_DRIVER: A driver specifically originated this entry.
    // ORIGIN_WTE_AUTHENTICATED_USER: An authenticated user originated this entry (on behalf
    // of the driver).
    // ORIGIN_WTE_UNIDENTIFIED: The user originated this entry but is unidentified.
    short ORIGIN_WTE_AUTO = 1;
    /**
     * Origin codes start at 1 and are shorts; 0 is not a listed origin.
     */
    short ORIGIN_WTE_DRIVER = 2;
    short ORIGIN_WTE_AUTHENTICATED_USER = 3;
    short ORIGIN_WTE_UNIDENTIFIED = 4;

    /**
     * Short, matching the return type of getDeferredTime.
     */
    short DEFAULT_DEFERRAL_TIME = 0;

    /**
     * Deferral day choices count from 0, whereas the DEFERRAL_STATUS bytes count from 1 with 0
     * meaning none; DAY_1 here is 0 but DEFERRAL_STATUS_DAY_1 is 1, so the two sets cannot be
     * swapped for each other.
     */
    int CAN_OFF_DUTY_DEFERRAL_DAY_1 = 0;
    int CAN_OFF_DUTY_DEFERRAL_DAY_2 = 1;
    int CAN_OFF_DUTY_DEFERRAL_DAY_NONE = 2;

    /**
     * DeferralStatus has no IntDef list, so the annotation alone does not restrict values;
     * isDeferralStatusValid is the check for these three.
     */
    byte DEFERRAL_STATUS_NONE = 0;
    byte DEFERRAL_STATUS_DAY_1 = 1;

    byte DEFERRAL_STATUS_DAY_2 = 2;

    /**
     * Returns the work time extension type.
     */
    @Type
    int getType();

    /**
     * Returns the string comment for the selected work time option.
     */
    String getComment();

    /**
     * Identifies the Work Time Detail Codes for ACD (Adverse Condition). Work time extension
     * can also contain Oil Field Wait Start/End detail codes.
     *
     */
    @Detail
    int getDetail();

    /**
     * Returns true if an Off Duty Deferral event (i.e. Type == WTX_CAN_OFF_DUTY_DEFERRAL)
     */
    boolean isOffDutyDeferral();

    /**
     * Returns the deferred time.
     */
    short getDeferredTime();

    /**
     * Returns the source of the work time entry.
     *
     * @return Work Time origin
     */
    @Origin
    short getOrigin();

    /**
     * Returns the deferral status.
     *
     * @return deferral status
     */
    @DeferralStatus
    byte getDeferralStatus();

    /**
     * Identifies whether the deferral status is valid.
     *     Valid values are: DEFERRAL_STATUS_NONE, DEFERRAL_STATUS_DAY_1 and DEFERRAL_STATUS_DAY_2.
     *
     * @param deferralStatus Deferral status value
     * @return true if the deferral status is valid; false if not
     */
    boolean isDeferralStatusValid(int deferralStatus);

    /**
     * Annotation to represent the Work Time Entry Event Detail Codes.
     */
    @IntDef({ACD_RAIN, ACD_SNOW, ACD_ICE, ACD_FOG, ACD_OTHER,
        OIL_WAIT_START, OIL_WAIT_END})
    @Retention(SOURCE)
    @interface Detail {
    }

    /**
     * Annotation to represent the Work Time Entry Event Reason Codes.
     */
    @IntDef({WTX_ADV_CONDITION, WTX_BIG_DAY, WTX_EMERGENCY, WTX_OILFIELD_WAIT})
    @Retention(SOURCE)
    @interface Type {
    }

    /**
     * Annotation to represent the Work Time Driver Origination Codes.
     */
    @IntDef({ORIGIN_WTE_AUTO, ORIGIN_WTE_DRIVER, ORIGIN_WTE_AUTHENTICATED_USER, ORIGIN_WTE_UNIDENTIFIED})
    @Retention(SOURCE)
    @interface Origin {
    }

    /**
     * Annotation to represent the Deferral Status Codes.
     */
    @Retention(SOURCE)
    @interface DeferralStatus {
    }

}
