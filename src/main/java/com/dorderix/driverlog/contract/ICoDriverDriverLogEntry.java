package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Log entry for a co-driver logging in or out, switching seats, or being removed.
 */
public interface ICoDriverDriverLogEntry extends IDriverLogEntry
{
    /**
     * Source-only marker; the IsLogin and Type constants are ints, with no type checking at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CODRIVER_SWITCH_LOGOUT, CODRIVER_LOGIN})
    @interface IsLogin{}

    /**
     * Entry indicates that driver/co-driver is no longer logged into the system
     */
    int CODRIVER_SWITCH_LOGOUT = 0;

    /**
     * Entry indicates that driver/co-driver has logged into the system
     */
    int CODRIVER_LOGIN = 1;

    /**
     * SWITCH_TO_SECONDARY has the same value, 0, as CODRIVER_SWITCH_LOGOUT; getTypeFlag and
     * getIsLoginFlag must not be confused.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SWITCH_TO_SECONDARY, SWITCH_TO_PRIMARY, REMOVED})
    @interface Type{}

    /**
     * Entry indicates that driver is no longer in primary seat
     */
    int SWITCH_TO_SECONDARY = 0;

    /**
     * Entry indicates that driver is back in primary seat
     */
    int SWITCH_TO_PRIMARY = 1;

    /**
     * Entry indicates that Co-Driver is removed, so not longer an active Co-Driver
     */
    int REMOVED = 2;

    @IsLogin
    int getIsLoginFlag();
    /**
     * Both identifiers are declared non-null; implementations must supply a value, even an empty
     * one.
     */
    @NonNull String getUuid();
    @NonNull String getCoDid();
    @Type
    public int getTypeFlag();
    boolean coDriverRemoved();
    @Nullable String getComment();
}
