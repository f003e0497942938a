/*
 * Holds one process-wide IPortableIoC container that is built on a background thread and handed
 * out through getInstance. init clears the ready flag and starts a thread. Holding the shared
 * lock, that thread asks the provider for a container, lets it configure it, publishes it, and
 * then marks the state ready and wakes all waiters. getInstance waits on the same lock until the
 * state is ready. It may therefore be called before init finishes, but if init is never called it
 * waits indefinitely.
 */
package com.dorderix.container;

import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.performance.PerformanceTimer;

import java.util.Locale;
import java.util.logging.Level;

public class Container
{
    private final static String LOG_TAG = Container.class.getSimpleName();

    public interface IInitializationProvider
    {
        /**
         * Called by {@link #init(IInitializationProvider)} to create the container and allow it to be configured prior to initialization
         * @return IPortableIoC An instance of the IoC container.
         */
        public IPortableIoC getContainer();

        /**
         * Called by {@link #init(IInitializationProvider)} after {@link #getContainer()} to perform whatever initialization of the container is required prior to being made available to consumers.
         */
        public void initializeContainer(IPortableIoC container);
    }

    /**
     * Written by the initialization thread and read by getInstance, both while holding
     * mContainerInitializationSyncObject.
     */
    private static IPortableIoC mContainer;
    /**
     * Set once an initialization attempt has finished, whether or not it succeeded; guarded by the
     * same lock.
     */
    private static boolean mReady;
    /**
     * Serves as both the lock and the wait/notify monitor.
     */
    private static final Object mContainerInitializationSyncObject = new Object();

    /**
     * Wraps a ready-made container in a provider whose initializeContainer does nothing, so the
     * container is published unchanged.
     */
    public static void init(final IPortableIoC container)
    {
        init(new IInitializationProvider()
        {
            @Override
            public IPortableIoC getContainer()
            {
                return container;
            }

            @Override
            public void initializeContainer(IPortableIoC container)
            {

            }
        });
    }

    public static void init(final IInitializationProvider provider)
    {
        // Cleared before the thread starts, so a re-init makes getInstance callers wait instead of
        // reading the previous container.
        synchronized (mContainerInitializationSyncObject)
        {
            mReady = false;
        }

        // Building runs off the caller's thread, so init returns at once.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The lock is held for the whole build, so getInstance callers block on it even
                // before they reach wait.
                synchronized (mContainerInitializationSyncObject)
                {
                    PerformanceTimer timer = new PerformanceTimer();
                    timer.start();

                    try
                    {
                        IPortableIoC container = provider.getContainer();
                        provider.initializeContainer(container);
                        // The container is published only after initializeContainer returns, so
                        // consumers never see a half-configured one.
                        mContainer = container;
                    }
                    finally
                    {
                        // This runs even if the provider throws: the time is logged and waiters
                        // wake, but mContainer keeps its earlier value, so getInstance returns
                        // that value or throws if there was none.
                        java.util.logging.Logger.getLogger(LOG_TAG).log(Level.INFO, String.format(Locale.US,
                                "init(): total container initialization time using provider %1$s : %2$.6f seconds",
                                provider.getClass().getSimpleName(),
                                timer.getElapsedTimeAtThisPointFromStart()));

                        mReady = true;
                        mContainerInitializationSyncObject.notifyAll();
                    }
                }
            }
        }).start();
    }

    public static IPortableIoC getInstance()
    {
        try
        {
            synchronized (mContainerInitializationSyncObject)
            {
                if(!mReady)
                    mContainerInitializationSyncObject.wait();

                IPortableIoC container = mContainer;

                // Null here means no initialization has succeeded yet.
                if (container == null)
                    throw new IllegalStateException("Must initialize with a valid container before accessing the instance.");

                return container;
            }
        }
        catch (InterruptedException e)
        {
            java.util.logging.Logger.getLogger(LOG_TAG).log(Level.SEVERE, "getInstance() - Interrupted waiting for instance.", e);
            // Interruption is logged and rethrown unchecked, so callers need not handle a checked
            // exception.
            throw new IllegalStateException("Interrupted waiting for instance.", e);
        }
    }
}
