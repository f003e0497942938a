/*
 * Fetches one driver's log from the host, or generates demo data, and replaces the local log
 * entries with it. It then logs that driver into the login application and copies the editors,
 * driver history and vehicles-used lists from the response into the session cache.
 * performOperation sets the order: retrieveDriverLogEntriesFromHost fills mEditors,
 * mDriverHistoryList and mVehiclesUsed, and the cache updates read them afterwards. A session
 * generation captured at construction is checked again after login and during optional-application
 * setup; if it is no longer current, the task returns SYNC_REQUEST_ABORTED. Primary-driver tasks
 * that share one AtomicBoolean run the optional-application setup once between them.
 */
package com.pelrarel.ignition.application.login.sync;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverHistory;
import com.dorderix.driverlog.contract.assist.ILogEditedInfo;
import com.dorderix.driverlog.contract.assist.IVehicleUsed;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IEldEventDataCheckManager;
import com.dorderix.logger.FirebaseCrashlyticsHelper;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.xrselddatafile.contract.IEldEventDataCheck;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.InvalidDriverException;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.VehicleMetadataDiagnostics;
import com.pelrarel.ignition.http.request.DriverLogRequestV2;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.http.response.DriverLogResponseData;
import com.pelrarel.ignition.http.response.DriverLogResponseV2;
import com.pelrarel.ignition.lib.http.RequestTimeouts;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Synchronizes driver log entries from host with local for current driver.
 *
 */
public class SynchronizeDriverLogEntries extends SynchronizeTask
{
  private final static String LOG_TAG = SynchronizeDriverLogEntries.class.getSimpleName();

  /** Indicates if this instance is for primary driver or co-driver */
  private final boolean mIsPrimaryDriver;

  /** The Driver object. Indicates the driver for which we are synchronizing. May be primary or co-driver. */
  private final Driver mDriver;

  /** The id of the driver being synchronized */
  private final String mDriverId;

  /**
   * Both managers are resolved from the container once, at construction, and reused by every call
   * on this task.
   */
  private final IEldEventDataCheckManager mEldEventDataCheckManager;
  private final IDriverLogManager mDriverLogManager;

  /** The LoginApplication instance */
  private final LoginApplication mLoginApplication;

  /** The session generation value expected during synchronization. */
  private final long mExpectedSessionGeneration;
  /**
   * Serves as both the "already set up" flag and the lock in initializeOptionalApplications. The
   * shorter constructor gives each task its own instance, so setup is coordinated only between
   * tasks that were handed the same object.
   */
  private final AtomicBoolean mOptionalApplicationsInitialized;

  /**
   * Filled only when a host response carries data. In demo mode or on failure these stay null, and
   * performOperation then skips the matching cache update.
   */
  private List<IUser> mEditors;
  private List<IDriverHistory> mDriverHistoryList;
  private List<IVehicleUsed> mVehiclesUsed;

  /**
   * Creates a fresh flag, so this task does not share optional-application setup with any other
   * task.
   */
  SynchronizeDriverLogEntries(Driver driver,
                              long expectedSessionGeneration,
                              CountDownLatch... countDownLatches)
  {
    this(driver, expectedSessionGeneration, new AtomicBoolean(), countDownLatches);
  }

  SynchronizeDriverLogEntries(Driver driver,
                              long expectedSessionGeneration,
                              AtomicBoolean optionalApplicationsInitialized,
                              CountDownLatch... countDownLatches)
  {
    super(countDownLatches);
    mDriver = driver;
    // A null driver falls back to primary with an empty id. An empty id makes loginDriver call
    // driverLogin rather than treat the driver as already logged in.
    if (driver != null)
    {
      mIsPrimaryDriver = driver.isPrimaryDriver();
      mDriverId = driver.getId();
    }
    else
    {
      mIsPrimaryDriver = true;
      mDriverId = "";
    }

    IPortableIoC container = Container.getInstance();
    mEldEventDataCheckManager = container.resolve(IEldEventDataCheckManager.class);
    mDriverLogManager = container.resolve(IDriverLogManager.class);
    mLoginApplication = LoginApplication.getInstance();
    mExpectedSessionGeneration = expectedSessionGeneration;
    mOptionalApplicationsInitialized = optionalApplicationsInitialized;
  }

