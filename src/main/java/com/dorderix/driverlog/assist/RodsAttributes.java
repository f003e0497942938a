/*
 * Mutable holder for engine-relative miles and hours, miles since the last valid coordinate,
 * malfunction and diagnostic flags, and an event data check value. The copy constructor duplicates
 * all six fields. calculateEventCheckData fills the check value by resolving
 * IEldEventDataCheckManager from the container, taking the checker for the given driver and
 * applying it to the duty status data.
 */
package com.dorderix.driverlog.assist;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.assist.IRodsAttributes;
import com.dorderix.driverlog.contract.util.IEldEventDataCheckManager;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;

public class RodsAttributes implements IRodsAttributes
{
    private float mMilesSinceEngineOn;
    private float mHoursSinceEngineOn;
    /**
     * A short, so it can only hold -32768 to 32767.
     */
    private short mMileSinceLastValidCoordinate;
    private boolean mMalfunction;
    private boolean mDiagnostic;

    /**
     * Filled by calculateEventCheckData through a narrowing cast; a computed value outside the
     * short range keeps only its low 16 bits, so 40000 becomes -25536.
     */
    private short mEventDataCheck;

    /**
     * These values match Java's field defaults; they are written out so a fresh instance reads as
     * all zero and false.
     */
    public RodsAttributes()
    {
        mMilesSinceEngineOn = 0.0F;
        mHoursSinceEngineOn = 0.0F;
        mMileSinceLastValidCoordinate = 0;
        mMalfunction = false;
        mDiagnostic = false;
        mEventDataCheck = 0;
    }

    /**
     * Reads the source's private fields directly, so it takes only a non-null concrete
     * RodsAttributes, not any IRodsAttributes.
     */
    public RodsAttributes(RodsAttributes oldEldAttributes)
    {
        mMilesSinceEngineOn = oldEldAttributes.mMilesSinceEngineOn;
        mHoursSinceEngineOn = oldEldAttributes.mHoursSinceEngineOn;
        mMileSinceLastValidCoordinate = oldEldAttributes.mMileSinceLastValidCoordinate;
        mMalfunction = oldEldAttributes.mMalfunction;
        mDiagnostic = oldEldAttributes.mDiagnostic;

        mEventDataCheck = oldEldAttributes.mEventDataCheck;
    }

    @Override
    public float getMilesSinceEngineOn() {
        return mMilesSinceEngineOn;
    }

    @Override
    public void setMilesSinceEngineOn(float milesSinceEngineOn) {
        mMilesSinceEngineOn = milesSinceEngineOn;
    }

    @Override
    public float getHoursSinceEngineOn() {
        return mHoursSinceEngineOn;
    }

    @Override
    public void setHoursSinceEngineOn(float hoursSinceEngineOn) {
        mHoursSinceEngineOn = hoursSinceEngineOn;
    }

    @Override
    public short getMileSinceLastValidCoordinate() {
        return mMileSinceLastValidCoordinate;
    }

    @Override
    public void setMileSinceLastValidCoordinate(short mileSinceLastValidCoordinate) {
        mMileSinceLastValidCoordinate = mileSinceLastValidCoordinate;
    }

    @Override
    public boolean isMalfunction() {
        return mMalfunction;
    }

    @Override
    public void setMalfunction(boolean malfunction) {
        mMalfunction = malfunction;
    }

    @Override
    public boolean isDiagnostic() {
        return mDiagnostic;
    }

    @Override
    public void setDiagnostic(boolean diagnostic) {
        mDiagnostic = diagnostic;
    }

    @Override
    public short getEventDataCheck()
    {
        return mEventDataCheck;
    }

    @Override
    public void setEventDataCheck(short eventDataCheck)
    {
        mEventDataCheck = eventDataCheck;
    }

    @Override
    public void calculateEventCheckData(IEldDutyStatusData eldStatuses, String driverId)
    {
        // The manager is resolved from the container on every call and not cached, so it must be
        // registered before this runs.
        setEventDataCheck((short)Container.getInstance()
                .resolve(IEldEventDataCheckManager.class)
                .getEldEventDataCheck(driverId)
                .getDataCheck(eldStatuses));
    }
}
