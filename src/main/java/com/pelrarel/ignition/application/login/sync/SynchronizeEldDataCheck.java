/*
 * Resets a driver's ELD event data check: it looks the check up by driver id, sets the driver sid,
 * removes existing users and adds the driver as the only user. The work is timed for logging, and
 * the task always reports success.
 */
package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IEldEventDataCheckManager;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.xrselddatafile.contract.IEldEventDataCheck;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.session.Driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

class SynchronizeEldDataCheck extends SynchronizeTask
{
  private final static String LOG_TAG = SynchronizeEldDataCheck.class.getSimpleName();

  private final Driver mDriver;
  private final IEldEventDataCheckManager mEldEventDataCheckManager;

  SynchronizeEldDataCheck(Driver driver,
                          CountDownLatch... countDownLatches)
  {
    super(countDownLatches);
    mDriver = driver;
    final IPortableIoC container = Container.getInstance();
    mEldEventDataCheckManager = container.resolve(IEldEventDataCheckManager.class);
  }

  @Override
  public ISynchronizeAppContract.SyncRequestResult performOperation()
  {
    final PerformanceTimer eldEventDataCheckPerformanceTimer = new PerformanceTimer();
    eldEventDataCheckPerformanceTimer.start();

    // mDriver is dereferenced without a check, so the caller must pass a non-null driver.
    final IEldEventDataCheck eldEventDataCheck = mEldEventDataCheckManager.getEldEventDataCheck(mDriver.getId());
    final List<IUser> users = new ArrayList<IUser>();
    users.add(mDriver);

    eldEventDataCheck.setDriverSid(mDriver.getSid());
    // Clearing before adding leaves the check with just this driver. Any users added earlier under
    // the same id, such as host editors, are dropped.
    eldEventDataCheck.clearUsers();
    eldEventDataCheck.addUsers(users);

    Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): ELD event data check total time in %1$.6f seconds", eldEventDataCheckPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

    return ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS;
  }
}
