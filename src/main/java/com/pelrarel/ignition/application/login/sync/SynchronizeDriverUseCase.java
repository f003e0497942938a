package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Logger;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract.SyncRequestResult;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.Driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SynchronizeDriverUseCase performs the following operations to synchronize driver data:
 *       + Synchronize the global settings
 *       + Synchronize time
 *       + Synchronize driver modules
 *       + Synchronize company details
 *       + Synchronize vehicle types
 *       + Synchronize fleet vehicles
 *       + Synchronize eld data
 *       + Synchronize forms and categories
 *       + Synchronize logEntries
 *       + Synchronize messages
 *       + Synchronize data
 *       + Synchronize sites
 */
public class SynchronizeDriverUseCase implements ISynchronizeDriver
{
    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly built instance.
     */
    private static volatile SynchronizeDriverUseCase mSynchronizeDriverUseCase;
    private final static String LOG_TAG = "SynchronizeDriverUseCase";

    private static final int N_THREADS = 4;

    /**
     * Longest one synchronization attempt may take.
     */
    private static final long SYNCHRONIZATION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(2);

    /**
     * Returns an instance of SynchronizeDriverUseCase
     * @return the instance of SynchronizeDriverUseCase
     */
    public static SynchronizeDriverUseCase getInstance()
    {
        // The first check skips locking once the instance exists; the second, under the lock,
        // stops two threads that both saw null from each building one.
        if (mSynchronizeDriverUseCase == null)
        {
            synchronized (SynchronizeDriverUseCase.class)
            {
                if (mSynchronizeDriverUseCase == null)
                {
                    mSynchronizeDriverUseCase = new SynchronizeDriverUseCase();
                }
            }
        }
        return mSynchronizeDriverUseCase;
    }

    private SynchronizeDriverUseCase()
    {

    }

    /**
     * @param driver  the driver info
     * @return Synchronize all data for each driver
     */
    @Override
    public SyncRequestResult synchronize(Driver driver)
    {
        long generation = LoginApplication.getInstance().getSessionGeneration(driver.isPrimaryDriver());
        return synchronize(driver, generation, SYNCHRONIZATION_TIMEOUT_MS, new AtomicBoolean(), new AtomicBoolean());
    }

    /**
     * Synchronizes the driver, retrying failed attempts until the session that asked for it ends.
     */
    @Override
    public SyncRequestResult synchronizeWithRetries(final Driver driver)
    {
        final boolean isPrimaryDriver = driver.isPrimaryDriver();
        final LoginApplication loginApplication = LoginApplication.getInstance();
        final long generation = loginApplication.getSessionGeneration(isPrimaryDriver);
        // Shared by all attempts, so the association and the optional applications start once.
        final AtomicBoolean postSyncAssociationScheduled = new AtomicBoolean();
        final AtomicBoolean optionalApplicationsInitialized = new AtomicBoolean();
        return SynchronizationRetry.run(
                timeoutMs -> synchronize(driver, generation, timeoutMs, postSyncAssociationScheduled, optionalApplicationsInitialized),
                SYNCHRONIZATION_TIMEOUT_MS,
                () -> loginApplication.isSessionGenerationCurrent(isPrimaryDriver, generation),
                SynchronizationRetry::awaitRetry);
    }

    @Override
    public void synchronizeCarriers(String driverId)
    {
        new SynchronizeCarriers(driverId, true).performOperation();
    }

