package com.pelrarel.ignition.service.thread;

import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.service.task.IWakeUpThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base for a background worker that runs on its own inner thread, stops via a flag plus a wake-up
 * signal, and can be watched by ThreadMonitor for missed keep-alive updates.
 */
public abstract class ServiceThread implements Runnable, IWakeUpThread
{
    private static final String LOG_TAG = "ServiceThread";
    private String mTag = LOG_TAG;

    /**
     * Static, so it counts starts across every ServiceThread instance rather than identifying one
     * thread; start() bumps it without synchronization.
     */
    private static int mThreadID = 0;

    private volatile boolean mCanRun = false;
    private Thread mInnerThread = null;

    private long mCycleCount = 0;
    private int mThreadStep;

    private DTDateTime mLastUpdated = DTDateTime.now();
    /**
     * Only read by ThreadMonitor, and only when monitoring is on; the constructors overwrite this
     * default (the public one with 0).
     */
    private int mKeepAliveInterval = 10;   //The amount of time in minutes to wait for an update before timing out.

    private boolean mMonitor = false;
    /**
     * Copy-on-write so listeners can be added or removed while the monitor's notifier thread is
     * iterating.
     */
    private List<UnresponsiveThreadDetectedListener> mUnresponsiveThreadDetectedListenerList = null;

    /**
     * Lock object for interruptible sleeps; wakeUpThread() notifies it so stop() or an early wake
     * does not wait out the full interval.
     */
    private final Object mWaitForStop = new Object();

    public ServiceThread()
    {
        initialize(false, 0);
    }

    /**
     * Package-private: only subclasses in this package can turn on monitoring. keepAliveInterval
     * is in minutes.
     */
    ServiceThread(boolean monitor, int keepAliveInterval)
    {
        initialize(monitor, keepAliveInterval);
    }

    private void initialize(boolean monitor, int keepAliveInterval)
    {
        mTag = "ServiceThread";
        mCanRun = false;
        mInnerThread = null;
        mCycleCount = 0;

        mMonitor = monitor;
        mKeepAliveInterval = keepAliveInterval;
        mUnresponsiveThreadDetectedListenerList = new CopyOnWriteArrayList<UnresponsiveThreadDetectedListener>();
    }

    public void addUnresponsiveThreadDetectedListener(UnresponsiveThreadDetectedListener unresponsiveThreadDetectedListener)
    {
        mUnresponsiveThreadDetectedListenerList.add(unresponsiveThreadDetectedListener);
    }

    public void removeUnresponsiveThreadDetectedListener(UnresponsiveThreadDetectedListener unresponsiveThreadDetectedListener)
    {
        mUnresponsiveThreadDetectedListenerList.remove(unresponsiveThreadDetectedListener);
    }

    /*****************************************************************************

     Name:     getThreadID

     Summary:  Gets the shared counter of service thread starts.

     Returns:  int.

     *****************************************************************************/
    public int getThreadID()
    {
        return (mThreadID);
    }


    /*****************************************************************************

     Name:     getTag

     Summary:  Gets the thread name associated with this thread.

     Returns:  String.

     *****************************************************************************/
    public String getTag()
    {
        return mTag;
    }


    /*****************************************************************************

     Name:     setTag

     Summary:  Sets the thread name associated with this thread.

     *****************************************************************************/
    public void setTag(String name)
    {
        mTag = name;
    }

    DTDateTime getLastUpdated()
    {
        return mLastUpdated;
    }

    void setLastUpdated(DTDateTime lastUpdated)
    {
        mLastUpdated = lastUpdated;
    }
     
    int getKeepAliveInterval()
    {
        return mKeepAliveInterval;
    }

    /**
     * Called on a separate short-lived thread started by ThreadMonitor, so listeners must not
     * assume the worker's own thread.
     */
    void onUnresponsiveThreadDetected()
    {
        for (UnresponsiveThreadDetectedListener unresponsiveThreadDetectedListener : mUnresponsiveThreadDetectedListenerList)
        {
            unresponsiveThreadDetectedListener.onUnresponsiveThreadDetected();
        }
    }
     
