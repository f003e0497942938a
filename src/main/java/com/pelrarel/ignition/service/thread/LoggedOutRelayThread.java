/*
 * Runs a LoggedOutRelayTask in a loop on one shared instance: run() creates and initializes the
 * task, then repeats execute, a heartbeat stamp and a 10-second stoppable wait while canRun()
 * holds. When execute or the wait throws, the error is logged and a second wait follows, so a
 * failing task is retried no faster than once per pause. processFeedback only logs, and always
 * returns 0.
 */
package com.pelrarel.ignition.service.thread;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.AppDebug;
import com.pelrarel.ignition.service.task.LoggedOutRelayTask;

public class LoggedOutRelayThread extends ServiceThread implements IFeedbackSink {
    private static final String LOG_TAG = LoggedOutRelayThread.class.getSimpleName();
    private static final int LOGGED_OUT_RELAY_THREAD_UNRESPONSIVE_TIME_MINUTES = 30;
    /**
     * Created when the class loads, so getInstance normally finds it non-null and returns it
     * without building another.
     */
    private static LoggedOutRelayThread mInstance = new LoggedOutRelayThread();
    private static final int LOGGED_OUT_RELAY_THREAD_PAUSE = 10000;

    public LoggedOutRelayThread() {
        super(true, LOGGED_OUT_RELAY_THREAD_UNRESPONSIVE_TIME_MINUTES);
        setTag(LOG_TAG);
    }

    /**
     * obtains an instance of the thread
     *
     * @return the singleton instance of the thread
     */
    public static synchronized LoggedOutRelayThread getInstance() {
        if (mInstance == null) {
            mInstance = new LoggedOutRelayThread();
        }

        return mInstance;
    }

    @Override
    public void run() {
        Logger.get().d(LOG_TAG, "Thread ID: " + getThreadID() + ", start");

        LoggedOutRelayTask loggedOutRelayTask = new LoggedOutRelayTask();
        loggedOutRelayTask.initialize();

        while (canRun()) {
            try {
                loggedOutRelayTask.execute();

                // Skipped when execute throws, so repeated failures leave the last-updated time
                // stale.
                setLastUpdated(DTDateTime.now());

                waitForStop(LOGGED_OUT_RELAY_THREAD_PAUSE);
            } catch (Exception e) {
                Logger.get().e(LOG_TAG, "run(): exception", e);
                // Nested try so an exception thrown by this wait is logged and cannot escape run()
                // and end the loop.
                try {
                    // Wait out the pause before retrying after a failure
                    waitForStop(LOGGED_OUT_RELAY_THREAD_PAUSE);
                } catch (Exception waitException) {
                    Logger.get().e(LOG_TAG, "run(): exception while waiting", waitException);
                }
            }
        }

        Logger.get().d(LOG_TAG, "Thread ID: " + getThreadID() + ", end");
    }

    @Override
    public int processFeedback(int feedbackType, String itemID, boolean allSucceeded, Object info) {
        // Only error feedback that carries an item id is logged as an error; a null id is passed
        // over here.
        if (feedbackType == IFeedbackSink.FT_ERR && itemID != null) {
            Logger.get().e(LOG_TAG, "processFeedback(): talk to relay error: " + itemID);
        }

        if (AppDebug.isDebugOn(16L)) {
            Logger.get().v(LOG_TAG, StringUtils.notNullStr(itemID));
        }

        return 0;
    }
}
