/*
 * Runs the video transfer task repeatedly on a single shared service thread, pausing between runs
 * for the polling interval the video module reports in minutes. A failed run is logged and
 * followed by the same pause, so only stop ends the loop, and transferFilesNow can cut a pause
 * short.
 */
package com.pelrarel.ignition.service.thread;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.VideoModule;
import com.pelrarel.ignition.service.task.VideoTransferTask;

public class VideoTransferThread extends ServiceThread implements IFeedbackSink
{
    private static final String LOG_TAG = "VideoTransferThread";
    private static VideoTransferThread mInstance = null;
    private static final int UNRESPONSIVE_TIME_MINUTES = 30;

    private final VideoModule mVideoModule;

    public static synchronized VideoTransferThread getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new VideoTransferThread();
        }
        return mInstance;
    }

    private VideoTransferThread()
    {
        super(true, UNRESPONSIVE_TIME_MINUTES);
        setTag(LOG_TAG);
        mVideoModule = Config.getInstance().getVideoModule();
    }

    @Override
    public void run()
    {
        Logger.get().d(LOG_TAG, "Thread ID: " + getThreadID() + ", START");

        VideoTransferTask task = new VideoTransferTask();

        while (canRun())
        {
            try
            {
                // Read every pass, so an interval change applies from the next pause. 5 minutes
                // gives 300000 ms, the long literal keeps the product from overflowing int, and 0
                // makes wait block until notified.
                final long WAIT_TIME_INTERVAL_MILLIS = mVideoModule.getFileTransferPollingInterval() * 60000L;

                task.execute();

                // Skipped when the task throws, so repeated failures let the 30-minute keep-alive
                // lapse and the monitor report the thread.
                setLastUpdated(DTDateTime.now());

                waitForStop(WAIT_TIME_INTERVAL_MILLIS);
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "run(): Exception", e);
                try
                {
                    // Wait out the polling interval before retrying after a failure
                    waitForStop(mVideoModule.getFileTransferPollingInterval() * 60000L);
                }
                catch (Exception waitException)
                {
                    Logger.get().e(LOG_TAG, "run(): Exception while waiting", waitException);
                }
            }
        }

        Logger.get().d(LOG_TAG, "Thread ID: " + getThreadID() + ", END");
    }

    /**
     * notify only reaches a thread already waiting; a call made while the task runs is not
     * remembered.
     */
    public void transferFilesNow()
    {
        // Wake up the thread so that it runs the task immediately
        wakeUpThread();
    }

    @Override
    public int processFeedback(int messageId, String tag, boolean isSended,
            Object paramObject)
    {
        return 0;
    }

}
