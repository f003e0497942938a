/*
 * Adds an action, duration, odometer, OS info, platform type and co-driver flag to the base
 * driver-log entry.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An {@link IDriverLogEntry} instance that represents a login or logout.
 */
public interface ILoginLogoutDriverLogEntry extends IDriverLogEntry{

    @IntDef({
            LOGOUT,
            LOGIN
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface Action{}

    public static final int LOGOUT = 0;
    public static final int LOGIN = 1;

    /**
     * The Action constants are LOGOUT 0 and LOGIN 1, but this getter carries no Action annotation,
     * so lint does not check its values.
     */
    int getAction();

    int getDuration();

    double getOdometer();

    String getOsInfo();

    int getPlatformType();

    boolean isCoDriver();
}
