/*
 * Contract for diagnostic and malfunction log entries that also extends IDiagnosticMalfunction. It
 * exposes the event code, state code, diagnostic or malfunction code and subcode, and nullable ELD
 * attributes. It also exposes position, odometer and engine hours.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunction;
import com.dorderix.xrselddatafile.contract.IEldAttributes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IDiagnosticMalfunctionDriverLogEntry extends IDriverLogEntry, IDiagnosticMalfunction
{
    /**
     * Codes pair logged and cleared events: 1 and 2 for malfunctions, 3 and 4 for diagnostics;
     * EventCode limits getEventCode to these four at lint time.
     */
    int EVENT_CODE_MALFUNCTION_LOGGED = 1;
    int EVENT_CODE_MALFUNCTION_CLEARED = 2;
    int EVENT_CODE_DIAGNOSTIC_LOGGED = 3;
    int EVENT_CODE_DIAGNOSTIC_CLEARED = 4;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({EVENT_CODE_MALFUNCTION_LOGGED, EVENT_CODE_MALFUNCTION_CLEARED,
            EVENT_CODE_DIAGNOSTIC_LOGGED, EVENT_CODE_DIAGNOSTIC_CLEARED})
    @interface EventCode{}

    /**
     * Required-data field ids, numbered 1 to 15; RequiredData is declared with flag = true, so
     * lint also accepts them combined with bitwise operators.
     */
    int LATITUDE_AND_LONGITUDE = 1;
    int LOCATION = 2;
    int EVENT_CODE = 3;
    int TIMESTAMP = 4;
    int ODOMETER = 5;
    int ENGINE_HOURS = 6;
    int ELAPSED_MILES = 7;
    int ELAPSED_ENGINE_HOURS = 8;
    int DISTANCE = 9;
    int ANNOTATION = 10; //For this we need to have an annotation OR defaulted in to the DM object.
    int VEHICLE_VIN = 11;
    int TIME_DEFERRED = 12;
    int TIME_DEFERRED_STATUS = 13;
    int CYCLE_VALUE = 14;
    int OPERATING_ZONE = 15;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = { LATITUDE_AND_LONGITUDE, LOCATION, EVENT_CODE,
            TIMESTAMP, ODOMETER, ENGINE_HOURS, ELAPSED_MILES, ELAPSED_ENGINE_HOURS, DISTANCE, ANNOTATION, VEHICLE_VIN, TIME_DEFERRED,
            TIME_DEFERRED_STATUS, CYCLE_VALUE, OPERATING_ZONE}, flag = true)
    @interface RequiredData{}


    /**
     * Zero lies outside the 1 to 15 field ids and stands for no missing attribute.
     */
    int NO_MISSING_ATTRIBUTES = 0;

    String getComment();
    @EventCode
    int getEventCode();
    int getStateCode();
    char getDiagnosticMalfunctionCode();
    int getDiagnosticMalfunctionSubCode();
    @Nullable IEldAttributes getEldAttributes();
    float getLat();
    float getLon();
    float getOdometer();
    float getEngineHours();
}