    synchronized private SyncRequestResult synchronize(Driver driver, long expectedSessionGeneration, long timeoutMs,
                                                       AtomicBoolean postSyncAssociationScheduled,
                                                       AtomicBoolean optionalApplicationsInitialized)
    {
        boolean isPrimaryDriver = driver.isPrimaryDriver();
        String loginDriverId = driver.getId();

        Logger.get().i(LOG_TAG, String.format("synchronize(): Synchronizing driver: %1$s", loginDriverId));

        // A new pool of four threads is made on each call, and it is shut down before the call
        // returns.
        ExecutorService executor = Executors.newFixedThreadPool(N_THREADS);
        List<Future<SyncRequestResult> > synchTasks = new ArrayList<>();

        // Start time for measuring elapsed time
        PerformanceTimer stopWatch = new PerformanceTimer();
        stopWatch.start();

        // Each task counts down its own latch when it finishes, and later tasks wait on these
        // latches, so the order of steps is set by the latches passed in rather than by the order
        // of submission.
        CountDownLatch timeCorrectionLatchTriggeredOnCompletion;
        CountDownLatch driverModulesLatchTriggeredOnCompletion;
        CountDownLatch companyDetailsLatchTriggeredOnCompletion;
        CountDownLatch vehicleTypesLatchTriggeredOnCompletion;
        CountDownLatch fleetsLatchTriggeredOnCompletion;

        // The primary driver also syncs company details, vehicle types and fleet; a co-driver
        // skips them and gets zero-count latches instead.
        if (isPrimaryDriver )
        {
            // If the device is not cellular capable, synchronize the global settings only first.  Processing is delayed
            // until the global settings are completed.

            CountDownLatch globalSettingsLatchTriggeredOnCompletion;

            if (!DeviceUtils.isDeviceCellularCapable())
            {
                SynchronizeTask globalSettingsSyncTask = new SynchronizeGlobalSetting();
                globalSettingsLatchTriggeredOnCompletion = globalSettingsSyncTask.getLatchTriggeredOnCompletion();
                synchTasks.add(executor.submit(globalSettingsSyncTask));
            }
            else
            {
                // Cellular devices need no concurrency delay
                globalSettingsLatchTriggeredOnCompletion = new CountDownLatch(0);
            }

            SynchronizeTask timeSyncTask = new SynchronizeTimeCorrection(Config.getInstance().getSettingModule().getAllowCorrectionFixAtLogin(),
                    globalSettingsLatchTriggeredOnCompletion);
            timeCorrectionLatchTriggeredOnCompletion = timeSyncTask.getLatchTriggeredOnCompletion();
            synchTasks.add(executor.submit(timeSyncTask));

            SynchronizeTask companyDetailsTask = new SynchronizeCompanyDetails(loginDriverId, timeCorrectionLatchTriggeredOnCompletion);
            companyDetailsLatchTriggeredOnCompletion  = companyDetailsTask.getLatchTriggeredOnCompletion();
            synchTasks.add(executor.submit(companyDetailsTask));

            // The company details re-apply the stored modules; the host's modules come after them,
            // so that neither applies over the other while it is being applied or stored.
            SynchronizeTask modulesSyncTask = new SynchronizeDriverModules(loginDriverId, companyDetailsLatchTriggeredOnCompletion);
            driverModulesLatchTriggeredOnCompletion = modulesSyncTask.getLatchTriggeredOnCompletion();
            synchTasks.add(executor.submit(modulesSyncTask));

            SynchronizeTask vehicleTypesTask = new SynchronizeVehicleTypes(loginDriverId, timeCorrectionLatchTriggeredOnCompletion);
            vehicleTypesLatchTriggeredOnCompletion  = vehicleTypesTask.getLatchTriggeredOnCompletion();
            synchTasks.add(executor.submit(vehicleTypesTask));

            // This task should run after the modules have run.
            SynchronizeTask fleetTask = new SynchronizeFleet(loginDriverId, null,
                    driverModulesLatchTriggeredOnCompletion);
            fleetsLatchTriggeredOnCompletion  = fleetTask.getLatchTriggeredOnCompletion();
            synchTasks.add(executor.submit(fleetTask));

        }
        else
        {
            // If the device is not cellular capable, synchronize the global settings only first.  Processing is delayed
            // until the global settings are completed.

            CountDownLatch globalSettingsLatchTriggeredOnCompletion;

            if (!DeviceUtils.isDeviceCellularCapable())
            {
                SynchronizeTask globalSettingsSyncTask = new SynchronizeGlobalSetting();
                globalSettingsLatchTriggeredOnCompletion = globalSettingsSyncTask.getLatchTriggeredOnCompletion();
                synchTasks.add(executor.submit(globalSettingsSyncTask));
            }
            else
            {
                // Cellular devices should have no concurrently blocking latches
                globalSettingsLatchTriggeredOnCompletion = new CountDownLatch(0);
            }

            SynchronizeTask timeSyncTask = new SynchronizeTimeCorrection(Config.getInstance().getSettingModule().getAllowCorrectionFixAtLogin(),
                    globalSettingsLatchTriggeredOnCompletion);
            timeCorrectionLatchTriggeredOnCompletion = timeSyncTask.getLatchTriggeredOnCompletion();
            synchTasks.add(executor.submit(timeSyncTask));

            SynchronizeTask modulesSyncTask = new SynchronizeDriverModules(loginDriverId, timeCorrectionLatchTriggeredOnCompletion);
            driverModulesLatchTriggeredOnCompletion = modulesSyncTask.getLatchTriggeredOnCompletion();
            synchTasks.add(executor.submit(modulesSyncTask));

            // Don't bother to perform synchronization steps that are not relevant to multi-driver logins
            companyDetailsLatchTriggeredOnCompletion  = new CountDownLatch( 0 );
            vehicleTypesLatchTriggeredOnCompletion = new CountDownLatch( 0 );
            fleetsLatchTriggeredOnCompletion = new CountDownLatch( 0 );
        }

        // Check for ELD vehicle change
        SynchronizeTask syncELDDataCheckTask = new SynchronizeEldDataCheck(driver, fleetsLatchTriggeredOnCompletion);
        synchTasks.add(executor.submit(syncELDDataCheckTask));

        // Populate system forms on Forms and Categories
        SynchronizeTask syncFormsCategoriesTask = new SynchronizeFormsAndCategories(loginDriverId, driverModulesLatchTriggeredOnCompletion);
        synchTasks.add(executor.submit(syncFormsCategoriesTask));

        // Synch log entries
        SynchronizeTask syncLogEntriesTask = new SynchronizeDriverLogEntries(driver, expectedSessionGeneration, optionalApplicationsInitialized,
                syncELDDataCheckTask.getLatchTriggeredOnCompletion(),
                driverModulesLatchTriggeredOnCompletion);
        synchTasks.add(executor.submit(syncLogEntriesTask));

        // Synch messages
        SynchronizeTask syncMessages = new SynchronizeMessages(driver, syncFormsCategoriesTask.getLatchTriggeredOnCompletion());
        synchTasks.add(executor.submit(syncMessages));

        // Synch data
        SynchronizeTask syncData = new SynchronizeData(driver, isPrimaryDriver, expectedSessionGeneration, postSyncAssociationScheduled,
                syncLogEntriesTask.getLatchTriggeredOnCompletion(),
                syncMessages.getLatchTriggeredOnCompletion(),
                companyDetailsLatchTriggeredOnCompletion,
                vehicleTypesLatchTriggeredOnCompletion,
                driverModulesLatchTriggeredOnCompletion);
        synchTasks.add(executor.submit(syncData));

        // Synch site data
        SynchronizeTask syncSiteData = new SynchronizeSite(driver, isPrimaryDriver, RecStoreUtils.getInstance(IgnitionApp.getContext()) );
        synchTasks.add(executor.submit(syncSiteData));

        // check for the results of the tasks
        long deadline = System.currentTimeMillis() + timeoutMs;
        for(Future<SyncRequestResult> task : synchTasks)
        {
            try
            {
                SyncRequestResult syncRequestsResult = task.get(Math.max(0L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (syncRequestsResult != SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS)
                {
                    // exit on first error
                    Logger.get().e(LOG_TAG, String.format("synchronize(): error result: %1$s", syncRequestsResult.toString()));
                    // shutdownNow interrupts the tasks still running or waiting on latches, so the
                    // remaining steps are abandoned after the first failure.
                    executor.shutdownNow();
                    return syncRequestsResult;
                }
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
                Logger.get().e(LOG_TAG, "synchronize(): ExecutionException", e);
                executor.shutdownNow();
                return  SyncRequestResult.SYNC_REQUEST_FAILED;
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                Logger.get().e(LOG_TAG, "synchronize(): InterruptedException", e);
                executor.shutdownNow();
                return  SyncRequestResult.SYNC_REQUEST_FAILED;
            }
            catch (TimeoutException e)
            {
                Logger.get().e(LOG_TAG, "synchronize(): timed out", e);
                executor.shutdownNow();
                return  SyncRequestResult.SYNC_REQUEST_FAILED;
            }
        }

        executor.shutdown();

        // Get elapsed time from start for measuring
        Logger.get().i(LOG_TAG, String.format(Locale.US, "synchronize(): Total processing time: %1$.6f seconds", stopWatch.getElapsedTimeAtThisPointFromStart()));
        return SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS;
    }
}
