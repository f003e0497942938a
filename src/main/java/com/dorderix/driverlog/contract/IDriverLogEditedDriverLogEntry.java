/*
 * Log entry contract marking the begin (0) or end (1) of a log edit; BeginEnd limits values to
 * these two bytes.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IDriverLogEditedDriverLogEntry extends IDriverLogEntry
{
    byte FLAG_BEGIN = 0;
    byte FLAG_END = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FLAG_BEGIN, FLAG_END})
    @interface BeginEnd{}
}
