package com.pelrarel.ignition.service.thread;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.http.DriverLogAndObcEntriesHttpUtils;
import com.pelrarel.ignition.service.task.NetTask;

/////////////////////////////////////////////////////////////////////////////////////////////////
//
//   NetDispatchThread
//
/////////////////////////////////////////////////////////////////////////////////////////////////
public class NetDispatchThread extends ServiceThread
        implements IFeedbackSink
{
    private static final String LOG_TAG = NetDispatchThread.class.getSimpleName();
    private static final int NET_THREAD_UNRESPONSIVE_TIME_MINUTES = 5;
    private NetTask mNetTask;

    /**
     * Without volatile another thread could see a non-null reference to a partly constructed
     * instance through the unsynchronized first check.
     */
    private static volatile NetDispatchThread mInstance = null;     // double-checked singleton needs this to be volatile


    /**
     * Obtains the singleton instance of this class.
     *
     * @return {@code NetDispatchThread} singleton instance, which is never {@code null}.
     */
    public static NetDispatchThread getInstance()
    {
        if (mInstance == null)          // intentional first check (non-synchronized) for performance
        {
            synchronized(NetDispatchThread.class)
            {
                if (mInstance == null)  // second check under the lock
                {
                    mInstance = new NetDispatchThread();    // will only occur once across all threads
                }
            }
        }

        return mInstance;
    }   // end of getInstance()



    /**
     * Constructs this class as a singleton.  Initializes some state.
     */
    private NetDispatchThread()
    {
        super(true, NET_THREAD_UNRESPONSIVE_TIME_MINUTES);
        setTag(LOG_TAG);
    }



    /**
     * The run() method required by the superclass.
     */
    @Override
    public void run()
    {
        Logger.get().d(LOG_TAG,"Thread ID: " + getThreadID() + ", START");

        // canRun is read once here and passed as a snapshot; later changes are not reflected
        // through this argument.
        mNetTask = new NetTask(this, canRun());
        // Clears any sending state left over so the new task starts without a stale in-progress
        // transmission.
        DriverLogAndObcEntriesHttpUtils.getInstance().resetSending();

        // main loop
        while (canRun())
        {
            try
            {
                incrementCycleCount();
                mNetTask.execute();
                setLastUpdated(DTDateTime.now());   // update heartbeat each time
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "run(): Exception", e);
            }
        }


        Logger.get().d(LOG_TAG,"Thread ID: " + getThreadID() + ", END");
    }   // end of run()



    /**
     * Requests that the net task process its data now.
     */
    public void requestProcessingNow()
    {
        if (mNetTask != null)
        {
            mNetTask.requestProcessingNow();
        }
    }   // end of requestProcessingNow()



    /**
     * Gets the number of events that need to be transmitted,
     *
     * @return an int count of the number of events to send
     */
    public int getEventToSendCount()
    {
        // Reports 0 before run has created the task, not the real backlog.
        if (mNetTask == null)
        {
            return 0;
        }

        return mNetTask.getEntriesToSendCount();
    }   // end of getEventToSendCount()



    /**
     * Requests that the pending data be sent as soon as possible.
     */
    public void sendPendingDataASAP()
    {
        if (mNetTask != null)
        {
            mNetTask.sendPendingDataAsap();
        }
    }   // end of sendPendingDataASAP()




///////////////////////////////////////////////////////////////////////////////////////////////////
//
// IFeedbackSink implementation
//
///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int processFeedback(int feedbackType, String itemID, boolean isRequested, Object data)
    {
        // necessary to implement to satisfy IFeedbackSink (net task is created with this as IFeedbackSink)
        return 0;
    }



}   // end of class NetDispatchThread
