package com.dorderix.driverlog.contract.assist;

import android.content.Context;

import androidx.annotation.IntDef;

import com.dorderix.driverlog.contract.R;

import java.lang.annotation.Retention;

import static java.lang.annotation.RetentionPolicy.SOURCE;

/**
 * Abstract class to conveniently identify various duty statuses.
 */
public abstract class DutyStatus {

    /**
     * Type of duties
     */
    public static final int OFFDUTY = 0;
    /**
     * Values 0 to 3 form the contiguous range that isValid checks, so a new status must keep that
     * range contiguous or isValid must change.
     */
    public static final int SLEEPER = 1;
    public static final int DRIVE = 2;
    public static final int ONDUTY = 3;
    /**
     * The short names the HOS screens use for the same statuses.
     */
    public static final int OFF = OFFDUTY;
    public static final int SB = SLEEPER;
    public static final int DR = DRIVE;
    public static final int ON = ONDUTY;
    public static final int INVALID_DUTY = 4;
    /**
     * Equals INVALID_DUTY, so it counts the four real statuses and can size arrays indexed by
     * status.
     */
    public static final int NBRDUTYSTATUSES = INVALID_DUTY;

    /**
     * Returns a short symbol string of a specific driver duty status.
     *
     * @param status driver duty status
     * @return short symbol string based on duty status
     */
    public static String getSymbol(@Type int status) {
        // Values outside 0 to 3, including INVALID_DUTY, give "??" instead of an exception.
        switch (status) {
            case OFFDUTY:
                return "OFF";
            case SLEEPER:
                return "SB";
            case DRIVE:
                return "D";
            case ONDUTY:
                return "ON";
            default:
                return "??";
        }
    }

    /**
     * Returns a string representing the name of the supplied driver duty status.
     *
     * @param status driver duty status
     * @return String representing the duty status.
     */
    public static String getName(@Type int status) {
        switch (status) {
            case OFFDUTY:
                return "Off Duty";
            case SLEEPER:
                return "Sleeper Berth";
            case DRIVE:
                return "Drive";
            case ONDUTY:
                return "On Duty";
            default:
                return "??";
        }
    }

    /**
     * Determines if the duty status is valid. Returns 0 if not.
     *
     * @param status duty status
     * @return duty status
     */
    @Type
    public static int validDutyStatus(@Type int status) {
        // Invalid input becomes OFFDUTY, so callers cannot tell an invalid status from a real off
        // duty status.
        if (isValid(status)) {
            return status;
        } else {
            return OFFDUTY;
        }
    }

    /**
     * Returns true if the duty status is Drive or On-Duty, which are types of Work.
     *
     * @param status value in question
     */
    public static boolean isWork(@Type int status) {
        // Normalising first makes an invalid status count as off duty, so it is never work.
        switch (validDutyStatus(status)) {
            case OFFDUTY:
            case SLEEPER:
                return false;
            case DRIVE:
            case ONDUTY:
                return true;
            default:
                // Cannot be reached after normalisation; kept so the switch covers every value.
                return false;
        }
    }

    /**
     * Returns true if the status is not a work status (i.e. OffDuty or Sleeper)
     *
     * @param status desired status
     * @return true if not a work status
     */
    public static boolean isBreak(@Type int status) {
        // Because invalid statuses map to OFFDUTY, isBreak returns true for any value outside 0 to
        // 3.
        return !isWork(status);
    }

    /**
     * Returns true if the supplied duty status is On or Off.
     *
     * @param status duty status
     * @return true if status is On or Off Duty
     */
    public static boolean isOnOrOff(@Type int status) {
        // An invalid status normalises to OFFDUTY and so returns true here.
        switch (validDutyStatus(status)) {
            case OFFDUTY:
            case ONDUTY:
                return true;
            case SLEEPER:
            case DRIVE:
            default:
                return false;
        }
    }

    /**
     * Returns true if the supplied duty status is Drive or Sleeperberth.
     *
     * @param status duty status
     * @return true if status is Drive or Sleeperberth
     */
    public static boolean isDriveOrSleeperBerth(@Type int status) {
        // Invalid statuses return false here because isOnOrOff treats them as off duty.
        return !isOnOrOff(status);
    }

    /**
     * Returns a string representation of a duty status event.
     *
     * @param context Application Context
     * @param status  desired an event code
     * @return human readable string of event code
     */
    public static String toString(Context context, int status) {
        // Unlike getSymbol, this never shows "??": every status that is not drive, sleeper or on
        // duty, including invalid ones, falls through to the off duty text.
        switch (status) {
            case DutyStatus.DRIVE:
                return context.getString(R.string.eld_event_title_duty_status_drive);
            case DutyStatus.SLEEPER:
                return context.getString(R.string.eld_event_title_duty_status_sleeper);
            case DutyStatus.ONDUTY:
                return context.getString(R.string.eld_event_title_duty_status_on);
            default:
                break;
        }

        return context.getString(R.string.eld_event_title_duty_status_off);
    }

    /**
     * Returns duty type.
     *
     * @return duty type
     */
    public static int getType(@Type int status) {
        // Unlike validDutyStatus, an unknown value maps to INVALID_DUTY rather than OFFDUTY, so
        // callers can still detect it.
        switch (status) {
            case DutyStatus.OFFDUTY:
                return DutyStatus.OFFDUTY;

            case DutyStatus.SLEEPER:
                return DutyStatus.SLEEPER;

            case DutyStatus.DRIVE:
                return DutyStatus.DRIVE;

            case DutyStatus.ONDUTY:
                return DutyStatus.ONDUTY;

            default:
                return DutyStatus.INVALID_DUTY;
        }
    }

    /**
     * Identifies whether the declared duty status is valid.
     * Valid values are: OFFDUTY, SLEEPER, DRIVE and ONDUTY.
     *
     * @param status declared duty status
     * @return true if the declared duty status is valid; false if not
     */
    public static boolean isValid(int status) {
        // Relies on OFFDUTY through ONDUTY being consecutive; INVALID_DUTY (4) falls outside the
        // range.
        return status >= OFFDUTY && status <= ONDUTY;
    }

    /**
     * INVALID_DUTY is allowed by the annotation even though isValid rejects it.
     */
    @IntDef({OFFDUTY, SLEEPER, DRIVE, ONDUTY, INVALID_DUTY})
    @Retention(SOURCE)
    public @interface Type {
    }
}
