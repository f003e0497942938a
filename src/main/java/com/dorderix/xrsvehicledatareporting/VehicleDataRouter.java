/*
 * Registers a given set of event handlers on a publish/subscribe bus and later removes exactly
 * that set. Both operations lock the same private monitor, and subscribe first unsubscribes
 * whatever set is held, so at most one set is held at a time.
 */
package com.dorderix.xrsvehicledatareporting;

import com.dorderix.container.Logger;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;

class VehicleDataRouter
{
    private static final String LOG_TAG = VehicleDataRouter.class.getSimpleName();

    private final IPubSub mEventBus;
    /**
     * Guards mEventHandlers; the nested call from subscribe into unsubscribe works because Java
     * monitors are reentrant.
     */
    private final Object mEventHandlerSyncObject = new Object();
    private IEvent[] mEventHandlers;

    VehicleDataRouter(IPubSub eventBus)
    {
        mEventBus = eventBus;
    }

    void subscribe(IEvent[] eventHandlers)
    {
        Logger.get().z(LOG_TAG, "subscribe(): Starting...");
        try
        {
            synchronized (mEventHandlerSyncObject)
            {
                // unsubscribe from any previous event handlers
                unsubscribe();

                for (IEvent eventHandler : eventHandlers)
                {
                    Logger.get()
                          .v(LOG_TAG,
                             "subscribe(): Adding event handler " +
                             eventHandler.getClass().getSimpleName());
                    mEventBus.subscribe(eventHandler);
                }

                // Kept so that unsubscribe knows which handlers to remove from the bus.
                mEventHandlers = eventHandlers;
            }
        }
        catch (Exception e)
        {
            // Failures are logged and not rethrown, so a caller such as start returns normally
            // either way.
            Logger.get().e(LOG_TAG, "subscribe(): Failed to add event handlers", e);
            // in case of failure, unsubscribe all
            unsubscribe();
        }
        Logger.get().z(LOG_TAG, "subscribe(): Complete");
    }

    void unsubscribe()
    {
        Logger.get().z(LOG_TAG, "unsubscribe(): Starting...");
        synchronized (mEventHandlerSyncObject)
        {
            // Null means nothing is held, so a repeated unsubscribe does nothing.
            if (mEventHandlers != null)
            {
                for (IEvent eventHandler : mEventHandlers)
                {
                    Logger.get()
                          .d(LOG_TAG,
                             "unsubscribe(): Unsubscribe from " +
                             eventHandler.getClass().getSimpleName());
                    mEventBus.unsubscribe(eventHandler);
                }

                mEventHandlers = null;
            }
        }
        Logger.get().z(LOG_TAG, "unsubscribe(): Complete");
    }
}