  @Override
  public ISynchronizeAppContract.SyncRequestResult performOperation()
  {
    Logger.get().i(LOG_TAG, String.format("performOperation(): retrieving driver log entries from host for driver %1$s", mDriverId));
    boolean success;
    success = retrieveDriverLogEntriesFromHost();
    // Any failed retrieval ends the task here, before login or any cache update.
    if (!success)
    {
      Logger.get().e(LOG_TAG, "performOperation(): error retrieving events from host");
      return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED_DRIVER_LOG;
    }

    PerformanceTimer driverLogPerformanceTimer = new PerformanceTimer();
    driverLogPerformanceTimer.start();
    try
    {
      Logger.get().i(LOG_TAG, String.format("performOperation(): calling login driver=%1$s", mDriverId));
      boolean isDriverLoginSuccess = loginDriver();
      // The check runs whatever login returned, because a logout may have happened while login was
      // in progress. A stale session wins over a login failure.
      if (!isSessionGenerationCurrent())
      {
        return abortStaleSynchronization();
      }
      // A failed login stops only a co-driver task. For the primary driver, the task goes on to
      // Crashlytics setup and the cache updates.
      if (!isDriverLoginSuccess)
      {
        Logger.get().e(LOG_TAG, String.format("performOperation(): login failed, driver=%1$s", mDriverId));
        if (!mIsPrimaryDriver)
        {
          return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_FAILED_DRIVER_LOG;
        }
      }

      FirebaseCrashlyticsHelper.setupFirebaseCrashlytics(mDriverId, mDriver.getOrgName());
    }
    finally
    {
      // Runs in finally, so the login time is logged even when the block returns early with a
      // failure or an abort.
      Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): login total processing time: %1$.6f seconds",
              driverLogPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
    }

    SessionCacheManager sessionCacheManager = SessionCacheManager.getInstance();

