package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.worker.RadiusChecker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.VideoManager;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link SynchronizeTask} subclass for performing data synchronization tasks.
 *
 */
class SynchronizeData extends SynchronizeTask
{
    /**
     * The tag used when logging messages from this class
     */
    private static final String      LOG_TAG = SynchronizeData.class.getSimpleName();

    /**
     * The {@link Driver} object for which to synchronize data
     */
    private final Driver             mDriver;
    /**
     * The identifier of the driver for which this task performs synchronization, captured at
     * construction time. It is compared against the currently logged-in driver before the
     * post-sync vehicle association runs.
     */
    private final String             mExpectedDriverId;

    /**
     * Whether the driver for which to synchronize data is the primary driver
     */
    private final boolean            mIsPrimaryDriver;

    /**
     * The {@link LoginApplication} instance
     */
    private final LoginApplication   mLoginApplication;

    /**
     * The login session generation for which this task performs synchronization. Compared against the
     * current {@link LoginApplication} session generation so work that outlives the login session that
     * started it is detected and aborted.
     */
    private final long               mExpectedSessionGeneration;

    /**
     * The {@link IDriverLog} object that the generated remark entry is to be written to
     */
    private final IDriverLog   mDriverLog;

    /**
     * The driver log utils instance for the application
     */
    private final IDriverLogUtils    mDriverLogUtils;

    /**
     * Token shared across the whole retry sequence of this login, used to ensure the post-sync vehicle
     * association is posted at most once.
     */
    private final AtomicBoolean      mPostSyncAssociationScheduled;

    /**
     * @param driver the {@link Driver} object for which the synchronization task will be performed
     * @param isPrimaryDriver whether the driver for which to synchronize data is the primary driver
     * @param expectedSessionGeneration the login session generation for which this task synchronizes
     * @param countdownLatches the {@link CountDownLatch} objects being counted down on by the task
     */
    SynchronizeData(final Driver driver, final boolean isPrimaryDriver, final long expectedSessionGeneration,
            final CountDownLatch... countdownLatches)
    {
        // A standalone caller has a single-attempt retry sequence, so it gets its own single-use token.
        this(driver, isPrimaryDriver, expectedSessionGeneration, new AtomicBoolean(), countdownLatches);
    }

    /**
     * @param driver the {@link Driver} object for which the synchronization task will be performed
     * @param isPrimaryDriver whether the driver for which to synchronize data is the primary driver
     * @param expectedSessionGeneration the login session generation for which this task synchronizes
     * @param postSyncAssociationScheduled token shared across the retry sequence; set once the
     *            post-sync vehicle association has been posted
     * @param countdownLatches the {@link CountDownLatch} objects being counted down on by the task
     */
    SynchronizeData(final Driver driver, final boolean isPrimaryDriver, final long expectedSessionGeneration,
            final AtomicBoolean postSyncAssociationScheduled, final CountDownLatch... countdownLatches)
    {
        super(countdownLatches);
        mDriver = driver;
        // The id is captured now so the background association can compare it against whoever is
        // logged in when it finally runs.
        mExpectedDriverId = driver.getId();
        mIsPrimaryDriver = isPrimaryDriver;
        mLoginApplication = LoginApplication.getInstance();
        mExpectedSessionGeneration = expectedSessionGeneration;
        mPostSyncAssociationScheduled = postSyncAssociationScheduled;
        IPortableIoC sIPortableIoC = Container.getInstance();
        // The log may be null for this driver id; createHosExemptRemark checks for that before
        // using it.
        mDriverLog = sIPortableIoC.resolve(IDriverLogManager.class).getLog(driver.getId());
        mDriverLogUtils = sIPortableIoC.resolve(IDriverLogUtils.class);
    }

