/*
 * Provides a base for periodic tasks: an owner calls run() repeatedly, and run() calls the
 * subclass's execute() only after at least the interval (5000 by default, compared with a
 * millisecond delta) has passed since the last execution. The ID, register and pause flags are
 * only stored here for callers to read; run() doesn't consult them.
 */
package com.pelrarel.ignition.service.task;

import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;

public abstract class ITask
{
    private static final String LOG_TAG = ITask.class.getSimpleName();

    private int mTaskID;
    private long mInterval = -1;
    /**
     * Time of the last execute(). It starts at construction, so the first execute happens one
     * interval after creation, not at once. If it is set to null, run() never executes.
     */
    private DTDateTime mTickTimeStamp = null;
    private boolean mRegister = false;
    private boolean mPause = false;

    public ITask()
    {
        mInterval = 5000;
        mTickTimeStamp = DTDateTime.now();
        mRegister = false;
        mPause = false;
    }

    public int getTaskID()
    {
        return mTaskID;
    }

    public void setTaskID(int taskID)
    {
        mTaskID = taskID;
    }

    public long getInterval()
    {
        return mInterval;
    }

    public void setInterval(long interval)
    {
        mInterval = interval;
    }

    public boolean isRegister()
    {
        return mRegister;
    }

    public void setRegister(boolean registerTask)
    {
        mRegister = registerTask;
    }

    public boolean isPause()
    {
        return mPause;
    }

    public void setPause(boolean pauseTask)
    {
        mPause = pauseTask;
    }

    protected void setTickTimeStamp(DTDateTime inDateTime)
    {
        mTickTimeStamp = inDateTime;
    }

    public abstract void execute();

    public void run()
    {
        try
        {
            if (mTickTimeStamp != null)
            {
                DTDateTime nowDateTime = DTDateTime.now();
                DTTimeSpan dtSpan = new DTTimeSpan(nowDateTime, mTickTimeStamp);
                // abs makes the delta count in either direction, even if the clock moved back past
                // the stamp. For example, with 5000 a delta of 4999 skips and a delta of 5000
                // executes.
                long timeDeltaInMs = Math.abs(dtSpan.getTime());

                if (timeDeltaInMs >= mInterval)
                {
                    // The stamp moves before execute(), so an execute that throws still waits a
                    // full interval before its next try.
                    mTickTimeStamp = nowDateTime;
                    this.execute();
                }
            }
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "run(): Exception: ", ex);
        }
    }
}
