/*
 * Downloads the vehicle and trailer types for one driver and hands them to the VehicleApplication
 * singleton, as one latch-gated synchronization task. The request carries a fresh UUID, the
 * session's company and device, the driver and the linked vehicle, and is sent with moderate
 * timeouts. When the exchange succeeds, the JSON type strings go to one save call and the type
 * lists go to a convert call. Any other outcome produces the vehicle failure result.
 */
package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Logger;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract.SyncRequestResult;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.SyncTransportationAssetTypesRequest;
import com.pelrarel.ignition.http.response.SyncTransportationAssetTypesResponse;
import com.pelrarel.ignition.lib.http.RequestTimeouts;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

class SynchronizeVehicleTypes extends SynchronizeTask {

    private static final String LOG_TAG = SynchronizeVehicleTypes.class.getSimpleName();
    private final String mDriverId;

    /**
     * Constructor.
     *
     * @param driverId The driver for which we are getting vehicle types.
     * @param synchronizeLatches The Latches this operation must wait on before performing the requests
     */
    SynchronizeVehicleTypes(String driverId, final CountDownLatch ...synchronizeLatches) {
        super(synchronizeLatches);
        mDriverId = driverId;
    }

    @Override
    public SyncRequestResult performOperation() {
        boolean success = false;

        Logger.get().i(LOG_TAG, String.format("performOperation(): retrieving vehicle types for driver %1$s", mDriverId));

        PerformanceTimer vehicleTypesTimer = new PerformanceTimer();
        vehicleTypesTimer.start();

        DeviceSession deviceSession = DeviceSession.getInstance();

        SyncTransportationAssetTypesRequest syncTransportationAssetTypesRequest =
            new SyncTransportationAssetTypesRequest(
                UUID.randomUUID().toString(),
                deviceSession.getCompanyId(),
                deviceSession.getDeviceId(),
                mDriverId,
                VehicleApplication.getLinkedVehicleSid());

        SyncTransportationAssetTypesResponse syncTransportationAssetTypesResponse =
            new SyncTransportationAssetTypesResponse();

        syncTransportationAssetTypesRequest.setRequestTimeouts(RequestTimeouts.moderate());

        success = syncTransportationAssetTypesRequest.send(syncTransportationAssetTypesResponse);

        // The status is read even when send() returned false, so the log below always shows one;
        // the success check then uses both values.
        int responseStatus = syncTransportationAssetTypesResponse.getResponseStatus();

        Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): vehicle types http response received in %1$.6f seconds, response code: %2$d", vehicleTypesTimer.getElapsedTimeAtThisPointFromStart(), responseStatus));

        // start() is called a second time here, after the request and before the save and convert
        // step. The final elapsed reading is therefore taken from this call, not from the one made
        // before the request.
        vehicleTypesTimer.start();
        // Both conditions are needed. For example, send() returning true with status 2 goes to the
        // error branch and the task fails.
        if (success && (responseStatus == 0)) {
            VehicleApplication vehicleApplication = VehicleApplication.getInstance();

            vehicleApplication.saveVehicleTypesAndTrailerTypes(syncTransportationAssetTypesResponse.getJsonVehicleTypes(),
                syncTransportationAssetTypesResponse.getJsonTrailerTypes());

            vehicleApplication.convertStringToVehicleTypesAndTrailerTypes(syncTransportationAssetTypesResponse.getVehicleTypes(),
                syncTransportationAssetTypesResponse.getTrailerTypes());
        } else {
            Logger.get().e(LOG_TAG, "performOperation(): vehicle types error in response");
            // This covers the case where send() returned true but the status was non-zero, so the
            // return below maps it to the vehicle failure result.
            success = false;
        }

        Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): vehicle types total processing time: %1$.6f seconds", vehicleTypesTimer.getElapsedTimeAtThisPointFromStart()));

        // Nothing in this method catches exceptions, so a failure in the request or in the
        // VehicleApplication calls propagates out of call() instead of becoming a result value.
        return (success ? SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS : SyncRequestResult.SYNC_REQUEST_FAILED_VEHICLE);
    }
}
