/*
 * Delivers presenter work to a view that may come and go, through two channels. A FIFO queue holds
 * one-shot tasks that run and are emptied on the next attach. A map keeps the latest update for
 * each integer key and replays it on every attach until it is removed. Work from any thread other
 * than the recorded main thread is posted through CheckedViewRunnable, which rechecks the view.
 */
package com.dorderix.mvp.contract;

import android.os.Handler;
import android.util.SparseArray;

import androidx.annotation.CallSuper;

import com.dorderix.container.Container;
import com.dorderix.utility.thread.MainHandler;

import java.util.ArrayDeque;
import java.util.Queue;

public class ViewManager<T extends IBaseView>
{
    private volatile T mView = null;

    private final Handler mMainHandler;
    private final Thread mMainThread;
    private final Queue<Runnable> mViewQueue;
    private final SparseArray<Runnable> mViewUpdateMap;

    /**
     * Do not use outside of Presenter
     */
    public ViewManager()
    {
        mMainHandler = Container.getInstance().resolve(MainHandler.class);
        // The constructing thread is treated as the main thread, so the manager must be created on
        // it.
        mMainThread = Thread.currentThread();
        mViewQueue = new ArrayDeque<>();
        mViewUpdateMap = new SparseArray<>();
    }

    /**
     * Do not use outside of Presenter
     * @param view the view being attached
     */
    @CallSuper
    public void onViewAttached(T view)
    {
        mView = view;
        // Updates replay before queued tasks, and SparseArray orders them by key, so keys 5 and 2
        // run as 2 then 5.
        executeAllMapped();
        executeQueued();
    }

    /**
     * Do not use outside of Presenter
     */
    @CallSuper
    public void onViewDetached()
    {
        mView = null;
    }

    /**
     * View is not attached, so we should do this when the View is attached
     * Do not use outside of Presenter
     */
    private void executeQueued()
    {
        // Each poll takes the lock on its own, so tasks run without holding it.
        for(Runnable runnable = pollQueued(); runnable != null; runnable = pollQueued())
        {
            runnable.run();
        }
    }

    private Runnable pollQueued()
    {
        synchronized(mViewQueue)
        {
            return mViewQueue.poll();
        }
    }

    private void executeAllMapped()
    {
        // Copied under the lock and run outside it, so an update may call withViewUpdate or
        // removeViewUpdate safely mid-loop.
        final Runnable[] updates;
        synchronized(mViewUpdateMap)
        {
            updates = new Runnable[mViewUpdateMap.size()];
            for(int i = 0; i < updates.length; ++i)
            {
                updates[i] = mViewUpdateMap.valueAt(i);
            }
        }
        for(Runnable update : updates)
        {
            update.run();
        }
    }

    public void withViewQueued(Runnable runnable)
    {
        if(mView != null)
        {
            if(mMainThread == Thread.currentThread())
            {
                runnable.run();
            }
            else
            {
                mMainHandler.post(new CheckedViewRunnable<>(this, true, runnable));
            }
        }
        else
        {
            synchronized(mViewQueue)
            {
                // Rechecked under the lock: if a view attached after the first check, the task is
                // posted instead of waiting for an attach that has already passed.
                if(mView == null)
                {
                    mViewQueue.add(runnable);
                    return;
                }
            }
            mMainHandler.post(new CheckedViewRunnable<>(this, true, runnable));
        }
    }

    public void withViewUpdate(final int key, Runnable runnable)
    {
        synchronized(mViewUpdateMap)
        {
            // Stored even when it runs now, so a later call with the same key replaces it and only
            // the newest one replays on attach.
            mViewUpdateMap.put(key, runnable);
        }

        if(mView != null)
        {
            if(mMainThread == Thread.currentThread())
            {
                runnable.run();
            }
            else
            {
                mMainHandler.post(new CheckedViewRunnable<>(this, false, runnable));
            }
        }
    }

    public void removeViewUpdate(final int key)
    {
        synchronized(mViewUpdateMap)
        {
            mViewUpdateMap.remove(key);
        }
    }

    public void removeAllViewUpdates()
    {
        synchronized(mViewUpdateMap)
        {
            mViewUpdateMap.clear();
        }
    }

    T getView()
    {
        return mView;
    }

    void addQueue(Runnable runnable)
    {
        synchronized(mViewQueue)
        {
            mViewQueue.add(runnable);
        }
    }
}
