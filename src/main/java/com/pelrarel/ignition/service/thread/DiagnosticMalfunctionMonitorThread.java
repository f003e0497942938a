/*
 * Runs a diagnostic and malfunction monitor task in a loop on one lazily created instance, and
 * lets other threads read and drive that task through delegating methods. run() builds the task on
 * the thread itself, then repeats execute, a heartbeat stamp and a 10-second stoppable wait until
 * canRun turns false, and finally calls cleanup. The task field stays null until run() starts, so
 * each accessor first checks for null and returns an empty list, null or false, or does nothing.
 * The instance hands itself to the task as its feedback sink, but processFeedback ignores
 * everything and returns 0.
 */
package com.pelrarel.ignition.service.thread;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.diagnosticmalfunction.ISystemDiagnosticMalfunctionState;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.service.task.DiagnosticMalfunctionMonitorTask;

import java.util.ArrayList;
import java.util.List;

public class DiagnosticMalfunctionMonitorThread extends ServiceThread implements IFeedbackSink {

    /**
     * Milliseconds handed to waitForStop after each pass, so execute starts again about 10 seconds
     * after the previous pass finished, not on a fixed 10-second grid.
     */
    public static final long THREAD_SLEEP_INTERVAL = 10000;                   //10 seconds
    private static final int DM_MONITOR_THREAD_UNRESPONSIVE_TIME_MINUTES = 5;
    private static final String LOG_TAG = DiagnosticMalfunctionMonitorThread.class.getSimpleName();
    private static DiagnosticMalfunctionMonitorThread mInstance = null;
    private DiagnosticMalfunctionMonitorTask mDmMonitorTask = null;

    private DiagnosticMalfunctionMonitorThread() {
        super(true, DM_MONITOR_THREAD_UNRESPONSIVE_TIME_MINUTES);
        setTag(LOG_TAG);
    }

    /**
     * Synchronized so two first callers racing here cannot each build a separate instance.
     */
    public static synchronized DiagnosticMalfunctionMonitorThread getInstance() {
        if (mInstance == null) {
            mInstance = new DiagnosticMalfunctionMonitorThread();
        }

        return mInstance;
    }

    @Override
    // This method is called when the thread runs
    public void run() {
        Logger.get().d(LOG_TAG, "Thread ID: " + getThreadID() + ", START");

        // Built here on the monitor thread rather than in the constructor, which is why every
        // accessor below must cope with a null task before the thread has started.
        mDmMonitorTask = new DiagnosticMalfunctionMonitorTask(this);

        while (canRun()) {
            try {
                // An exception here is logged; the heartbeat update and the wait below still run.
                mDmMonitorTask.execute();
            }
            catch (Exception e) {
                Logger.get().e(LOG_TAG, "run(): Exception", e);
            }

            try {
                // Sits in its own try after the execute block, so the heartbeat is still refreshed
                // on a pass where execute threw.
                setLastUpdated(DTDateTime.now());

                // waitForStop is used instead of a plain Thread.sleep so the wait can end when a stop is issued
                waitForStop(THREAD_SLEEP_INTERVAL);
            }
            catch (Exception e) {
                Logger.get().e(LOG_TAG, "run(): Exception", e);
            }
        }

        // Reached only after canRun() is false; the field keeps pointing at the cleaned-up task,
        // so later accessor calls still delegate to it.
        mDmMonitorTask.cleanup();

        Logger.get().d(LOG_TAG, "Thread ID: " + getThreadID() + ", END");
    }

    @Override
    public int processFeedback(int feedbackType, String itemID, boolean success, Object notUsed) {
        // need to implement to satisfy the IFeedbackSink - DiagnosticMalfunctionMonitorTask
        // is created with "this" as its IFeedbackSink
        return 0;
    }

    /**
     * Starts with a new empty list so callers never get null; once the task exists, the task's own
     * list is returned in its place.
     */
    public List<String> getDiagStateInfo() {
        List<String> data = new ArrayList<String>();

        if (mDmMonitorTask != null) {
            data = mDmMonitorTask.getDiagStateInfo();
        }

        return data;
    }

    /**
     * Returns null, not a default state object, when the thread has not run yet, so callers must
     * check for null.
     */
    public ISystemDiagnosticMalfunctionState getSystemDiagnosticMalfunctionState() {
        ISystemDiagnosticMalfunctionState systemState = null;

        if (mDmMonitorTask != null) {
            systemState = mDmMonitorTask.getDiagnosticMalfunctionState();
        }

        return systemState;
    }

    /**
     * The && short-circuits, so the task is only asked when it exists; before run() this reports
     * false.
     */
    public boolean isPositionComplianceDiagnosticActive() {
        return (mDmMonitorTask != null && mDmMonitorTask.isPositionComplianceDiagnosticActive());
    }

    public boolean isPositionComplianceMalfunctionActive() {
        boolean isActive = false;

        if (mDmMonitorTask != null) {
            isActive = mDmMonitorTask.isPositionComplianceMalfunctionActive();
        }

        return isActive;
    }

    public boolean isEcmSpeedActive() {
        return((mDmMonitorTask != null) && mDmMonitorTask.isEcmSpeedActive());
    }

    public boolean isAnyDiagnosticActive() {
        return((mDmMonitorTask != null) && mDmMonitorTask.isAnyDiagnosticActive());
    }

    public boolean isAnyMalfunctionActive() {
        return((mDmMonitorTask != null) && mDmMonitorTask.isAnyMalfunctionActive());
    }

    public boolean isMobileMalfunctionActive() {
        return((mDmMonitorTask != null) && mDmMonitorTask.isMobileMalfunctionActive());
    }

    public void performManualErodsFileTransferTest(int testId) {
        if (mDmMonitorTask != null) {
            mDmMonitorTask.performManualErodsFileTransferTest(testId);
        }
    }

    public void performManualCanadianDataFileTransferTest() {
        if (mDmMonitorTask != null) {
            mDmMonitorTask.performManualCanadianDataFileTransferTest();
        }
    }

    public void resetUnassignedDmTimestamps() {
        if (mDmMonitorTask != null) {
            mDmMonitorTask.resetUnassignedDmTimestamps();
        }
    }

    public void onUdpCommandSuccessful() {
        if (mDmMonitorTask != null) {
            mDmMonitorTask.onUdpCommandSuccessful();
        }
    }

    public void onReadAllCommandSuccessful() {
        if (mDmMonitorTask != null) {
            mDmMonitorTask.onReadAllCommandSuccessful();
        }
    }

    public void clearAllData() {
        if (mDmMonitorTask != null) {
            mDmMonitorTask.clearAllData();
        }
    }

    /**
     * Returns null when the task does not exist yet; otherwise the task builds the entry from the
     * given until time.
     */
    public IDiagnosticMalfunctionDriverLogEntry createUdpDiagnosticClear(DTDateTime until) {
        IDiagnosticMalfunctionDriverLogEntry logEntry = null;

        if (mDmMonitorTask != null) {
            logEntry = mDmMonitorTask.createUdpDiagnosticClear(until);
        }

        return logEntry;
    }
}
