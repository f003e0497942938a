package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IDutyStatusDriverLogEntry extends IDriverLogEntry
{
    /**
     * OdometerMode refers to constants declared further down in this interface.
     */
    @IntDef({OMODE_UNKNOWN, OMODE_MANUAL, OMODE_AUTO})
    @Retention(RetentionPolicy.SOURCE)
    @interface OdometerMode{}

    /**
     * getMode returns a DSMODE value, while getOdometer is separate from the OMODE values.
     */
    int getDutyStatus();
    int getMode();
    float getOdometer();
    boolean isAutoChanged();
    boolean isLocationAutoFilled();
    String getEditRemark();
    String getDutyStatusChangeCommentOne();
    String getDutyStatusChangeCommentTwo();
    int getDutyTimeOffset();
    byte getVehicleInfoAccuracy();
    void setDutyStatusChangeCommentOne(String comment);
    void setDutyStatusChangeCommentTwo(String comment);
    /**
     * The UVA setters group the login and logout entries of one unattended vehicle set.
     */
    void setLocationAutoFilled(boolean autofilled_location);
    //UvaClusterId representing the cluster of UVA login, logout entries belonging to the same set.
    void setUvaPairGuid(String uvaClusterId);
    //If this entry is first UVA login of the UVA set.
    void setUvaStart(boolean start);
    boolean isUvaChanged();

    /**
     * Each event code marks the end of the named status, not its start.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({EVENT_CODE_OFFDUTY, EVENT_CODE_SLEEPER, EVENT_CODE_DRIVE, EVENT_CODE_ONDUTY})
    @interface EventCode{}

    /**
     * Entry indicates that driver has ended OFFDUTY status
     */
    int EVENT_CODE_OFFDUTY = 1;

    /**
     * Entry indicates that driver has ended SLEEPER status
     */
    int EVENT_CODE_SLEEPER = 2;

    /**
     * Entry indicates that driver has ended DRIVE status
     */
    int EVENT_CODE_DRIVE = 3;

    /**
     * Entry indicates that driver has ended ONDUTY status
     */
    int EVENT_CODE_ONDUTY = 4;

    // constants defining duty status mode
    int DSMODE_UNKNOWN = 0x0;
    int DSMODE_MANUAL  = 0x1;   // Driver initiated
    int DSMODE_AUTO    = 0x2;   // Engine on starts drive
    int DSMODE_UVA     = 0x4;   // Driverless operations status change

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DSMODE_UNKNOWN, DSMODE_MANUAL, DSMODE_AUTO, DSMODE_UVA})
    @interface DutyStatusMode{}

    boolean isAutomaticDrivingDutyStatusChange();

    // constants defining odometer mode
    int OMODE_UNKNOWN = 0x0;
    int OMODE_MANUAL  = 0x1;
    int OMODE_AUTO    = 0x2;
    int getRecordOrigin();
    String getUvaPairGuid();
    boolean isUvaStart();

}
