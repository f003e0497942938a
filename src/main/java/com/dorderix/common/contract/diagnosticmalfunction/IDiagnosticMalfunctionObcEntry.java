/*
 * One diagnostic or malfunction event from the OBC. It carries a code and sub-code, active or
 * cleared status, time, odometer, engine hours and GPS position. It also holds serial and event
 * numbers, a previously-sent flag and raw bytes, and it extends the UDP flag contract.
 */
package com.dorderix.common.contract.diagnosticmalfunction;

import androidx.annotation.IntDef;

import com.dorderix.utility.datetime.DTDateTime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Interface for one OBC Diagnostic/Malfunction event.
 */
public interface IDiagnosticMalfunctionObcEntry extends IUdpObcEntry
{
    @IntDef(value = {CODE_MISSING,
            DATA_RECORDING_INTERNAL_STORAGE,
            DATA_RECORDING_EXTERNAL_STORAGE,
            DATA_RECORDING_APPLICATION_MEMORY,
            ENGINE_SYNC_LOSS_OF_DATA_BUS,
            ENGINE_SYNC_LOSS_OF_ENGINE_SPEED,
            ENGINE_SYNC_LOSS_OF_ROAD_SPEED,
            OTHER_BLUETOOTH,
            OTHER_PLM_FROM_MALFUNCTION,
            OTHER_INVALID_OBC_SWAP,
            OTHER_UNSUPPORTED_OBC_VERSION,
            DATA_RECORDING_MALF,
            DATA_TRANSFER_MALF,
            TIMING_COMPLIANCE_MALF,
            OTHER_MALF,
            POWER_DATA_DIAG})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Code {};
    int CODE_MISSING = 0x00;
    /**
     * Sub-code values repeat across groups: 0x01 is shared by DATA_RECORDING_INTERNAL_STORAGE,
     * ENGINE_SYNC_LOSS_OF_DATA_BUS, OTHER_BLUETOOTH and OTHER_INVALID_OBC_SWAP, so a sub-code has
     * to be read together with its code.
     */
    int DATA_RECORDING_INTERNAL_STORAGE = 0x01;
    int DATA_RECORDING_EXTERNAL_STORAGE = 0x02;
    int DATA_RECORDING_APPLICATION_MEMORY = 0x04;
    /**
     * Engine sync sub-codes each use one distinct bit, from 0x01 up to 0x10.
     */
    int ENGINE_SYNC_LOSS_OF_DATA_BUS = 0x01;
    int ENGINE_SYNC_LOSS_OF_ENGINE_SPEED = 0x02;
    int ENGINE_SYNC_LOSS_OF_ROAD_SPEED = 0x04;
    int ENGINE_SYNC_LOSS_OF_TOTAL_VEHICLE_DISTANCE = 0x08;
    int ENGINE_SYNC_LOSS_OF_TOTAL_ENGINE_HOURS = 0x10;
    int OTHER_BLUETOOTH = 0x01;
    int OTHER_PLM_FROM_MALFUNCTION = 0x02;
    int OTHER_INVALID_OBC_SWAP = 0x01;
    int OTHER_UNSUPPORTED_OBC_VERSION = 0x04;
    /**
     * Malfunction codes 0x52, 0x53, 0x54, 0x4F and the three below are all distinct from the
     * diagnostic codes.
     */
    int DATA_RECORDING_MALF = 0x52;
    int DATA_TRANSFER_MALF = 0x53;
    int TIMING_COMPLIANCE_MALF = 0x54;
    int OTHER_MALF = 0x4F;

    int ENGINE_SYNCHRONIZATION_MALF = 0x45;
    int POSITION_COMPLIANCE_MALF = 0x4C;
    int POWER_COMPLIANCE_MALF = 0x50;
    /**
     * Diagnostic codes run consecutively from 0x31 to 0x36, and none of them equals a malfunction
     * code.
     */
    int POWER_DATA_DIAG = 0x31;
    int ENGINE_SYNCHRONIZATION_DATA_DIAG = 0x32;
    int MISSING_REQUIRED_DATA_ELEMENTS_DIAG = 0x33;
    int DATA_TRANSFER_DIAG = 0x34;
    int UVA_DATA_DIAG = 0x35;
    int OTHER_DIAG = 0x36;
    /**
     * Unlike the other diagnostic codes, this one is 0x01, the same value as several sub-codes.
     */
    int POSITION_MONITORING_DIAG = 0x01;

    /**
     * Power reboot values are the single bits 0x1, 0x2 and 0x4, so any combination OR-ed together
     * stays distinguishable.
     */
    int POWER_TRUCK_ON_AT_START_OF_REBOOT = 0x1;
    int POWER_TRUCK_ON_AT_END_OF_REBOOT = 0x2;
    int POWER_TRUCK_OFF_AT_START_AND_END_OF_REBOOT = 0x4;

    @IntDef(value = {EVENT_CLEARED, EVENT_ACTIVE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status { }
    /**
     * Status is a two-value flag: 0 once the event has cleared, 1 while it is active.
     */
    int EVENT_CLEARED = 0x0;
    int EVENT_ACTIVE = 0x01;

    @IntDef(value = {NEW_EVENT, PREVIOUSLY_SENT_EVENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PreviouslySentFlag { }
    /**
     * 0 marks a new event, 1 an event already reported.
     */
    int NEW_EVENT = 0;
    int PREVIOUSLY_SENT_EVENT = 1;

    int NO_SUB_CODE = 0x0;

    float getTotalEngineHours();
    float getOdometer();
    DTDateTime getDateTime();
    float getGpsLatitude();
    float getGpsLongitude();
    long getSerialNumber();
    /**
     * These annotated returns tie values to the IntDef sets above; with SOURCE retention only lint
     * checks them, not the runtime.
     */
    @PreviouslySentFlag int getPreviouslySentFlag();
    long getEventNumber();
    @Code int getCode();
    @Status int getStatus();
    int getSubCode();
    int getEventType();
    int getJurisdiction();
    int getTimeSinceLastTotalVehicleDistance();
    int getTimeSinceLastTotalEngineHours();
    byte[] getBytes();


    /**
     * These are the only mutators: event number, time, code and sub-code can be reassigned, and
     * every other field is read-only through this interface.
     */
    void setEventNumber(long eventNumber);
    void setDateTime(DTDateTime dateTime);
    void setCode(int code);
    void setSubCode(int subCode);

    boolean hasBeenSentToHost();


}
