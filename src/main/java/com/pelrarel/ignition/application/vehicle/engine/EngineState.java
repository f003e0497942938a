/*
 * Tracks the vehicle engine state as one shared instance, created on the first getInstance call,
 * that holds the current and previous integer state codes. Both codes start at 0, which
 * escStateToString labels UNKNOWN; 1 is labelled OFF and 2 RUNNING. checkEngineState records a
 * change, logs it and posts an EngineStateChanged event through the pub/sub service resolved when
 * the instance is built. setState records a change the same way but never logs or posts anything.
 * isEngineOn and the getters only read the stored codes.
 */
package com.pelrarel.ignition.application.vehicle.engine;

import com.dorderix.busevents.contract.application.EngineStateChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.vehicle.contract.IEngineState;
import com.dorderix.vehicle.contract.IVehicleInfo;

import java.util.Locale;

/**
 * Helper class to track engine state.
 */
public class EngineState implements IEngineState
{
    private static final String LOG_TAG = EngineState.class.getSimpleName();

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static EngineState mInstance;

    private int mPreviousState;
    private int mCurrentState;

    private IPubSub mPubSub;


    // -------------------------------------------------------
    // Initialization
    // -------------------------------------------------------
    private EngineState()
    {
        mCurrentState = 0;
        mPreviousState = 0;

        // Resolved once, so every event from checkEngineState goes to whatever IPubSub the
        // container held at the first getInstance call.
        mPubSub = Container.getInstance().resolve(IPubSub.class);
    }


    // -------------------------------------------------------
    // Accessors
    // -------------------------------------------------------
    public static EngineState getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new EngineState();
        }
        return mInstance;

    }


    @Override
    public boolean isEngineOn()
    {
        // Only code 2 counts as on, so both OFF (1) and UNKNOWN (0) give false.
        return getCurrentState() == 2;
    }


    // -------------------------------------------------------
    // Public methods
    // -------------------------------------------------------

    /**
     * Returns true if state is changed
     */
    public boolean checkEngineState(IVehicleInfo vehicleInfo, DTDateTime eventTime, int newState)
    {
        boolean isStateChanged = false;
        // A null vehicleInfo or eventTime records nothing and returns false, even when newState
        // differs from the current state.
        if ((vehicleInfo != null) && (eventTime != null))
        {
            // Example: current 1 and newState 2 give previous 1, current 2, an event carrying (2,
            // 1) and true; a second call with 2 returns false and posts nothing.
            if (mCurrentState != newState)
            {
                mPreviousState = mCurrentState;
                mCurrentState = newState;

                Logger.get().v(LOG_TAG, String.format(Locale.US,
                        "checkEngineState(): State Changed new state=%1$s, previous state=%2$s, event time=%3$s",
                        escStateToString(mCurrentState), escStateToString(mPreviousState), eventTime.toUniversalString()));


                // fire state change event
                EngineStateChanged engineStateChanged = new EngineStateChanged(
                        mCurrentState,
                        mPreviousState,
                        vehicleInfo,
                        eventTime);

                mPubSub.post(engineStateChanged);

                isStateChanged = true;
            }
        }

        return isStateChanged;
    }


    /**
     * Changing the state here means a later checkEngineState with the same value sees no change
     * and posts no event for it.
     */
    public void setState(int newState)
    {
        if (mCurrentState != newState)
        {
            mPreviousState = mCurrentState;
            mCurrentState = newState;
        }
    }

    // -------------------------------------------------------
    // Getters/setters
    // -------------------------------------------------------
    @Override
    public int getCurrentState()
    {
        return mCurrentState;
    }


    @Override
    public int getPreviousState()
    {
        return mPreviousState;
    }

    // -------------------------------------------------------
    // Private methods
    // -------------------------------------------------------

    /**
     * Returns text corresponding to the engine state
     */
    private String escStateToString(int state)
    {
        String text;

        switch (state)
        {
            case 2:
                text = "RUNNING";
                break;

            case 1:
                text = "OFF";
                break;

            case 0:
                text = "UNKNOWN";
                break;

            // Codes without a label print as their number, so 5 logs as "5".
            default:
                text = Integer.toString(state);
        }

        return text;
    }

}
