package com.pelrarel.ignition.application.hos.view.viewmodel;

import android.app.Activity;
import android.app.Application;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IVehicleUsed;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.WaitEvent;
import com.pelrarel.ignition.application.hos.view.IModifyVehicleIdContract;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.sync.SynchronizeFleet;
import com.pelrarel.ignition.application.login.sync.SynchronizeTask;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.http.request.DriverLogRequestV2;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.http.request.UpdateVehicleIdRequest;
import com.pelrarel.ignition.http.response.DriverLogResponseData;
import com.pelrarel.ignition.http.response.DriverLogResponseV2;
import com.pelrarel.ignition.http.response.UpdateVehicleIdResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Contains view methods for ModifyVehicleId view
 */

@SuppressWarnings("all")
public class ModifyVehicleIdViewModel extends BaseViewModel<IModifyVehicleIdContract.View>
{
    /**
     * The wait event and timeout below coordinate the wait screen with the host request, which
     * both run on the background handler.
     */
    private static final String LOG_TAG = ModifyVehicleIdViewModel.class.getSimpleName();

    /**
     * Signals when the "wait" screen is showing, so the thread that processes the host
     * result doesn't finish the screen before it has been shown.
     */
    private final WaitEvent mDisplayWait = new WaitEvent();

    /**
     * Unique view ID associated with the wait screen dialog
     */
    private static final UUID WAITING_SCREEN_VIEW_ID = UUID.randomUUID();

    /**
     * Request code to be used for prompting the user if he confirms changing the vehicle name
     */
    public static final int REQUEST_CODE_CONFIRM_MODIFY_VEHICLE_ID = 1;

    /**
     * Request code to be used for warning the user if a problem results with changing the vehicle
     * name
     */
    public static final int REQUEST_CODE_MODIFY_VEHICLE_ID_ERROR = 2;

    /**
     * Background thread
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("ModifyVehicleIdViewModel");

    /**
     * Current vehicle id
     */
    private final String mCurrentVehicleId;

    /**
     * New vehicle id
     */
    private String mNewVehicleId;

    /**
     * Upper bound in milliseconds on waiting for the wait screen to be shown before the result is
     * processed anyway.
     */
    private static final long DISPLAY_WAIT_TIMEOUT = 2000;

    /**
     * Delay before processing the host result when the response status is -2.
     */
    private static final long RESULT_PROCESSING_DELAY = 1000;

    // region Constructors

    /**
     * Constructor
     * @param application application object
     */
    public ModifyVehicleIdViewModel(Application application)
    {
        super(application);
        mBackgroundHandler.start();
        mCurrentVehicleId = VehicleApplication.getLinkedObc().getVehicleName();
        // The new ID starts equal to the current one, so a save with no edit still passes the
        // length check.
        mNewVehicleId = mCurrentVehicleId;
    }

    // endregion Constructors

    // region Properties

    /**
     * Gets the current vehicle ID.
     * @return the current vehicle ID
     */
    public String getCurrentVehicleId()
    {
        return mCurrentVehicleId;
    }

    /**
     * Sets the new vehicle ID.
     * @param newVehicleId the new vehicle ID
     */
    public void setNewVehicleId(String newVehicleId)
    {
        mNewVehicleId = newVehicleId;
    }

    // endregion Properties

    // region Public Methods

    /**
     * Validates the new vehicle ID.
     * @return true if the new vehicle ID is valid; otherwise false
     */
    public boolean validateNewVehicleId()
    {
        // Valid means at least three characters; this throws if a null ID was set.
        return (mNewVehicleId.length() >= 3);
    }

