/*
 * Bus event recording the device's motion state as one of two int constants, in motion or stopped,
 * together with the time the state changed. Both values are fixed at construction.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.utility.datetime.DTDateTime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Bus event for notifying listeners that the mobile device's location motion state has changed.
 */
public class MobileMotionStateChanged {
    /**
     * The annotation lists no allowed values and has source retention only, so it marks the
     * parameter and getter, but any int is accepted and stored.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MotionState {
    }

    public static final int MOBILE_GPS_IN_MOTION = 0;
    public static final int MOBILE_GPS_STOPPED = 1;

    private final int mMobileMotionState;
    private final DTDateTime mStateChangedTime;

    public MobileMotionStateChanged(@MotionState int motionState, DTDateTime stateChangedTime) {
        mMobileMotionState = motionState;
        mStateChangedTime = stateChangedTime;
    }

    @MotionState
    public int getMobileMotionState() {
        return mMobileMotionState;
    }

    public DTDateTime getStateChangedTime() {
        return mStateChangedTime;
    }
}
