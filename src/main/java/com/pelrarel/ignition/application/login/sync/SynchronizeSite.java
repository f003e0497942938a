/*
 * Fetches the abbreviated site list for one driver from the server and stores it in the local site
 * table, as one latch-gated synchronization step. SynchronizeTask.call() first awaits each latch
 * passed to the constructor, then runs performOperation(), and opens its own completion latch
 * afterwards, so other tasks can be ordered after this one. The request is made only for the
 * primary driver, and only when yard move is enabled both for that driver and in the HOS module.
 * Only an exception produces the site failure result.
 */
package com.pelrarel.ignition.application.login.sync;

import android.database.sqlite.SQLiteDatabase;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract.SyncRequestResult;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.SiteTable;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.http.request.AbbreviatedSiteRetrievalRequest;
import com.pelrarel.ignition.http.response.AbbreviatedSiteRetrievalResponse;
import com.pelrarel.ignition.http.response.SiteRetrievalResponseData;
import com.pelrarel.ignition.lib.http.RequestTimeouts;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class SynchronizeSite extends SynchronizeTask {

    private static final String LOG_TAG = SynchronizeSite.class.getSimpleName();

    private final Driver mDriver;
    private final boolean mIsPrimaryDriver;
    private final RecStoreUtils mRecStoreUtils;
    /**
     * When true, stored sites are cleared just before the new collection is added; when false, the
     * new sites are added next to the existing rows. The shorter constructor sets it to true.
     */
    private final boolean mShouldDeleteSiteData;

    /**
     * Constructor.
     *
     * @param driver The driver for which site data should be retrieved.
     * @param isPrimaryDriver Whether the driver is the primary driver of the device.
     * @param recStoreUtils A reference back to the RecStoreUtils class, so we can update the
     *                      site data table.
     * @param shouldDeleteSiteData Whether the stored sites are cleared before the new ones are added.
     * @param synchronizeLatches The Latches this operation must wait on before performing the requests
     */
    public SynchronizeSite(
        Driver driver,
        boolean isPrimaryDriver,
        RecStoreUtils recStoreUtils,
        boolean shouldDeleteSiteData,
        CountDownLatch... synchronizeLatches) {

        // The base class awaits these latches in the given order before performOperation() runs;
        // passing none lets the task start at once.
        super(synchronizeLatches);
        mDriver = driver;
        mIsPrimaryDriver = isPrimaryDriver;
        mRecStoreUtils = recStoreUtils;
        mShouldDeleteSiteData = shouldDeleteSiteData;
    }

    public SynchronizeSite(
        Driver driver,
        boolean isPrimaryDriver,
        RecStoreUtils recStoreUtils,
        CountDownLatch... synchronizeLatches) {

        this(driver, isPrimaryDriver, recStoreUtils, true, synchronizeLatches);
    }

    @Override
    public SyncRequestResult performOperation() {
        PerformanceTimer syncSiteTimer = new PerformanceTimer();
        syncSiteTimer.start();
        Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): Fill Site data for driver %s", mDriver.getId()));

        try {
            // This lookup sits inside the try, so a failed resolution, or a null config or module,
            // surfaces as an exception and ends in the site failure result.
            Config config = Container.getInstance().resolve(Config.class);
            HOSModule hosModule = config.getHosModule();
            // All three conditions must hold. For a secondary driver, or with yard move off for
            // the driver or in the HOS module, the method sends nothing, leaves the table as it is
            // and still returns success.
            if (mIsPrimaryDriver && mDriver.isYardMoveEnabled() && hosModule.isYmgfEnabled()) {
                DeviceSession deviceSession = DeviceSession.getInstance();
                // Each call uses a fresh random UUID as the request identifier, along with the
                // current session's company and device, the driver and the linked vehicle.
                AbbreviatedSiteRetrievalRequest abbreviatedSiteRetrievalRequest = new AbbreviatedSiteRetrievalRequest(
                    UUID.randomUUID().toString(),
                    deviceSession.getCompanyId(),
                    deviceSession.getDeviceId(),
                    mDriver.getId(),
                    VehicleApplication.getLinkedVehicleSid());

                AbbreviatedSiteRetrievalResponse abbreviatedSiteRetrievalResponse = new AbbreviatedSiteRetrievalResponse();
                abbreviatedSiteRetrievalRequest.setRequestTimeouts(RequestTimeouts.moderate());
                boolean success = abbreviatedSiteRetrievalRequest.send(abbreviatedSiteRetrievalResponse);
                int responseStatus = abbreviatedSiteRetrievalResponse.getResponseStatus();

                // The send result and a zero status are both required. Any other outcome, such as
                // a sent request with status 3, only logs an error, and the method still returns
                // success with the stored sites unchanged.
                if (success && (responseStatus == 0)) {
                    Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): Abbreviated site data retrieved successfully for driver %s in %1.6f seconds", mDriver.getId(), syncSiteTimer.getElapsedTimeAtThisPointFromStart()));

                    SiteRetrievalResponseData abbreviatedSiteRetrievalResponseData = abbreviatedSiteRetrievalResponse.getAbbreviatedSiteRetrievalResponseData();
                    if (abbreviatedSiteRetrievalResponseData != null) {
                        final SQLiteDatabase database = mRecStoreUtils.getWritableDatabase();
                        // Clearing happens only after a non-null response has arrived, so a failed
                        // or empty response leaves the existing sites in place.
                        if (mShouldDeleteSiteData)
                            SiteTable.getInstance(database).clearSite();
                        SiteTable.getInstance(database).addSiteCollection(abbreviatedSiteRetrievalResponseData);
                        Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): Abbreviated sites stored in the database in %1.6f seconds", syncSiteTimer.getElapsedTimeAtThisPointFromStart()));
                    } else {
                        Logger.get().w(LOG_TAG, "performOperation(): No abbreviated sites found in the response");
                    }
                } else {
                    Logger.get().e(LOG_TAG, String.format(Locale.US,"performOperation(): Error retrieving abbreviated site data. HTTP response code: %d in %1.6f seconds", responseStatus, syncSiteTimer.getElapsedTimeAtThisPointFromStart()));
                }
            }
        } catch (final Exception ex) {
            // An exception from the config lookup, the request or the database writes ends the
            // task here with the site failure result, instead of propagating out of call().
            Logger.get().e(LOG_TAG, "performOperation(): Critical error retrieving abbreviated site data", ex);
            return SyncRequestResult.SYNC_REQUEST_FAILED_SITES;
        }

        return SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS;
    }
}
