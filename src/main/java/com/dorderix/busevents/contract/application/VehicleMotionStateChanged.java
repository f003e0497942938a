package com.dorderix.busevents.contract.application;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * An event sent by vehicle-association services provider to the application layer provider with vehicle motion state change.
 */
public class VehicleMotionStateChanged
{
    /**
     * The fields are set only in the constructor. The flag and the time are kept together, so a
     * receiver gets the motion state and the moment it changed as one pair.
     */
    private boolean mIsInMotion;
    private DTDateTime mStateChangedTime;

    /**
     * Constructor.
     *
     * @param isInMotion Whether the setState of the vehicle is in motion (or stopped), per AVL data points.
     * @param stateChangedTime The time of the state change.
     */
    public VehicleMotionStateChanged(boolean isInMotion, DTDateTime stateChangedTime)
    {
        mIsInMotion = isInMotion;
        mStateChangedTime = stateChangedTime;
    }

    /**
     * @return Whether the setState of the vehicle is in motion (or stopped), per AVL data points.
     */
    public boolean isInMotion()
    {
        return mIsInMotion;
    }

    /**
     * @return The time of the state change.
     */
    public DTDateTime getStateChangedTime()
    {
        return mStateChangedTime;
    }
}
