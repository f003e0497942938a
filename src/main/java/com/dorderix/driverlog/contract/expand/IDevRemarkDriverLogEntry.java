package com.dorderix.driverlog.contract.expand;

import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;

/**
 * Interface for a base Development Remark log entry
 */
public interface IDevRemarkDriverLogEntry extends IRemarkDriverLogEntry {
    /**
     * Development remark type value for a start of day remark, as returned by getDevRemarkType.
     */
    int DEV_REMARK_TYPE_START_OF_DAY = 1;

    int getDevRemarkType();
    /**
     * Reports whether this remark marks the start of the company day.
     */
    boolean isStartOfCompanyDayRemark();
}
