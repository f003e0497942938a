/*
 * Pub/sub handler that turns each compressed data set event into a VehicleData and appends it to
 * the shared queue. Only the set's bytes and the event's driver, vehicle and device fields are
 * kept. The event number is used just for logging.
 */
package com.dorderix.xrsvehicledatareporting.event;

import com.dorderix.busevents.contract.obc.CompressedDataSetReceived;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.entry.ICompressedDataSetObcEntry;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.xrsvehicledatareporting.VehicleDataQueue;
import com.dorderix.xrsvehicledatareporting.data.model.VehicleData;

public class CompressedDataReceivedEventHandler implements IEvent<CompressedDataSetReceived> {
    private static final String LOG_TAG = CompressedDataReceivedEventHandler.class.getSimpleName();
    private final VehicleDataQueue mQueue;

    public CompressedDataReceivedEventHandler(VehicleDataQueue queue) {
        this.mQueue = queue;
    }

    public void onEvent(CompressedDataSetReceived event) throws Exception {
        ICompressedDataSetObcEntry compressedDataSet = event.getCompressedDataSet();
        Logger.get().d(LOG_TAG, "Adding event " + compressedDataSet.getEventNumber() + " to the queue.");
        // Arguments follow the VehicleData constructor order, vehicle name before vehicle id.
        this.mQueue.add(new VehicleData(compressedDataSet.getBytes(), event.getDriverId(), event.getVehicleName(), event.getVehicleId(), event.getDeviceType()));
    }
}
