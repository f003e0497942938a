package com.pelrarel.ignition.service.thread;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.task.ITask;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs every unpaused task from PeriodicTaskManager once per cycle, then sleeps up to mInterval or
 * until executeImmediately wakes it.
 */
public class ApplicationThread extends ServiceThread  {
    private static final String LOG_TAG = ApplicationThread.class.getSimpleName();
    private long mInterval = 1000L;
    private static final ApplicationThread instance = new ApplicationThread();
    /**
     * Capacity 10 bounds the pending wake requests; the eleventh executeImmediately call blocks
     * until the run loop polls one off.
     */
    private BlockingQueue<Object> mLock = new ArrayBlockingQueue<>(10);
    private Object mSyncObj = new Object ();


    public ApplicationThread(){
        setTag(LOG_TAG);
    }

    /**
     *
     * @return  returns an instance of the application thread
     */
    public static ApplicationThread getInstance(){
        return instance;
    }

    @Override
    public void run()
    {
        while (canRun()) {
            incrementCycleCount();
            for (ITask task : PeriodicTaskManager.getInstance().getTaskList()) {
                if (!task.isPause()) {
                    task.run();
                }
            }
            // Each wait consumes at most one wake token, so queued requests trigger one extra
            // cycle each rather than collapsing into one.
            waiting();
        }
    }

    public void executeImmediately()
    {
        // NOTE: put blocks while the queue is full; waiting() drains it with poll,
        // which also wakes the run loop early.

        try {
            mLock.put(mSyncObj);
        } catch (InterruptedException e) {
            Logger.get().w(LOG_TAG, "executeImmediately(): InterruptedException", e);
            e.printStackTrace();
        }
    }

    private void waiting()
    {

        // use smaller timers and those that need to fire many times in a second
        // should use executeImmediately to force run.



        try {
            // The polled value is discarded; only the early return matters, and with no token the
            // call times out after 1000 ms.
            mLock.poll(mInterval, TimeUnit.MILLISECONDS);

            // not really doing anything with the results
        } catch (InterruptedException e) {
            Logger.get().w(LOG_TAG, "waiting(): InterruptedException", e);
            e.printStackTrace();
        }
    }

}
