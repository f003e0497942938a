/*
 * Runs the video heartbeat task once an hour on a single shared service thread, waiting a full
 * hour after start before the first run. It is monitored with a 70-minute keep-alive, ten minutes
 * past the hourly gap.
 */
package com.pelrarel.ignition.service.thread;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.service.task.VideoHeartbeatTask;

public class VideoHeartbeatThread extends ServiceThread implements IFeedbackSink
{
    private static final String LOG_TAG = "VideoHeartbeatThread";
    private static VideoHeartbeatThread mInstance = null;

    private static final long WAIT_TIME_INTERVAL_MILLIS = 3600000; // 60 minutes * 60 seconds * 1000 millis
    private static final int WAIT_TIME_INTERVAL_MINUTES = 60;
    private static final int UNRESPONSIVE_TIME_MINUTES = WAIT_TIME_INTERVAL_MINUTES + 10; // 1 hr + 10 minutes

    public static synchronized VideoHeartbeatThread getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new VideoHeartbeatThread();
        }
        return mInstance;
    }

    private VideoHeartbeatThread()
    {
        super(true, UNRESPONSIVE_TIME_MINUTES);
        setTag(LOG_TAG);
    }

    @Override
    public void run()
    {
        Logger.get().d(LOG_TAG, String.format("run(): Thread ID: %s, START", getThreadID()));

        VideoHeartbeatTask task = new VideoHeartbeatTask();

        try
        {
            Logger.get().d(LOG_TAG, String.format("run(): Waiting for %s minutes before starting to avoid duplicate video heartbeats", WAIT_TIME_INTERVAL_MINUTES));

            // Returns early if stop or wakeUpThread notifies; canRun then decides whether the loop
            // runs at all.
            waitForStop(WAIT_TIME_INTERVAL_MILLIS);

            while (canRun())
            {
                Logger.get().d(LOG_TAG, "run(): Executing video heartbeat task");
                task.execute();

                // The monitor measures from this stamp, so each gap is the hour wait plus the next
                // task's run time, and a task taking about ten minutes or more gets reported.
                setLastUpdated(DTDateTime.now());

                Logger.get().d(LOG_TAG, String.format("run(): Waiting %s minutes for next execution", WAIT_TIME_INTERVAL_MINUTES));

                waitForStop(WAIT_TIME_INTERVAL_MILLIS);
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "run(): Exception", e);
        }

        Logger.get().d(LOG_TAG, String.format("run(): Thread ID: %s, END", getThreadID()));
    }

    @Override
    public int processFeedback(int messageId, String tag, boolean isSended,
            Object paramObject)
    {
        return 0;
    }
}
