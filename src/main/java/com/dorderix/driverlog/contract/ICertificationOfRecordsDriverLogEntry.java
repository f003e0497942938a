/*
 * Log entry contract for certifying records, exposing the local certification date, its time zone
 * offset and a comment, plus two numeric limits.
 */
package com.dorderix.driverlog.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface ICertificationOfRecordsDriverLogEntry extends IDriverLogEntry
{
    public static final int MAX_CERTIFICATION_NUMBER = 9;
    public static final int ALREADY_CERTIFIED_CERTIFICATION_DEFAULT_NUMBER = 2;

    int getTimeZoneOffset();
    DTDateTime getLocalCertificationDate();
    String getComment();
}
