/*
 * Requests the company details for a driver from the host. The request uses a fresh random id, the
 * device session's company and device ids, the driver id and the linked vehicle id, with moderate
 * timeouts. Only when the send succeeds and the response status is 0 is the returned table stored
 * in the runtime company details, followed by ConfigManager.refreshApplicationState. Any other
 * outcome, including an exception, maps to SYNC_REQUEST_FAILED_COMPANY; otherwise the result is
 * SYNCHRONIZE_REQUESTS_SUCCESS.
 */
package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Logger;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.hos.ApplicationsRuntimeData;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.http.request.CompanyDetailRequest;
import com.pelrarel.ignition.http.response.CompanyDetailResponse;
import com.pelrarel.ignition.lib.http.RequestTimeouts;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Performs the company detail synchronization request ask the HOS host for authoritative
 * details about a driver's company.
 */
public class SynchronizeCompanyDetails extends SynchronizeTask {
    private static final String LOG_TAG = SynchronizeCompanyDetails.class.getSimpleName();
    private final String mDriverId;

    /**
     * The constructor for using this class directly.
     *
     * @param driverId The ID of the driver whose company details are requested.
     */
    SynchronizeCompanyDetails(final String driverId, final CountDownLatch... latches) {
        // The latches go to the superclass unchanged. The constructor is package-private, so only
        // code in this package can create the task.
        super(latches);

        mDriverId = driverId;
    }

    /**
     * Performs company details synchronization operation.
     *
     * @return result of synchronization.
     */
    @Override
    public ISynchronizeAppContract.SyncRequestResult performOperation() {
        // This initial value never decides the outcome: it is overwritten either by the send
        // result or by false in the catch block.
        boolean result = true;

        PerformanceTimer perfTimer = new PerformanceTimer();
        perfTimer.start();
        try {
            Logger.get().i(LOG_TAG, String.format("performOperation(): retrieving company details for driver %1$s", mDriverId));

            // Gets the device specific company ID
            DeviceSession deviceSession = DeviceSession.getInstance();
            CompanyDetailRequest request = new CompanyDetailRequest(UUID.randomUUID().toString(),
                    deviceSession.getCompanyId(), deviceSession.getDeviceId(), mDriverId,
                    VehicleApplication.getLinkedVehicleSid());
            CompanyDetailResponse response = new CompanyDetailResponse();
            request.setRequestTimeouts(RequestTimeouts.moderate());

            result = request.send(response);

            // Get the response status code and log it.
            int statusCode = response.getResponseStatus();
            // The status is logged even when send returned false, which helps tell a transport
            // failure apart from a host-side status.
            Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): company details http response received in %1$.6f seconds, response code: %2$d", perfTimer.getElapsedTimeAtThisPointFromStart(), statusCode));

            perfTimer.start();
            // Both must hold. Example: send true with status 5 gives false, and the stored details
            // stay untouched.
            result = result && statusCode == 0;

            if (result) {
                // Retrieves the company details from the response.
                Hashtable<String, String> data = response.getCompanyDetailsContent();
                // The refresh runs only after the new details are stored, and only on success, so
                // it always sees the table just received.
                ApplicationsRuntimeData.getInstance().getCompanyDetails().set(data);
                ConfigManager.refreshApplicationState();
            }
        }
        catch (Exception e) {
            Logger.get().e(LOG_TAG, "performOperation(): Company details exception.", e);
            result = false;
        }

        // The total time is logged on both the success and the failure paths.
        Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): company details Total processing time: %1$.6f seconds", perfTimer.getElapsedTimeAtThisPointFromStart()));

        return result ? ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS :
                ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED_COMPANY;
    }
}