    public  synchronized boolean canRun()
    {
        return (mCanRun);
    }


    /*****************************************************************************

     Name:     getCycleCount

     Summary:  Gets the number of times the thread has executed.

     Returns:  long.

     *****************************************************************************/
    public synchronized long getCycleCount()
    {
        return mCycleCount;
    }


    /*****************************************************************************

     Name:     incrementCycleCount

     Summary:  Increments the cycle count.

     *****************************************************************************/
    public synchronized void incrementCycleCount()
    {
        mCycleCount++;
    }

    /**
    * Used by the thread to indicate which step it is on within its processing.
    * @return The step.
    */
    public synchronized int getThreadStep()
    {
        return mThreadStep;
    }

    /**
    * Used by the thread to indicate which step it is on within its processing.
    * @param step The step.
    */
    public synchronized void setThreadStep(int step)
    {
        mThreadStep = step;    
    }

     
    /*****************************************************************************

     Name:     start

     Summary:  Starts the thread.

     *****************************************************************************/
    public void start()
    {
        // A fresh Thread each call, so a stopped instance can be started again; calling start
        // twice without stop leaves the earlier thread running unreferenced.
        mInnerThread = new Thread(this);
        mInnerThread.setName(String.format("%1$s.InnerThread", mTag));
        // Set before the thread starts so run() sees canRun() true on its first check.
        mCanRun = true;
        mCycleCount = 0;
        mThreadStep = -1;
        // Reset here so the monitor does not compare against a stale time from an earlier run and
        // report the thread as unresponsive right after registration.
        mLastUpdated = DTDateTime.now(); // Prevent uninitialized or previous date from causing problems...
        mThreadID++;

        mInnerThread.start();

        if(mMonitor)
        {
            // Registered after the thread starts; the first registration also starts the monitor
            // thread.
            ThreadMonitor.getInstance().registerThread(this);
        }
    }

    /*****************************************************************************

     Name:     stop

     Summary:  Stops the thread.

     *****************************************************************************/
    public void stop()
    {
        // Clear the flag before waking so the worker, once out of waitForStop, sees canRun() false
        // and leaves its loop.
        mCanRun = false;
        wakeUpThread();

        if (mInnerThread != null)
        {
            try
            {
                // Fixed pause before joining, so stop() blocks the caller for up to about 3
                // seconds in total.
                Thread.sleep(1000);

                Logger.get().z(LOG_TAG, "stop(): calling join())");
                // Bounded join: if run() does not finish within 2 seconds the thread keeps running
                // but the reference is dropped anyway.
                mInnerThread.join(2000);
                mInnerThread = null;
                Logger.get().z(LOG_TAG, "stop(): after join())");

                // Unregister is skipped if sleep or join throws, leaving the thread in the monitor
                // list.
                if(mMonitor)
                {
                    ThreadMonitor.getInstance().unregisterThread(this);
                }
            }
            catch (Exception e)
            {
                Logger.get().e(LOG_TAG, "stop(): exception", e);
            }
        }
    }

    /**
     * Returns when notified, when wakeupMillis elapses, or spuriously; callers re-check canRun()
     * afterwards. A value of 0 waits until notified.
     */
    protected void waitForStop(long wakeupMillis) throws InterruptedException
    {
        synchronized (mWaitForStop)
        {
            if (mCanRun)
            {
                mWaitForStop.wait(wakeupMillis);
            }
        }
    }

    @Override
    public void wakeUpThread()
    {
        // Wake up any waiting sleeps for thread stop blocks.
        synchronized (mWaitForStop)
        {
            // notify, not notifyAll: wakes a single waiter, which is enough since only the inner
            // thread waits here.
            mWaitForStop.notify();
        }
    }

    public abstract void run();
}
