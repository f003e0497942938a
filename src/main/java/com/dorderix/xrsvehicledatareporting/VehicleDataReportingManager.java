/*
 * Owns the on-disk vehicle data queue, the event router and the speeding alerts notifier, and
 * wires them together. The constructor opens the queue file in the app's private files directory,
 * falling back to a fresh empty file if opening fails. It then builds a fixed pair of event
 * handlers, one given the queue and one given the notifier. start subscribes that pair on the
 * event bus through the router and starts the notifier, stop reverses both, and restart runs stop
 * then start.
 */
package com.dorderix.xrsvehicledatareporting;

import android.content.Context;

import com.dorderix.container.Logger;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.xrsvehicledatareporting.event.AvlDataReceivedEventHandler;
import com.dorderix.xrsvehicledatareporting.event.CompressedDataReceivedEventHandler;

import java.io.File;
import java.io.IOException;

public class VehicleDataReportingManager
{
    //--------------------------------------------------------------------------------------------
    // Constants
    //--------------------------------------------------------------------------------------------
    private static final String LOG_TAG = VehicleDataReportingManager.class.getSimpleName();

    //--------------------------------------------------------------------------------------------
    // Fields
    //--------------------------------------------------------------------------------------------
    private VehicleDataQueue mDataQueue;
    private final VehicleDataRouter mDataRouter;
    private final SpeedingAlertsNotifier mSpeedingAlertsNotifier;
    private final IEvent[] mEventHandlers;

    //--------------------------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------------------------
    VehicleDataReportingManager(final Context context, final IPubSub eventBus)
            throws IOException
    {
        // getFileStreamPath resolves the name inside the app's private files directory; the same
        // path is reused for the retry below.
        final File queueFileName = context.getFileStreamPath("VehicleDataQueue");
        try
        {
            // open existing queue file
            Logger.get().d(LOG_TAG, "VehicleDataReportingManager(): Opening vehicle data queue.");
            // mDataQueue cannot be final because it is assigned in both the try and the catch,
            // which Java's definite-assignment rules reject for a final field.
            mDataQueue = new VehicleDataQueue(queueFileName);
        }
        catch (Exception e)
        {
            // A queue file that cannot be opened is deleted and recreated as an empty queue.
            Logger.get().w(LOG_TAG,
                           "VehicleDataReportingManager(): " +
                           "Exception while opening existing vehicle data queue. Deleting.",
                           e);
            // Any exception, not only IOException, leads here, so whatever was queued in the old
            // file is discarded. If the second open also throws, the exception leaves the
            // constructor and no manager is created.
            queueFileName.delete();

            // retry now with empty file
            mDataQueue = new VehicleDataQueue(queueFileName);
        }

        mDataRouter = new VehicleDataRouter(eventBus);
        mSpeedingAlertsNotifier = new SpeedingAlertsNotifier(context);
        // Built once and reused by every start; the compressed-data handler receives the same
        // queue object that getDataQueue returns.
        mEventHandlers = new IEvent[]{new CompressedDataReceivedEventHandler(mDataQueue),
                                      new AvlDataReceivedEventHandler(mSpeedingAlertsNotifier)};
    }

    //--------------------------------------------------------------------------------------------
    // VehicleDataReportingManager implementation
    //--------------------------------------------------------------------------------------------

    /**
     * Starts vehicle data reporting.
     */
    public void start(final Context context)
    {
        Logger.get().v(LOG_TAG, "start(): Starting vehicle data reporting");
        // The router drops any handlers it already holds before subscribing these, so calling
        // start twice does not register them twice on the bus.
        mDataRouter.subscribe(mEventHandlers);
        mSpeedingAlertsNotifier.start(context);
    }

    /**
     * Stops vehicle data reporting.
     */
    public void stop()
    {
        Logger.get().v(LOG_TAG, "stop(): Stopping vehicle data reporting");
        mDataRouter.unsubscribe();
        mSpeedingAlertsNotifier.stop();
    }

    /**
     * Restarts vehicle data reporting.
     */
    public void restart(final Context context)
    {
        Logger.get().v(LOG_TAG, "restart(): Restarting vehicle data reporting");
        stop();
        start(context);
    }

    //--------------------------------------------------------------------------------------------
    // VehicleDataReportingManager internals
    //--------------------------------------------------------------------------------------------

    VehicleDataQueue getDataQueue()
    {
        // Never null once the constructor has returned, because every path there either assigns
        // the queue or throws.
        return mDataQueue;
    }
}
