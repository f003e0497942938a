/*
 * Polls the linked OBC's force-stop status once a second and stops when one of three things
 * happens: the stop is reported complete, the send status reads 3, or 120 polls have passed. It
 * then waits for any in-progress manual duty status location input before returning whether the
 * stop completed. The constructor turns the global relay-communication flag on and doOperation
 * turns it off. Each instance is therefore meant to be constructed and then run doOperation
 * exactly once.
 */
package com.pelrarel.ignition.application.vehicle.worker;

import com.dorderix.container.Logger;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

import java.util.Locale;

public class CheckStopObc
{
    private static final String LOG_TAG = CheckStopObc.class.getSimpleName();

    private boolean mIsTimeOut = false;
    /**
     * Counted in polls of one second each, which is about two minutes.
     */
    private static final int MAX_WAIT_TIME = 120;
    private int mTimeCount = 0;
    private PerformanceTimer mPerformanceTimer;

    public CheckStopObc()
    {
        IgnitionGlobals.setForceCommunicateWithRelay(true);
        mPerformanceTimer = new PerformanceTimer();
        mPerformanceTimer.start();
    }

    public boolean doOperation()
    {
        Logger.get().d(LOG_TAG, String.format(Locale.US, "doOperation(): time to initialize %1$.6f seconds", mPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
        // Restarted so that the second log line measures only the polling and waiting time.
        mPerformanceTimer.start();

        boolean relayForceStopped = false;
        // The send-status check runs before each poll, so a status of 3 ends the loop with
        // relayForceStopped still false.
        while (!mIsTimeOut && !relayForceStopped && !isStopCommandSentFailed())
        {
            relayForceStopped = isRelayForceStopped();
            // The count is pre-incremented: after the 120th poll mTimeCount is 120 and the loop
            // exits, so there are at most 120 checks.
            mIsTimeOut = ++mTimeCount >= MAX_WAIT_TIME;
            // The pause also runs after the final poll, which adds one second before the method
            // moves on.
            GenUtils.pause(1000);
        }

        // Runs whatever the polling outcome and has no timeout of its own.
        waitManualInputDutyStatusLocation();

        Logger.get().d(LOG_TAG, String.format(Locale.US, "doOperation(): Total processing time %1$.6f seconds",  mPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
        IgnitionGlobals.setForceCommunicateWithRelay(false);
        return relayForceStopped;
    }

    private void waitManualInputDutyStatusLocation()
    {
        HOSApplication hosApplication = HOSApplication.getInstance();
        // A null HOSApplication skips the wait entirely.
        while (hosApplication != null && hosApplication.isAutoDutyStatusEventManualInputLocationInProgress())
        {
            Logger.get().v(LOG_TAG, "waitManualInputDutyStatusLocation(): waiting...");
            GenUtils.pause(1000);
        }
    }

    private boolean isStopCommandSentFailed()
    {
        return VehicleApplication.getLinkedObc().getObcForceStopStatus().getSendStopCommandStatus() == 3;
    }

    private boolean isRelayForceStopped()
    {
        return VehicleApplication.getLinkedObc().getObcForceStopStatus().isStopCommandComplete();
    }
}
