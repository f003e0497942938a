package com.pelrarel.ignition.service.thread;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.service.task.LogFileTransferTask;

/**
 * <dl>
 * <dt><b>Description:</b>
 * <dd> Entry point for a system initiated request to pass log files off the the ftp server. This request will be passed onto the
 * task which will be responsible to obtain the log file from the LogFileManager and pass it off to the ftp transfer utils
 * </dl>
 */
public class LogFileTransferThread extends ServiceThread implements IFeedbackSink
{
    private final static String LOG_TAG = LogFileTransferThread.class.getSimpleName();

    /**
     * This value is passed to the base class as the limit, in minutes, for how long the thread may
     * stay unresponsive.
     */
    private static final int UNRESPONSIVE_TIME_MINUTES = 30; // 30 minutes

    private static LogFileTransferThread mInstance;

    /**
     * <dl>
     * <dt><b>Description:</b>
     * <dd> Instantiates a LogFileTransferThread singleton instance
     * </dl>
     *
     * @return reference to singleton instance
     */
    public static synchronized LogFileTransferThread getInstance()
    {
        if (mInstance == null)
            mInstance = new LogFileTransferThread();

        return mInstance;
    }

    /**
     * <dl>
     * <dt><b>Description:</b>
     * <dd> Prevents instantiation of this class from another classes.
     * </dl>
     */
    private LogFileTransferThread()
    {
        super(true, UNRESPONSIVE_TIME_MINUTES);

        setTag(LOG_TAG);
    }

    @Override
    public void run()
    {
        Logger.get().d(LOG_TAG, "Thread ID: " + getThreadID() + ", START");

        // One task instance is reused for every pass of the loop.
        LogFileTransferTask logFileTransferTask = new LogFileTransferTask();

        while (canRun())
        {
            try
            {
                // The last-updated time is set only after execute() returns normally. A pass that
                // throws is logged and the loop goes on, so one bad pass does not end the thread.
                logFileTransferTask.execute();

                setLastUpdated(DTDateTime.now());
            }
            catch (Exception ex)
            {
                Logger.get().e(LOG_TAG, "run(): Exception", ex);
            }
        }

        Logger.get().d(LOG_TAG, "Thread ID: " + getThreadID() + ", END");
    }

    /**
     * <dl>
     * <dt><b>Description:</b>
     * <dd> File transfer requested, wake up the thread
     * </dl>
     */
    public void transferFilesNow()
    {
        wakeUpThread();
    }

    /**
     * <dl>
     * <dt><b>Description:</b>
     * <dd> Processes feedback.
     * </dl>
     *
     * @param messageID the message identifier
     * @param message   the message
     * @param critical  whether the message is critical or not
     * @param data      data associated with the feedback.
     */
    @Override
    public int processFeedback(int messageID, String message, boolean critical, Object data)
    {
        // Nothing to do here
        return 0;
    }
}