    /**
     * Shows the confirmation screen when save was clicked; otherwise goes back to HOS options.
     * @param saveButtonClicked true if save button was clicked; false for cancel
     */
    public void onButtonClick(final boolean saveButtonClicked)
    {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (saveButtonClicked) {
                    addViewAction(new IViewAction<IModifyVehicleIdContract.View>()
                    {
                        @Override
                        public void execute(IModifyVehicleIdContract.View view)
                        {
                            view.showModifyVehicleNameConfirmScreen();
                        }
                    });
                }
                else
                {
                    addViewAction(new IViewAction<IModifyVehicleIdContract.View>()
                    {
                        @Override
                        public void execute(IModifyVehicleIdContract.View view)
                        {
                            view.goBackToHosOptions();
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles dialog results; only the confirm request code is acted on, other codes are logged
     * and ignored.
     */
    public void result(final int requestCode, final int resultCode)
    {
        Logger.get().d(LOG_TAG, String.format(Locale.US,
                   "result(): requestCode=%1$d, resultCode=%2$d",
                   requestCode,
                   resultCode));

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (requestCode == REQUEST_CODE_CONFIRM_MODIFY_VEHICLE_ID) {
                    // RESULT_OK means the user confirmed the change
                    if (resultCode == Activity.RESULT_OK) {
                        changeVehicleIdOnHost();
                    } else {
                        addViewAction(new IViewAction<IModifyVehicleIdContract.View>() {
                            @Override
                            public void execute(IModifyVehicleIdContract.View view) {
                                view.goBackToHosOptions();
                            }
                        });
                    }
                }
            }
        });

    }

    // endregion Public Methods

    // region Lifecycle

    @Override
    public void onCleared()
    {
        // The handler is stopped before the base class is cleared, so no queued host work runs
        // after the view model is gone.
        mBackgroundHandler.stop();
        super.onCleared();
    }

    // endregion Lifecycle

    // region Private Methods

    /**
     * Updates the vehicle ID on the host and shows the result to the user.
     */
    private void changeVehicleIdOnHost()
    {
        final LoginApplication loginApplication = LoginApplication.getInstance();

        // show wait spinning
        addViewAction(new IViewAction<IModifyVehicleIdContract.View>()
        {
            @Override
            public void execute(IModifyVehicleIdContract.View view)
            {
                view.showWaitScreen(view.getModifyVehicleIdWaitMessage(), WAITING_SCREEN_VIEW_ID);
                // Fired from the view once the wait screen is actually displayed, releasing the
                // result runnable that waits on it.
                mDisplayWait.fireEvent();
            }
        });

        // get global data
        final String driverId = loginApplication.getDriverId();
        final DeviceSession deviceSessionGlobal = DeviceSession.getInstance();

        // create update vehicle ID request
        final UpdateVehicleIdRequest request = new UpdateVehicleIdRequest(mCurrentVehicleId,
                                                                          loginApplication.getOrgId(),
                                                                          mNewVehicleId,
                                                                          UUID.randomUUID().toString(),
                                                                          deviceSessionGlobal.getCompanyId(),
                                                                          deviceSessionGlobal.getDeviceId(),
                                                                          driverId,
                                                                          VehicleApplication.getLinkedVehicleSid());

        // send request to host
        final UpdateVehicleIdResponse response = new UpdateVehicleIdResponse();
        // The send runs synchronously on the background thread; the wait screen action was only
        // queued, so it may not be visible yet.
        final boolean result = request.send(response);

        // set results as necessary
        mBackgroundHandler.postDelayed(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Waiting here keeps finishView from running before the wait screen
                        // exists, which would leave it showing; the timeout stops a hang if the
                        // view never executes the action.
                        mDisplayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT); // just to make sure...
                        AppViewHandler.getInstance().finishView(WAITING_SCREEN_VIEW_ID);

                        // Success requires both a completed send and a host status of 0; anything
                        // else shows the error screen with that status.
                        if (result && response.getResponseStatus() == 0)
                        {
                            // The log comment and vehicles-used refresh run only after the host
                            // accepted the change, and before the fleet sync.
                            addVehicleModificationComment();
                            updateVehiclesUsedList(driverId, deviceSessionGlobal);

                            // A latch count of 0 means nothing waits on this sync; it runs inline
                            // on this thread.
                            SynchronizeTask synchronizeFleet = new SynchronizeFleet(driverId, mNewVehicleId, new CountDownLatch(0));
                            boolean success = false;
                            // An empty driver ID skips the sync and is logged as a sync failure.
                            if (!StringUtils.isEmpty(driverId))
                            {
                                success = (synchronizeFleet.performOperation() == ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS);
                            }
                            if (success != true)
                            {
                                Logger.get().w(LOG_TAG, "changeVehicleIdOnHost(): Unable to synchronize driver");
                            }

                            addViewAction(new IViewAction<IModifyVehicleIdContract.View>() {
                                @Override
                                public void execute(IModifyVehicleIdContract.View view) {
                                    view.goBackToHosOptions();
                                }
                            });
                        }
                        else
                        {
                            // failure case
                            addViewAction(new IViewAction<IModifyVehicleIdContract.View>() {
                                @Override
                                public void execute(IModifyVehicleIdContract.View view) {
                                    view.showModifyVehicleNameErrorScreen(response.getResponseStatus(),
                                                                          REQUEST_CODE_MODIFY_VEHICLE_ID_ERROR);
                                }
                            });
                        }
                    }
                },
                (response.getResponseStatus() != -2) ? 0 : RESULT_PROCESSING_DELAY);
    }

    /**
     * Adds a comment to the current DutyStatusDriverLogEntry value(s) to inform the user that
     * the vehicle Id has been changed.
     */
    private void addVehicleModificationComment()
    {
        // resolve driver log manager
        final IPortableIoC ioc = Container.getInstance();
        final IDriverLogManager driverLogManager = ioc.resolve(IDriverLogManager.class);

        // extract driver logs
        final IDriverLog driverLogPrimary = driverLogManager.getDriverLog();
        final IDriverLog driverLogCodriver = driverLogManager.getCoDriverLog();

        // The same comment text is written to both the primary and co-driver logs.
        final String commentOneForPrimary = String.format(Locale.getDefault(),
                                                          "[%1$s] modified by driver to [%2$s]",
                                                          mCurrentVehicleId,
                                                          mNewVehicleId);

        // update primary driver's DutyStatusDriverLogEntry commentOne
        if (driverLogPrimary != null)
        {
            IDutyStatusDriverLogEntry driverLogEntryPrimary = driverLogPrimary.getCurrentDutyStatusDriverLogEntry();

            if (driverLogEntryPrimary != null)
            {
                // Only the current duty status entry gets the comment; a missing log or entry is
                // skipped silently.
                driverLogPrimary.editDriverLogEntryComment(driverLogEntryPrimary, commentOneForPrimary, true);
                Logger.get().d(LOG_TAG, "addVehicleModificationComment(): Updating DutyStatusDriverLogEntry commentOne for primary driver");
            }
        }

        // update codriver's DutyStatusDriverLogEntry commentOne
        if (driverLogCodriver != null)
        {
            IDutyStatusDriverLogEntry driverLogEntryCodriver = driverLogCodriver.getCurrentDutyStatusDriverLogEntry();

            if (driverLogEntryCodriver != null)
            {
                driverLogCodriver.editDriverLogEntryComment(driverLogEntryCodriver, commentOneForPrimary, true);
                Logger.get().d(LOG_TAG, "addVehicleModificationComment(): Updating DutyStatusDriverLogEntry commentOne for co-driver");
            }
        }
    }

    /**
     * Refreshes the cached vehicles-used list for the driver from a fresh driver log request;
     * failures are logged and never reach the caller.
     */
    private void updateVehiclesUsedList(String driverId, DeviceSession deviceSessionGlobal) {
        try {
            final HttpRequest request = new DriverLogRequestV2(driverId,
                                                                                UUID.randomUUID().toString(),
                                                                                deviceSessionGlobal.getCompanyId(),
                                                                                deviceSessionGlobal.getDeviceId(),
                                                                                VehicleApplication.getLinkedVehicleSid());

            final DriverLogResponseV2 driverLogResponse = new DriverLogResponseV2(driverId);

            // send request and process result
            boolean result = request.send(driverLogResponse);

            if (result && (driverLogResponse.getResponseStatus() == 0)) {
                // update session cache
                DriverLogResponseData data = driverLogResponse.getDriverLogResponseData();
                // A successful response with no data leaves the cache unchanged and logs nothing.
                if (data != null) {
                    List<IVehicleUsed> vehiclesUsed = data.getVehiclesUsed();
                    SessionCacheManager.getInstance().updateVehiclesUsed(driverId, vehiclesUsed);
                    Logger.get().d(LOG_TAG, "updateVehiclesUsedList(): Successfully updated vehicles-used list");
                }
            } else {
                Logger.get().w(LOG_TAG, "updateVehiclesUsedList(): Failed to update vehicles-used list");
            }
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "updateVehiclesUsedList(): Exception occurred while updating driver log", e);
        }
    }

    // endregion Private Methods
}
