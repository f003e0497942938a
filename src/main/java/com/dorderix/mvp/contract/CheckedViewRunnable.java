/*
 * Wraps a task that ViewManager posts to the main thread, and runs it only if a view is still
 * attached when it runs.
 */
package com.dorderix.mvp.contract;

public class CheckedViewRunnable<V extends IBaseView> implements Runnable
{
    private final ViewManager<V> mViewManager;
    private final boolean mAddToQueue;
    private final Runnable mRunnable;

    CheckedViewRunnable(ViewManager<V> viewManager, boolean addToQueue, Runnable runnable)
    {
        mViewManager = viewManager;
        mAddToQueue = addToQueue;
        mRunnable = runnable;
    }

    @Override
    public void run()
    {
        if(mViewManager.getView() == null)
        {
            // Queued tasks wait for the next attach, while update tasks are dropped because the
            // update map replays them.
            if(mAddToQueue)
            {
                mViewManager.addQueue(mRunnable);
            }
        }
        else
        {
            mRunnable.run();
        }
    }
}
