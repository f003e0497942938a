/*
 * Driver-log entry contract giving a remaining time and the limit it concerns. The Type annotation
 * restricts that limit to DAILY_DUTY_TIME 1 or WEEKLY_DUTY_TIME 2.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IHosLowDutyTimeDriverLogEntry extends IDriverLogEntry{

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            DAILY_DUTY_TIME,
            WEEKLY_DUTY_TIME
    })
    @interface Type{}

    public static final int DAILY_DUTY_TIME = 1;
    public static final int WEEKLY_DUTY_TIME = 2;

    int getRemainingTime();

    @Type
    int getLowDutyTimeType();
}
