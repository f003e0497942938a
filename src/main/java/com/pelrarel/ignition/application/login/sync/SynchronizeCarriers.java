/*
 * Asks the host for a driver's carriers and records the answer locally. A request tagged with a
 * fresh random id, the device session's company and device ids, the driver id and the linked
 * vehicle id is sent with moderate timeouts. When the send reports success and the response status
 * is 0, the carrier history is stored through CarrierDatabaseHelper first. Each assigned carrier
 * with no log entry yet at its start date then gets a carrier-change entry in the driver log,
 * optionally announced on the pub/sub bus. Any failed send, nonzero status or exception returns
 * SYNC_REQUEST_FAILED_CARRIERS; every other path returns success.
 */
package com.pelrarel.ignition.application.login.sync;

import com.dorderix.busevents.contract.application.AssignedCarrierChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.hos.entity.AssignedCarrier;
import com.pelrarel.ignition.application.hos.entity.DriverCarriersResponseData;
import com.pelrarel.ignition.application.hos.util.CarrierDatabaseHelper;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.DriverCarriersRequest;
import com.pelrarel.ignition.http.response.DriverCarriersResponse;
import com.pelrarel.ignition.lib.http.RequestTimeouts;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Performs the carrier synchronization request - to ask the HOS host for authoritative
 * details about an ELD's general assigned carriers (company carriers).
 */
public class SynchronizeCarriers extends SynchronizeTask {
    private static final String LOG_TAG = SynchronizeCarriers.class.getSimpleName();
    /**
     * Resolved once in the constructor together with the other services, so every run uses the
     * instances the container supplied at construction.
     */
    protected final IDriverLogManager mDriverLogManager;
    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    private final IDriverLogUtils mDriverLogUtils;
    private final IPubSub mPubSub;
    private final String mDriverId;

    /**
     * Decides whether each newly created carrier-change entry is also published as an
     * AssignedCarrierChanged event.
     */
    private final boolean mIsCarrierUpdatedFromHost;

    /**
     * The latches are handed to the superclass unchanged, and the driver id is stored without
     * checks.
     */
    public SynchronizeCarriers(final String driverId, final  boolean isCarrierUpdatedFromHost, final CountDownLatch... latches) {
        super(latches);
        mDriverId = driverId;
        mIsCarrierUpdatedFromHost = isCarrierUpdatedFromHost;
        final IPortableIoC container = Container.getInstance();
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mDriverLogDatabaseManager = container.resolve(IDriverLogDatabaseManager.class);
        mDriverLogUtils = container.resolve(IDriverLogUtils.class);
        mPubSub = container.resolve(IPubSub.class);
    }

    /**
     * Performs carrier synchronization operation.
     *
     * @return result of synchronization.
     */
    @Override
    public ISynchronizeAppContract.SyncRequestResult performOperation() {
        // Every elapsed time logged below is measured from this single start, so the logged
        // figures are cumulative, not per step.
        PerformanceTimer perfTimer = new PerformanceTimer();
        perfTimer.start();

        Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): Fill carrier data for driverId %s", mDriverId));

        try {
            DeviceSession deviceSession = DeviceSession.getInstance();
            DriverCarriersRequest request = new DriverCarriersRequest(UUID.randomUUID().toString(),
                                                                      deviceSession.getCompanyId(),
                                                                      deviceSession.getDeviceId(),
                                                                      mDriverId,
                                                                      VehicleApplication.getLinkedVehicleSid());
            DriverCarriersResponse response = new DriverCarriersResponse();
            request.setRequestTimeouts(RequestTimeouts.moderate());

            // Both conditions are needed: send must report success and the response status must be
            // 0. Otherwise the status is logged and the task fails.
            boolean isSuccess = request.send(response);
            int httpResponseCode = response.getResponseStatus();
            if (isSuccess && httpResponseCode == 0) {
                Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): Carrier data retrieved successfully for driverId %s in %1.6f seconds",
                        mDriverId, perfTimer.getElapsedTimeAtThisPointFromStart()));

                DriverCarriersResponseData data = response.getCarriersResponseData();
                // A response without data is still a success, so the caller cannot tell "nothing
                // returned" apart from "stored".
                if (data != null) {
                    // Populate the database with carrier history
                    CarrierDatabaseHelper.getInstance().insertOrUpdateCarriers(data.getCarriers(), mDriverId);
                    Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): Carrier history stored in the database in %1.6f seconds",
                            perfTimer.getElapsedTimeAtThisPointFromStart()));

                    // Add any assigned carriers into the database
                    List<AssignedCarrier> assignedCarriers = data.getAssignedCarriers();
                    // A null or empty assignment list only logs a warning, and the result is still
                    // success.
                    if (assignedCarriers != null && !assignedCarriers.isEmpty()) {
                        processAssignedCarriers(data.getAssignedCarriers());
                        Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): Carrier assignments stored in the database in %1.6f seconds",
                                perfTimer.getElapsedTimeAtThisPointFromStart()));
                    } else {
                        Logger.get().w(LOG_TAG, "performOperation(): No carrier assignments found in the response");
                    }
                } else {
                    Logger.get().w(LOG_TAG, "performOperation(): No carrier history or assignments found in the response");
                }
            } else {
                Logger.get().e(LOG_TAG, String.format(Locale.US, "performOperation(): Error retrieving carrier data. HTTP response code: %d in %1.6f seconds",
                        httpResponseCode, perfTimer.getElapsedTimeAtThisPointFromStart()));
                return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED_CARRIERS;
            }

        } catch(Exception e) {
            Logger.get().e(LOG_TAG, "performOperation(): Critical error retrieving carrier data", e);
            return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED_CARRIERS;
        }

        return ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS;
    }

    /**
     * Processes assignments to add a carrier change event to the driver log.
     * Only processes assigned carriers that do not already exist as carrier change entries in the driver log.
     * If the carrier change is a new entry and the carrier was updated from the host, an
     * assigned carrier change event is posted.
     * <p>
     * @param assignedCarriers retrieved from the HOS Host
     */
    private void processAssignedCarriers(final List<AssignedCarrier> assignedCarriers) {
        // The log is fetched once and reused for every carrier in the loop.
        IDriverLog driverLog = mDriverLogManager.getLog(mDriverId);
        // A carrier is treated as new only when the database returns no entries for this driver at
        // its start date under the fixed code argument. That makes a repeated synchronization skip
        // carriers it has already recorded.
        for (AssignedCarrier assignedCarrier : assignedCarriers) {
            // Verify the carrier record is a new entry
            if (mDriverLogDatabaseManager.getDriverLogEntriesAtCertainTime(mDriverId,
                        108,
                        assignedCarrier.getStartDate()).isEmpty()) {
                // New entry: create the carrier change event in the driver log
                mDriverLogUtils.createDriverCarrierChangeDriverLogEntry(driverLog, assignedCarrier.getStartDate(),
                        UUID.fromString(assignedCarrier.getCarrierIdentity()), false);

                // The event is posted only for entries created in this run, never for carriers
                // that were skipped as already present.
                if(mIsCarrierUpdatedFromHost) {
                    mPubSub.post(new AssignedCarrierChanged(mDriverId, assignedCarrier.getCarrierIdentity(), assignedCarrier.getStartDate(), true));
                }
            }
        }
    }
}
