/*
 * Pub/sub handler that hands the AVL payload of each AvlDataReceived event to the speeding-alert
 * notifier.
 */
package com.dorderix.xrsvehicledatareporting.event;

import com.dorderix.busevents.contract.obc.AvlDataReceived;
import com.dorderix.container.Logger;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.xrsvehicledatareporting.SpeedingAlertsNotifier;

public class AvlDataReceivedEventHandler implements IEvent<AvlDataReceived> {
    private static final String LOG_TAG = AvlDataReceivedEventHandler.class.getSimpleName();
    private final SpeedingAlertsNotifier mDataReportingNotifier;

    public AvlDataReceivedEventHandler(SpeedingAlertsNotifier dataReportingNotifier) {
        this.mDataReportingNotifier = dataReportingNotifier;
    }

    /**
     * Exceptions from processAVLSMessage are not caught here; they propagate to whatever
     * dispatches the event.
     */
    public void onEvent(AvlDataReceived event) throws Exception {
        Logger.get().z(LOG_TAG, "Getting the avlData event and sending it to be processed");
        this.mDataReportingNotifier.processAVLSMessage(event.getAvlData());
    }
}