    // The timer is restarted before each cache update, so each logged time covers only that one
    // update. Update failures are logged but do not change the result.
    if (mEditors != null)
    {
      driverLogPerformanceTimer.start();
      if (!sessionCacheManager.updateEditors(mDriverId, mEditors))
      {
        Logger.get().e(LOG_TAG, String.format("performOperation(): error in updateEditors() for driver %1$s", mDriverId));
      }
      Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): performed SessionCacheManager.updateEditors() " +
              "in %1$.6f seconds", driverLogPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
    }
    else
    {
      Logger.get().i(LOG_TAG, String.format("performOperation(): mEditors is null for driver %1$s", mDriverId));
    }

    if (mDriverHistoryList != null)
    {
      driverLogPerformanceTimer.start();
      Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): updateDriverHistory(DriverHistoryList size: %1$d)", mDriverHistoryList.size()));
      if (!sessionCacheManager.updateDriverHistory(mDriverId, mDriverHistoryList))
      {
        Logger.get().e(LOG_TAG, String.format("performOperation(): error in updateDriverHistory() for driver %1$s", mDriverId));
      }
      Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): performed SessionCacheManager.updateDriverHistory() " +
              "in %1$.6f seconds", driverLogPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
    }
    else
    {
      Logger.get().i(LOG_TAG, String.format("performOperation(): mDriverHistoryList is null for driver %1$s", mDriverId));
    }

    if (mVehiclesUsed != null)
    {
      driverLogPerformanceTimer.start();
      Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): updateVehiclesUsed(VehiclesUsed size: %1$d)", mVehiclesUsed.size()));
      if (!sessionCacheManager.updateVehiclesUsed(mDriverId, mVehiclesUsed))
      {
        Logger.get().e(LOG_TAG, String.format("performOperation(): error in updateVehiclesUsed() for driver %1$s", mDriverId));
      }
      Logger.get().i(LOG_TAG, String.format(Locale.US, "performOperation(): performed SessionCacheManager.updateVehiclesUsed() " +
              "in %1$.6f seconds, vehiclesUsedSnapshot: %2$s", driverLogPerformanceTimer.getElapsedTimeAtThisPointFromStart(),
              VehicleMetadataDiagnostics.historyReference(mDriverId)));
    }
    else
    {
      Logger.get().i(LOG_TAG, String.format("performOperation(): mVehiclesUsed is null for driver %1$s", mDriverId));
    }

    // Only the primary driver sets up optional applications. A false result means the session went
    // stale, so it is reported as aborted, not failed.
    if (mIsPrimaryDriver && !initializeOptionalApplications())
    {
      return abortStaleSynchronization();
    }

    return ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS;
  }

  private boolean isSessionGenerationCurrent()
  {
    // The login application compares the generation for the primary or co-driver slot, chosen by
    // mIsPrimaryDriver.
    return mLoginApplication.isSessionGenerationCurrent(mIsPrimaryDriver, mExpectedSessionGeneration);
  }

  private ISynchronizeAppContract.SyncRequestResult abortStaleSynchronization()
  {
    Logger.get().w(LOG_TAG, String.format(Locale.US,
            "performOperation(): aborting, driver %1$s logged out while synchronization was in flight",
            mDriverId));
    return ISynchronizeAppContract.SyncRequestResult.SYNC_REQUEST_ABORTED;
  }

  /**
   * Retrieve the driver log entries from the Host via http request.
   * @return True if the operation succeeded. Otherwise false.
   */
  private boolean retrieveDriverLogEntriesFromHost()
  {
    // Returns false when no local log exists for the id, when the request is not sent, when the
    // status is non-zero, or when the response has no data.
    boolean success = false;
    IDriverLog driverLog = mDriverLogManager.getLog(mDriverId);

    if (driverLog == null)
    {
      return false;
    }

    // The demo path makes no request and sets none of the three lists, yet it still counts as
    // success.
    if (IgnitionGlobals.isDemo())
    {
      driverLog.genDemoData(mLoginApplication.getDemoUserTag());
      success = true;
    }
    else
    {
      PerformanceTimer driverLogPerformanceTimer = new PerformanceTimer();
      driverLogPerformanceTimer.start();
      Logger.get().i(LOG_TAG, "retrieveDriverLogEntriesFromHost(): sending DriverLogRequestV2");

      final DeviceSession deviceSession = DeviceSession.getInstance();
      // A new random id is generated for each request.
      String requestId = UUID.randomUUID().toString();
      String orgSid = deviceSession.getCompanyId();
      String devSid = deviceSession.getDeviceId();
      HttpRequest request = new DriverLogRequestV2(mDriverId,
              requestId, orgSid, devSid, VehicleApplication.getLinkedVehicleSid());
      DriverLogResponseV2 response = new DriverLogResponseV2(mDriverId);
      request.setRequestTimeouts(RequestTimeouts.moderate());
      boolean sent = request.send(response);
      final int responseStatus = response.getResponseStatus();
      Logger.get().i(LOG_TAG, String.format(Locale.US, "retrieveDriverLogEntriesFromHost(): Http response " +
          "received in %1$.6f seconds, response code: %2$d", driverLogPerformanceTimer.getElapsedTimeAtThisPointFromStart(), responseStatus));
      driverLogPerformanceTimer.start();
      // A response status of 0 means success
      if (sent && responseStatus == 0)
      {
        final DriverLogResponseData driverLogResponseData = response.getDriverLogResponseData();
        if (driverLogResponseData != null)
        {
          //
          //  remove aged entries only if not a co-driver.
          //
          if (mIsPrimaryDriver)
          {
            driverLog.removeAgedDriverLogEntries();
          }

          // get the editors
          mEditors = driverLogResponseData.getEditors();
          // Editors from the host are registered as users of this driver's ELD data check, in
          // addition to any users it already holds.
          if (mEditors != null)
          {
            final IEldEventDataCheck eldEventDataCheck = mEldEventDataCheckManager.getEldEventDataCheck(mDriverId);
            eldEventDataCheck.addUsers(mEditors);
          }

          mDriverHistoryList = driverLogResponseData.getDriverHistoryList();
          mVehiclesUsed = driverLogResponseData.getVehiclesUsed();

          final List<IDriverLogEntry> driverLogEntries = response.processDriverLogResponseToDriverLogEntries(mDriverId, driverLogResponseData);

          final DTDateTime dateTime = DTDateTime.now();
          // Earliest valid logs are updated to the current time before the host entries replace
          // the local ones.
          driverLog.updateEarliestValidDriverLogs(dateTime);

          boolean addSuccess = driverLog.replaceDriverLogEntriesFromHost(driverLogEntries);

          int numFlaggedLogs = driverLog.getDriveLogEntriesCount(5);
          ILogEditedInfo logEditedInfo = driverLog.getLogEditedInfo();
          // The log is marked edited if the replace returns true or the count is positive. For
          // example, a replace returning false with a count of 2 still marks it edited, and edit
          // detection is then switched off. Both operands are evaluated before the bitwise OR.
          logEditedInfo.setEdited(addSuccess | (numFlaggedLogs > 0));
          if (logEditedInfo.isEdited())
          {
            logEditedInfo.setDetectLogEdited(false); // Turn off edit detection.
          }

          Logger.get().i(LOG_TAG, String.format(Locale.US, "retrieveDriverLogEntriesFromHost(): processed " +
              "response in %1$.6f seconds", driverLogPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
          success = true;
        }
      }
      else
      {
        Logger.get().e(LOG_TAG, "retrieveDriverLogEntriesFromHost(): error in response");
      }
    }

    return success;
  }

  /**
   * Holding the flag's lock stops two tasks that share it from both calling onSetup. The staleness
   * check sits inside the lock so setup cannot start after a logout. It returns true when setup
   * was already done earlier.
   */
  boolean initializeOptionalApplications()
  {
    synchronized (mOptionalApplicationsInitialized)
    {
      if (!isSessionGenerationCurrent())
      {
        return false;
      }

      if (!mOptionalApplicationsInitialized.get())
      {
        Logger.get().i(LOG_TAG, "Initializing optional applications for synchronization");
        ApplicationManager.getInstance().onSetup();
        mOptionalApplicationsInitialized.set(true);
      }

      return true;
    }
  }

  /**
   * Locks the LoginApplication instance so the compare-then-login runs as one step across tasks.
   * It returns true without calling driverLogin when this driver already holds its slot, returns
   * false if the session is stale, and turns an InvalidDriverException into false.
   */
  boolean loginDriver()
  {
    boolean result;
    try
    {
      synchronized (mLoginApplication)
      {
        if (!isSessionGenerationCurrent())
        {
          return false;
        }

        String loggedInDriverId;
        if (mIsPrimaryDriver)
        {
          loggedInDriverId = mLoginApplication.getDriverId();
        }
        else
        {
          loggedInDriverId = mLoginApplication.getCoDriverId();
        }

        if (StringUtils.isEmpty(mDriverId) || !mDriverId.equals(loggedInDriverId))
        {
          result = mLoginApplication.driverLogin(mDriver, mExpectedSessionGeneration);
        }
        else
        {
          return true;
        }
      }
    }
    catch (InvalidDriverException ex)
    {
      Logger.get().e(LOG_TAG, "loginDriver(): InvalidDriverException: mDriver=" + (mDriver == null ? "null" : mDriver.toString()));
      result = false;
    }

    return result;
  }
}
