/*
 * Watches registered service threads from one background thread and tells a thread's listeners
 * when its last-update time falls behind its keep-alive interval. ServiceThread.start registers
 * monitored threads and stop unregisters them. The first registration starts the loop and the last
 * unregistration stops it, and the loop rechecks every thread every 15 seconds. A copy-on-write
 * list lets threads register while the loop iterates.
 */
package com.pelrarel.ignition.service.thread;

import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadMonitor implements Runnable
{
    private static ThreadMonitor instance = null;
    private static String LOG_TAG = "ThreadMonitor";

    private Thread mMonitorThread = null;
    private final Object mPauseEvent = new Object();
    private final List<ServiceThread> mThreadList = new CopyOnWriteArrayList<ServiceThread>();    
    private static final int MONITOR_THREAD_PAUSE = 15000;  //15 seconds
    
    public static ThreadMonitor getInstance() 
    {
        if(instance == null) {
            instance = new ThreadMonitor();
        }
        return instance;
    }
    
    private void start()
    {
        mMonitorThread = new Thread(this);
        mMonitorThread.start();
    }   
    
    public void stop()
    {
        synchronized (mPauseEvent)
        {
            mPauseEvent.notify();
        }

        try 
        {
            if (mMonitorThread != null) 
            {
                mMonitorThread.join(2000);
            }
        }
        catch (InterruptedException e) 
        {
            SysLog.error(268439569, LOG_TAG, "ThreadMonitor.stop", e);
        }

        mMonitorThread = null;
    }


    private ThreadMonitor()
    {
    
    }
    
    public void registerThread(ServiceThread thread)
    {
        if(thread != null)
        {
            mThreadList.add(thread);

            // Only the add that takes the list from empty to one entry starts the monitor thread.
            if(mThreadList.size() == 1)
                start();
        }
    }
    
    public void unregisterThread(ServiceThread thread)
    {
        if(thread != null)
        {
            mThreadList.remove(thread);

            // With the list empty, stop's notify ends the 15-second pause and the loop condition
            // then fails, so the thread exits; the join waits at most 2 seconds.
            if(mThreadList.size() == 0)
                stop();    
        }
    }
    
     public void run()
     {
        try { 
          
            while(mThreadList.size() > 0)
            {
                for (final ServiceThread serviceThread : mThreadList) 
                {
                    DTTimeSpan timeSpan = new DTTimeSpan(DTDateTime.now(), serviceThread.getLastUpdated());
                    
                    // Get the difference in seconds as long
                    long seconds = timeSpan.getTotalSeconds();
                    
                    // Keep-alive is in minutes, so 30 becomes 1800 seconds. Listeners run on their
                    // own new thread so a slow one cannot stall the scan, and another such thread
                    // starts on each pass while the gap stays that large.
                    if (seconds >= serviceThread.getKeepAliveInterval() * 60)
                    {
                        new Thread(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                serviceThread.onUnresponsiveThreadDetected();
                            }
                        }).start();
                    }
                }
    
                synchronized (mPauseEvent)
                {
                    mPauseEvent.wait(MONITOR_THREAD_PAUSE);
                }
            }
        }
        catch (final Exception ex)
        {
            SysLog.error(268439569, LOG_TAG, "ThreadMonitor.run", ex);
        }
    }
}
