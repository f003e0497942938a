/*
 * Runs the device time correction as one synchronization task. After the latches given to the
 * constructor have been awaited, it calls TimeUtil.setCorrectTime() with the stored flag and logs
 * how long the call took.
 */
package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Logger;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract.SyncRequestResult;
import com.pelrarel.ignition.lib.util.TimeUtil;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class SynchronizeTimeCorrection extends SynchronizeTask {

    private static final String LOG_TAG = SynchronizeTimeCorrection.class.getSimpleName();

    private final boolean mForceCorrectionFix;

    /**
     * Constructor.
     * @param isForceCorrectionFix Passed on to TimeUtil.setCorrectTime().
     * @param synchronizeLatches The Latches this operation must wait on before performing the requests
     */
    SynchronizeTimeCorrection(boolean isForceCorrectionFix, final CountDownLatch ...synchronizeLatches) {
        super(synchronizeLatches);
        mForceCorrectionFix = isForceCorrectionFix;
    }

    @Override
    public SyncRequestResult performOperation() {
        PerformanceTimer timeCorrectionTimer = new PerformanceTimer();
        timeCorrectionTimer.start();
        Logger.get().i(LOG_TAG, "performOperation(): time correction starting");

        // No result is checked, so the task reports success whenever this call returns. An
        // exception from it propagates out of call(), which still releases the completion latch in
        // its finally block.
        TimeUtil.setCorrectTime(mForceCorrectionFix);

        Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): time correction total processing time: %1$.6f seconds", timeCorrectionTimer.getElapsedTimeAtThisPointFromStart()));

        return SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS;
    }
}