    @Override
    public ISynchronizeAppContract.SyncRequestResult performOperation()
    {
        // Abort before doing any work if the driver who requested this synchronization has since
        // logged out.
        if (!isSessionGenerationCurrent())
        {
            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "performOperation(): aborting, driver %1$s logged out while synchronization was in flight",
                    mDriver.getId()));
            return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_ABORTED;
        }

        PerformanceTimer remainingTimer = new PerformanceTimer();
        remainingTimer.start();

        // SR need to clear the driver session that user edit data from host when mDriver is primary.
        if (mIsPrimaryDriver)
        {
            clearLogEditsData(mDriver);
        }

        // If the last status/remark is HOS Exempt, add HOS Exempt off duty end remark.
        Logger.get().i(LOG_TAG, String.format(Locale.US,
                "performOperation(): calling createHosExemptRemark() for driver %1$s", mDriver.getId()));
        createHosExemptRemark();

        SettingModule settingModule = Config.getInstance().getSettingModule();
        if (mIsPrimaryDriver)
        {
            // Clear the cached video logs.
            VideoManager.getInstance().clearVideoLogs();

            // check whether want to do auto association to vehicle
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            // Association is needed only when an OBC is linked and it is either already associated
            // to this device or the driver chose to keep the same vehicle.
            boolean isNeedAssociate = (linkedObc.hasLinkedObc() && (linkedObc.isAssociatedToDevice()
                    || VehicleApplication.getInstance().isKeepSameVehicle(mDriver.getId())));

            IObc obc = Container.getInstance().resolve(IObcManager.class).get();
            if (isNeedAssociate)
            {
                // The type argument separates the two association paths: 0 for a normal
                // auto-association and 1 when the OBC Wi-Fi hotspot is chosen as the network. Only
                // one of the two can be posted per call, and the shared token allows only one per
                // retry sequence.
                postAssociateToVehicle(linkedObc.getObcDeviceId(), 0);
            }
            else if (DeviceUtils.deviceRequiresWifiHotspot() && obc != null && obc.providesWifiHotspot())
            {
                // automatically select wifi as network type if the obc provides it
                postAssociateToVehicle(linkedObc.getObcDeviceId(), 1);
            }

            // Load video config from the cache when the user is logged in.
            if ((StringUtils.hasContent(linkedObc.getVehicleName())) && (linkedObc.isAssociatedToDriver()))
            {
                List<String> videoModulesConfig = RecStoreUtils.getInstance(IgnitionApp.getContext())
                        .readTextStorage("Video");
                // An empty store means no cached video setting, and video stays as configured.
                // Only the first stored line is read, and only a case-insensitive "true" turns the
                // video application on.
                if (videoModulesConfig.size() > 0)
                {
                    CommonUtils.printLog("Login, videoModulesConfig = " + videoModulesConfig.get(0)
                            + ", from the cache.");
                    if (videoModulesConfig.get(0).equalsIgnoreCase("true"))
                    {
                        settingModule.setEnableVideoApp(true);
                        ApplicationManager.getInstance().setUpVideoApplication();

                        CommonUtils.printLog("Login, restart the video application.");
                        Logger.get().i(LOG_TAG, "Login, restart the video application.");
                    }
                }
            }
            // RadiusChecker is initialized with the primary driver session here and with the
            // co-driver session in the else branch. The boolean passed tells it which one it gets.
            if (settingModule.isEnabledHOSApp())
            {
                RadiusChecker.getInstance().initialize(true, mLoginApplication.getDriverSession());
            }
        }
        else if (settingModule.isEnabledHOSApp())
        {
            RadiusChecker.getInstance().initialize(false, mLoginApplication.getCoDriverSession());
        }

        final double elapsedSeconds = remainingTimer.getElapsedTimeAtThisPointFromStart();
        Logger.get().i(LOG_TAG, String.format(Locale.US,
                "performOperation(): remaining processing performed in %1$.6f seconds", elapsedSeconds));

        return ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS;
    }

    /**
     * SR need to clear the driver session that user edit data from back office.
     * @param driver the {@link Driver} object whose session needs to be cleared.
     */
    private void clearLogEditsData(Driver driver)
    {
        // The session is chosen by the driver's own primary flag. In practice this is the primary
        // session, since this is called only when mIsPrimaryDriver is true.
        mLoginApplication.getDriverSession(driver.isPrimaryDriver()).setHostDriverLogEdits(false);
    }

    /**
     * If the last remark is a HOS Exempt begin remark (120), add a HOS Exempt end remark (121) into the driver log.
     */
    private void createHosExemptRemark()
    {
        if (mDriverLog != null)
        {
            // Only the last remark of this category before the current time is checked, so an
            // exempt period already closed by an end remark adds no second end remark.
            IRemarkDriverLogEntry lastRemark = mDriverLog.getLastRemarkBeforeCertainTime(12, DTDateTime.now());
            if (lastRemark != null && lastRemark.getRemarkSubType() == 120)
            {
                String tractorName = Fleet.getInstance().getTractorName(lastRemark.getSerialNumber());
                // The end remark is stamped with the current time and names the tractor of the
                // original begin remark's serial number, so both remarks refer to the same
                // vehicle.
                mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(
                        mDriverLog,
                        DTDateTime.now(),
                        12,
                        121,
                        IgnitionApp.getContext().getString(R.string.hos_remark_hos_exempt_end_remark, tractorName));
            }
        }
    }

    /**
     * Posts the association to the vehicle as a background thread task, enforcing that it is
     * scheduled at most once per retry sequence. The flag is claimed atomically before anything
     * else; a failed or declined post clears the claim so the retry sequence is not stuck without
     * an association.
     */
    private void postAssociateToVehicle(final String obcDeviceId, final int type)
    {
        // The compare-and-set claims the shared token before any dispatcher or association state
        // is created, so concurrent or repeated attempts within one retry sequence see true and
        // return without posting a second association.
        if (!mPostSyncAssociationScheduled.compareAndSet(false, true))
        {
            Logger.get().i(LOG_TAG, "postAssociateToVehicle(): already scheduled by this retry sequence");
            return;
        }

        final boolean posted;
        try
        {
            posted = postClaimedAssociation(obcDeviceId, type);
        }
        catch (Throwable postFailure)
        {
            // Posting threw; clear the claim so the retry sequence is not stuck without an association.
            mPostSyncAssociationScheduled.set(false);
            throw postFailure;
        }
        // Reached when the dispatcher refused the task. The claim is cleared so a later attempt in
        // this retry sequence can still post the association.
        if (!posted)
        {
            // Post attempt declined; clear the claim so the retry sequence is not stuck without an
            // association.
            mPostSyncAssociationScheduled.set(false);
        }
    }

    /**
     * Constructs the single-use background dispatcher, calls
     * {@link VehicleApplication#beginPostSyncAssociation()}, then posts
     * {@link #associateToVehicleForExpectedLogin(String, int)}. The posted task always ends the
     * post-sync association and stops the dispatcher once it has run.
     *
     * @return whether the task was posted to the running dispatcher
     */
    private boolean postClaimedAssociation(final String obcDeviceId, final int type)
    {
        Logger.get().i(LOG_TAG, "postAssociateToVehicle(): posting associateToVehicle() to a background thread, type: " + type);
        // A new dispatcher thread is made for each post and is stopped by the task itself or by
        // the teardown below, so it is never reused.
        BackgroundHandler backgroundDispatcher = new BackgroundHandler(LOG_TAG + "-associateToVehicle");
        VehicleApplication vehicleApp = VehicleApplication.getInstance();
        // started marks that the post-sync association has begun and must be ended on failure.
        boolean started = false;
        boolean posted = false;
        try
        {
            backgroundDispatcher.start();
            vehicleApp.beginPostSyncAssociation();
            // This is set only after beginPostSyncAssociation returns, so a throw from start() or
            // begin itself never causes an unmatched end call.
            started = true;
            // From here on the posted task owns teardown. Once post returns true, the lambda's
            // finally block ends the post-sync association and stops the dispatcher, so the outer
            // finally must do neither. Doing both here as well would end the association twice.
            posted = backgroundDispatcher.post(() ->
            {
                boolean associated = false;
                try
                {
                    associated = associateToVehicleForExpectedLogin(obcDeviceId, type);
                }
                finally
                {
                    // Run unconditionally so the dispatcher is stopped on every exit, including an
                    // exception escaping the association work; the per-sequence flag is cleared
                    // unless the association was performed.
                    vehicleApp.endPostSyncAssociation();
                    backgroundDispatcher.stop();
                    // The token is released only when no association was made: stale login, failed
                    // preparation or an exception. A later attempt in the same retry sequence can
                    // then claim it again. A completed association keeps the token set for the
                    // rest of the sequence.
                    if (!associated)
                    {
                        mPostSyncAssociationScheduled.set(false);
                    }
                }
            });
            if (!posted)
            {
                Logger.get().w(LOG_TAG,
                        "postAssociateToVehicle(): failed to post associateToVehicle() to the background thread; the post-sync association will not run");
            }
        }
        finally
        {
            // This covers every path where the task was not posted: start() throwing,
            // beginPostSyncAssociation() throwing, or post returning false. endPostSyncAssociation
            // is called only when begin completed, which keeps begin and end paired.
            if (!posted)
            {
                // The task was not posted; tear down only what was set up so nothing leaks.
                if (started)
                {
                    vehicleApp.endPostSyncAssociation();
                }
                backgroundDispatcher.stop();
            }
        }
        return posted;
    }

    /**
     * Runs on the background thread: validates that the captured login is still current (login
     * state, driver id and session generation), prepares the post-sync association through
     * {@link VehicleApplication#preparePostSyncAssociation()}, then associates.
     *
     * @return whether the association was performed ({@code false} when the captured login is stale
     *         or the preparation failed)
     */
    private boolean associateToVehicleForExpectedLogin(final String obcDeviceId, final int type)
    {
        final Driver currentDriver = mLoginApplication.getDriver();
        // All of these must hold at run time, since the task may run well after it was posted. The
        // driver must still be logged in and be the same driver, compared case-insensitively. The
        // login session generation must also be unchanged. A re-login by the same driver gets a
        // new generation and is treated as stale.
        if (mLoginApplication.isLogin() && currentDriver != null
                && mExpectedDriverId.equalsIgnoreCase(currentDriver.getId())
                && mLoginApplication.isSessionGenerationCurrent(mIsPrimaryDriver, mExpectedSessionGeneration))
        {
            // A false return counts as "not associated", so the caller clears the retry token and
            // a later attempt may try again.
            if (!VehicleApplication.getInstance().preparePostSyncAssociation())
            {
                return false;
            }
            associateToVehicle(obcDeviceId, type);
            return true;
        }
        Logger.get().w(LOG_TAG, String.format(Locale.US,
                "associateToVehicleForExpectedLogin(): skipping stale post-sync association for driver %1$s",
                mExpectedDriverId));
        return false;
    }

    /**
     * Calls the association method on the {@link VehicleApplication} and thereafter calls the post-association
     * method on the {@link DvirApplication} to start pre-trip inspection. Skips the association when the
     * originating driver has already logged out, and reverts an association that was committed while the driver
     * logged out, provided it is still the live association.
     */
    private void associateToVehicle(final String obcDeviceId, final int type)
    {
        // This repeats the generation check because associateToVehicle is the last step before
        // committing, and a logout may have happened after associateToVehicleForExpectedLogin
        // checked.
        if (!isSessionGenerationCurrent())
        {
            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "associateToVehicle(): skipping, driver %1$s logged out while the vehicle association was pending",
                    mDriver.getId()));
            return;
        }

        Logger.get().i(LOG_TAG, "associateToVehicle(): calling associateVehicle(), type: " + type);
        final long associateSerial = VehicleApplication.getInstance().associateVehicle(
                obcDeviceId, type, IVehicleAssociationEventData.EventSourceType.DriverLogin);

        // Re-check after the association: if the driver logged out meanwhile, revert the association
        // this task just committed, but only if it is still the live association.
        if (!isSessionGenerationCurrent())
        {
            // The association may already be owned by a newer association or a logout teardown. In
            // that case this task must not disassociate, or it would undo work it no longer owns.
            if (!VehicleApplication.getInstance().claimAssociationTeardown(associateSerial))
            {
                Logger.get().w(LOG_TAG, String.format(Locale.US,
                        "associateToVehicle(): driver %1$s logged out while the association was committing, but it is no longer the live association - leaving it to its owner",
                        mDriver.getId()));
                return;
            }
            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "associateToVehicle(): reverting association, driver %1$s logged out while it was committing",
                    mDriver.getId()));
            // The revert is tagged as a logout event, because the logout is what made this task's
            // association stale.
            VehicleApplication.getInstance().disassociateVehicle(mDriver.getId(), type,
                    IVehicleAssociationEventData.EventSourceType.DriverLogout);
            return;
        }

        //
        // After successfully associating to the vehicle, do the pre-trip inspection
        // (if vehicle is paired to obc)
        //
        DvirApplication dvirApplication = (DvirApplication) ApplicationManager
                .getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
        // A null result means that application is not present, and the pre-trip setup is skipped
        // without error.
        if (null != dvirApplication)
        {
            Logger.get().i(LOG_TAG, "associateToVehicle(): calling setupPreTrip()");
            dvirApplication.setupPreTrip();
        }
    }

    /**
     * @return whether the login session captured when this task was created is still current: the
     *         same driver/co-driver login state has not logged out since
     */
    private boolean isSessionGenerationCurrent()
    {
        return mLoginApplication.isSessionGenerationCurrent(mIsPrimaryDriver, mExpectedSessionGeneration);
    }

}
