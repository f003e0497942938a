/*
 * Immutable bus event carrying an engine state transition as two plain ints, the new state and the
 * previous one, together with the vehicle it concerns and when it happened. All four values are
 * set once in the constructor and only read back through getters, and nothing here checks that the
 * two states differ.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.vehicle.contract.IVehicleInfo;

public class EngineStateChanged {
    private final int mEngineState;
    private final int mPreviousEngineState;
    private final IVehicleInfo mVehicleInfo;
    private final DTDateTime mEventTime;

    public EngineStateChanged(int engineState, int previousEngineState, IVehicleInfo pVehicleInfo, DTDateTime pEventTime) {
        mEngineState = engineState;
        mPreviousEngineState = previousEngineState;
        mVehicleInfo = pVehicleInfo;
        mEventTime = pEventTime;
    }

    public int getEngineState() {
        return mEngineState;
    }

    public int getPreviousEngineState() {
        return mPreviousEngineState;
    }

    public IVehicleInfo getVehicleInfo() {
        return mVehicleInfo;
    }

    public DTDateTime getEventTime() {
        return mEventTime;
    }
}
