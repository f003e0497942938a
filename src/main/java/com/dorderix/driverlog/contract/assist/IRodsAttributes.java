package com.dorderix.driverlog.contract.assist;

import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;

/**
 * Attributes persisted for the ROD (Record of Duty) Status of a driver log entry.
 */
public interface IRodsAttributes {

    /**
     * Helps retrieve the driver's hours since engine turned on.
     */
    float getHoursSinceEngineOn();

    /**
     * Paired with getHoursSinceEngineOn; both are floats, so fractional hours and miles are kept.
     */
    float getMilesSinceEngineOn();

    /**
     * Helps set the driver's hours since engine was turn on.
     *
     * @param hoursSinceEngineOn hours since engine were on.
     */
    void setHoursSinceEngineOn(float hoursSinceEngineOn);

    /**
     * Helps set the driver's miles since engine was turn on.
     *
     * @param milesSinceEngineOn miles since engine was on.
     */
    void setMilesSinceEngineOn(float milesSinceEngineOn);

    /**
     * Calculates the event data check for the {@link IEldDutyStatusData}.
     *
     * @param eldStatuses {@link IEldDutyStatusData}.
     * @param driverId    id of the driver whose ELD event data check is used.
     */
    void calculateEventCheckData(IEldDutyStatusData eldStatuses, String driverId);

    /**
     * Get the Event Data Check from the Driver Log Entry event data check.
     */
    short getEventDataCheck();

    /**
     * A short, matching getEventDataCheck; it can also overwrite a value computed by
     * calculateEventCheckData.
     */
    void setEventDataCheck(short eventDataCheck);

    /**
     * Retrieve the number of miles since the last valid coordinate was computed.
     *
     * @return miles since last valid coordinates
     */
    short getMileSinceLastValidCoordinate();

    /**
     * Set the number of miles since the last valid coordinates.
     *
     * @param mileSinceLastValidCoordinate miles since last valid coordinates
     */
    void setMileSinceLastValidCoordinate(short mileSinceLastValidCoordinate);

    /**
     * Diagnostic and malfunction are separate flags with their own setters, so an entry can have
     * both set.
     */
    boolean isDiagnostic();

    /**
     * Toggle whether the entry is diagnostic or not.
     *
     * @param diagnostic true if the entry is diagnostic.
     */
    void setDiagnostic(boolean diagnostic);

    /**
     * Independent of isDiagnostic; setting one flag does not change the other.
     */
    boolean isMalfunction();

    /**
     * Toggle whether the entry is malfunction or not.
     *
     * @param malfunction true if the entry is malfunction.
     */
    void setMalfunction(boolean malfunction);
}
