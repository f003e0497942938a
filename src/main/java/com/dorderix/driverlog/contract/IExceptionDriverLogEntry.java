/*
 * Contract for a driver-log entry carrying an exception as an int type code and a string value.
 * Type has SOURCE retention, so only lint checks it, and it restricts the code to the eight XT and
 * XTM constants.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An exception encountered in software.
 */
public interface IExceptionDriverLogEntry extends IDriverLogEntry{

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            XT_UNKNOWN,
            XTM_INSP_FAIL,
            XTM_NO_RT,
            XT_PAPERLOG,
            XT_APP_UPDATE_SUCCESS,
            XT_APP_UPDATE_FAIL,
            XT_RT_UPDATE_SUCCESS,
            XT_RELAY_SWAP_ALERT
    })
    @interface Type {
    }

    /**
     * The XTS codes are outside Type and reuse 1 and 2, the values of XTM_INSP_FAIL and XTM_NO_RT,
     * so an int alone does not show which family it came from.
     */
    public static final int XTS_RESTART_ODOM_DELTA = 1;
    public static final int XTS_RESTART_ODOM_UNK_END = 2;
    public static final int XT_UNKNOWN = 0;
    public static final int XTM_INSP_FAIL = 1;
    public static final int XTM_NO_RT = 2;
    public static final int XT_PAPERLOG = 3;
    public static final int XT_RT_UPDATE_SUCCESS = 4;
    public static final int XT_APP_UPDATE_SUCCESS = 5;
    public static final int XT_APP_UPDATE_FAIL = 6;
    public static final int XT_RELAY_SWAP_ALERT = 8;

    @Type
    int getExceptionType();

    String getExceptionValue();

}
