/*
 * Fetches the driver's active modules from the host through ConfigManager, using moderate request
 * timeouts. It logs the elapsed time and maps the boolean outcome to either success or
 * SYNC_REQUEST_FAILED_MODULES.
 */
package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Logger;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.lib.http.RequestTimeouts;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 *
 * Synchronizes driver active modules from host with local for current driver.
 *
 */
class SynchronizeDriverModules extends SynchronizeTask
{
  private final static String LOG_TAG = SynchronizeDriverModules.class.getSimpleName();

  private final String mDriverId;

  /**
   * The driver id is stored as given, with no null or empty check.
   */
  SynchronizeDriverModules(String driverId,
                           CountDownLatch... countDownLatches)
  {
    super(countDownLatches);
    mDriverId = driverId;
  }

  @Override
  public ISynchronizeAppContract.SyncRequestResult performOperation()
  {
    PerformanceTimer moduleHttpPerformanceTimer = new PerformanceTimer();
    moduleHttpPerformanceTimer.start();
    Logger.get().i(LOG_TAG, String.format("performOperation(): retrieving driver modules for driver %1$s", mDriverId));
    boolean success;
    success = ConfigManager.retrieveModulesHost(mDriverId, true, RequestTimeouts.moderate());
    Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): driver modules total processing time: %1$.6f seconds",
            moduleHttpPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

    // A false return from retrieveModulesHost is the only failure result. Nothing is caught here,
    // so an exception thrown by ConfigManager reaches the caller.
    return (success) ? (ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS) : (ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED_MODULES);
  }
}
