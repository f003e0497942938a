/*
 * Finite-state-machine state that records when it was entered and keeps that time in text storage
 * under the class name. A newly constructed instance reloads the stored time, and entering with
 * the restoring flag set keeps that loaded time instead of stamping the current time. Exit clears
 * the time and stores an empty value, so getDisconnectionTime returns null while the state is not
 * active.
 */
package com.pelrarel.ignition.application.vehicle.states;

import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.State;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class EldDisconnectedState extends State
{
    private static final String LOG_TAG = EldDisconnectedState.class.getSimpleName();

    /**
     * Parameter key inside the single stored text line.
     */
    private static final String DISCONNECTION_TIME = "disconnectionTime";

    private DTDateTime mDisconnectionTime = null;
    private boolean mIsRestoring = false;
    private final String mClassStorage = LOG_TAG;
    private RecStoreUtils mRecStoreUtils = null;

    public EldDisconnectedState(int stateId)
    {
        super(stateId, LOG_TAG);

        mRecStoreUtils = RecStoreUtils.getInstance( IgnitionApp.getContext());
        // Only the first stored line is read; an empty value, as written by onExit, leaves the
        // time null.
        List<String> storedData = mRecStoreUtils.readTextStorage(mClassStorage);
        if (storedData.size() > 0)
        {
            String tempVal = StringUtils.getParseValue(storedData.get(0), DISCONNECTION_TIME, "");
            if (!StringUtils.isEmpty(tempVal))
                mDisconnectionTime = new DTDateTime(tempVal);
        }
    }

    @Override
    public void onEnter()
    {
        super.onEnter();

        // Skip updating log if restoring from storage
        if (!mIsRestoring)
        {
            // setIsRestoring(true) must be called before the machine enters this state, or the
            // time loaded in the constructor is replaced here with the current time.
            mDisconnectionTime = DTDateTime.now();
            storeDisconnectionTime();
        }
    }

    @Override
    public void onExit()
    {
        // Cleared and then stored as an empty value, so a later construction loads no
        // disconnection time.
        mDisconnectionTime = null;

        storeDisconnectionTime();
        super.onExit();
    }

    public DTDateTime getDisconnectionTime()
    {
        return mDisconnectionTime;
    }

    public void setIsRestoring(boolean isRestoring)
    {
        mIsRestoring = isRestoring;
    }

    private void storeDisconnectionTime()
    {
        List<String> theData = new ArrayList<>();
        StringBuilder theParams = new StringBuilder();
        StringUtils.appendParameter(theParams, DISCONNECTION_TIME, mDisconnectionTime == null ? "" : mDisconnectionTime.toString());
        theData.add(theParams.toString());

        // A failed write is only logged; the time in memory has already changed, so memory and
        // storage can differ until the next successful write.
        if (!mRecStoreUtils.writeTextStorage(mClassStorage, theData))
        {
            Logger.get().e(LOG_TAG, "storeDisconnectionTime(): failed to write the disconnection time to persistent storage");
        }
    }
}
