/*
 * Runs in the background to pull host-side edits of one driver's log (primary or co-driver, picked
 * by an intent extra) and merge them into the local log. onHandleWork resolves its helpers from
 * the container. It skips the run when there is no log or the log already has edits, and otherwise
 * hands off to retrieveDriverLogEntriesFromHost. That method sends the request, replaces local
 * entries with the host's, and records in a caller-supplied ILogEditedInfo whether the log was
 * edited. On success the audit info is restored and the session's duty status resynced; any
 * throwable instead clears the session edit flag and posts a notification.
 */
package com.pelrarel.ignition.application.hos.worker;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.ILogEditedInfo;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.DriverLogRequestV2;
import com.pelrarel.ignition.http.response.DriverLogResponseData;
import com.pelrarel.ignition.http.response.DriverLogResponseV2;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class RetrieveHostEditedDriverLogEntriesJobIntentService extends JobIntentService
{
   private static final String LOG_TAG = RetrieveHostEditedDriverLogEntriesJobIntentService.class.getSimpleName();

   /** Unique identifier for this job */
   private static final int JOB_ID = 1001;

   /** True if we're retrieving updated logs for the primary; false if we're retrieving updated logs for the co-driver */
   public static final String IS_PRIMARY_DRIVER_KEY = "IS_PRIMARY_DRIVER_KEY";

   /** True if we are retrieving edits for the ELD scenario */
   public static final String IS_ELD_SCENARIO = "IS_ELD_SCENARIO";

   /** Dependencies */
   private final IPortableIoC mContainer = Container.getInstance();
   /**
    * Resolved when the service instance is constructed, so Context must already be registered in
    * the container by then.
    */
   private final Context mApplicationContext = mContainer.resolve(Context.class);
   private final LoginApplication mLoginApplication = LoginApplication.getInstance();

   /*--------------------------------------------------------------------------------------------
   | METHODS
   ---------------------------------------------------------------------------------------------*/

   @Override
   protected void onHandleWork(Intent intent)
   {
      // A missing extra defaults to the primary driver.
      boolean isPrimaryDriver = intent.getBooleanExtra(IS_PRIMARY_DRIVER_KEY, true);
      // A missing extra defaults to the ELD scenario. That suppresses the remark and acknowledge
      // entries on failure and gates the change event.
      boolean isEldScenario = intent.getBooleanExtra(IS_ELD_SCENARIO, true);

      IDriverLogManager driverLogManager = mContainer.resolve(IDriverLogManager.class);
      IDriverLogUtils driverLogUtils = mContainer.resolve(IDriverLogUtils.class);
      IDriverLogEntryFactory driverLogEntryFactory = mContainer.resolve(IDriverLogEntryFactory.class);

      IDriverLog driverLog = driverLogManager.getDriverLog(isPrimaryDriver);
      DriverSession driverSession = LoginApplication.getInstance().getDriverSession(isPrimaryDriver);

      // Both session and log are looked up before this check, but only the log is required to
      // proceed.
      if (driverLog == null)
      {
         // This should never happen.
         Logger.get().w(LOG_TAG, "onHandleWork(): Service will not run. Driver log is null");
         return;
      }

      try
      {
         // An already edited log ends the job before any host request is made.
         ILogEditedInfo currentLogEditedInfo = driverLog.getLogEditedInfo();
         if (currentLogEditedInfo.isEdited())
         {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "onHandleWork(): Driver: %1$s (%2$s) Service will not run. Driver session already has unhandled edits.",
                  driverLog.getDriverId(), isPrimaryDriver ? "primary driver" : "co-driver"));
            return;
         }

         // Filled by retrieveDriverLogEntriesFromHost with the entries it received from the host.
         List<IDriverLogEntry> driverLogEntries = new ArrayList<>();
         // Fresh holder passed as an out-parameter. Its edited flag is set from the replace result
         // and then restored onto the log below.
         ILogEditedInfo backupLogEditedInfo = driverLogEntryFactory.createLogEditedInfo();
         if (retrieveDriverLogEntriesFromHost(isEldScenario, isPrimaryDriver, driverLog, driverLogEntries, backupLogEditedInfo))
         {
            // Log entry changes have been retrieved. Don't show log edit info in log frag/card.
            driverSession.setHostDriverLogEdits(false);
            driverLog.restoreAuditInfo(backupLogEditedInfo);

            // Runs after restoreAuditInfo, so the persisted edit info matches the flag just
            // restored.
            mLoginApplication.persistentEventsLogEditInfo(driverLog);
            // The session's selected duty status is re-read from the log, because the replaced
            // entries may have changed the current status.
            IDutyStatusDriverLogEntry currentAlEntry = driverLog.getCurrentDutyStatusDriverLogEntry();
            if(currentAlEntry != null)
            {
               driverSession.setSelectedDutyStatus(currentAlEntry.getDutyStatus(), currentAlEntry.getTimestamp(), currentAlEntry.isAutoChanged());
            }
            else
            {
               // No current duty status entry: fall back to the default duty status
               driverSession.setSelectedDutyStatus(0, DTDateTime.now(), false);
            }
         }
         else
         {
            // Reached when sending failed, the status was not 0, or the response carried no data;
            // nothing is merged in that case.
            Logger.get().w(LOG_TAG, String.format(Locale.US, "onHandleWork(): Driver: %1$s (%2$s) Failed to retrieve edited logs",
                  driverLog.getDriverId(), isPrimaryDriver ? "primary driver" : "co-driver"));
         }
      }
      catch (Throwable t)
      {
         // Don't show log edit info in log frag/card.
         driverSession.setHostDriverLogEdits(false);
         if (!isEldScenario)
         {
            // Only outside the ELD scenario is the failure also written into the log, as a remark
            // entry followed by an acknowledge entry.
            String remarkText = getString(R.string.hos_log_edit_exception_remark);
            driverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, 2, remarkText);
            DTDateTime now = DTDateTime.now();
            // The acknowledge entry is stamped with the current time and covers the log's full set
            // of days.
            driverLogUtils.createLogAcknowledgeDriverLogEntry(driverLog, now, driverLog.getDays(), null);
         }

         Logger.get().e(LOG_TAG, String.format(Locale.US, "onHandleWork(): Driver: %1$s (%2$s) Failed to read and merge edited logs",
               driverLog.getDriverId(), isPrimaryDriver ? "primary driver" : "co-driver"), t);
         // The title depends on whether the job ran for the primary driver or the co-driver; the
         // body text is the same exception string either way.
         Notification notification = NotificationFactory.create(Event.HOS_LOG_EDIT_EXCEPTION,
               isPrimaryDriver ? mApplicationContext.getString(R.string.hos_log_edit_title_for_driver) : mApplicationContext.getString(R.string.hos_log_edit_title_for_co_driver),
               getString(R.string.hos_log_edit_exception), null);
         ApplicationManager.getInstance().sendNotification(notification);
      }
   }

   /**
    * Schedule driver log service job
    */
   public static void enqueueWork(Context context, Intent work)
   {
      // Every call uses JOB_ID 1001, so all queued intents go to this one service and
      // JobIntentService handles them one at a time.
      JobIntentService.enqueueWork(context, RetrieveHostEditedDriverLogEntriesJobIntentService.class, JOB_ID, work);
   }

   /**
    * Returns true only when the request was sent, the status is 0 and response data is present;
    * only that path changes the log, the list and logEditedInfo. Throws instead of returning when
    * HOSApplication has no instance.
    */
   private boolean retrieveDriverLogEntriesFromHost(boolean isEldScenario, boolean isPrimaryDriver, IDriverLog driverLog, List<IDriverLogEntry> driverLogEntries, ILogEditedInfo logEditedInfo)
   {
      // Attempt to get the latest log info from the host.
      if (HOSApplication.getInstance()==null)
      {
         throw new NullPointerException("HOSApplication.getInstance() cannot be null");
      }
      String driverId = driverLog.getDriverId();
      Logger.get().d(LOG_TAG, String.format(Locale.US, "retrieveDriverLogEntriesFromHost(): Driver: %1$s (%2$s) Retrieving edited logs...",
            driverLog.getDriverId(), isPrimaryDriver ? "primary driver" : "co-driver"));

      // A random UUID gives each request its own id alongside the driver, company, device and
      // linked vehicle identifiers.
      DriverLogRequestV2 request = new DriverLogRequestV2(driverId, UUID.randomUUID().toString(),
            DeviceSession.getInstance().getCompanyId(), DeviceSession.getInstance().getDeviceId(), VehicleApplication.getLinkedVehicleSid());

      // The response object is created empty and filled in by send.
      DriverLogResponseV2 response = new DriverLogResponseV2(driverId);
      // Both conditions must hold; a failed send and a non-zero status alike fall to the else
      // branch, which logs the status.
      if (request.send(response) && response.getResponseStatus() == 0)
      {
         DriverLogResponseData driverLogResponseData = response.getDriverLogResponseData();
         if (driverLogResponseData != null)
         {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "retrieveDriverLogEntriesFromHost(): Driver: %1$s (%2$s) Retrieved edited logs",
                  driverLog.getDriverId(), isPrimaryDriver ? "primary driver" : "co-driver"));

            boolean isLogEdited = false;
            // Cleared first so the caller's list holds only this response's entries.
            driverLogEntries.clear();
            driverLogEntries.addAll(response.processDriverLogResponseToDriverLogEntries(driverId,driverLogResponseData));
            // The earliest valid logs are updated to the current time before the host entries
            // replace the local ones.
            driverLog.updateEarliestValidDriverLogs(DTDateTime.now());
            // The returned flag says whether the host entries edited the log and decides both the
            // audit flag and whether the event is posted.
            isLogEdited = driverLog.replaceDriverLogEntriesFromHost(driverLogEntries);
            logEditedInfo.setEdited(isLogEdited); // isLogEdited is used later on to restore the log edit audit flag.
            // In the ELD scenario the change is only published when the host entries didn't edit the log
            if (!isEldScenario || (isEldScenario && !isLogEdited))
            {
               // Example: a non-ELD run always posts; an ELD run posts when isLogEdited is false
               // and skips it when isLogEdited is true.
               notifyDriverLogDataChanged(driverId, isPrimaryDriver);
            }

            Logger.get().d(LOG_TAG, String.format(Locale.US, "retrieveDriverLogEntriesFromHost(): %1$s(%2$s) LogEditInfo: %3$s",
                  driverLog.getDriverId(), isPrimaryDriver ? "primary driver" : "co-driver", logEditedInfo));
            // The response's editor list is cached per driver. A failed update is only logged, and
            // the method still returns true.
            if(!SessionCacheManager.getInstance().updateEditors(driverId, driverLogResponseData.getEditors()))
            {
               Logger.get().e(LOG_TAG, String.format(Locale.US, "retrieveDriverLogEntriesFromHost(): %1$s(%2$s) error in updateEditors()",
                     driverLog.getDriverId(), isPrimaryDriver ? "primary driver" : "co-driver"));
            }

            return true;
         }
         // Send succeeded with status 0 but no data came back, so execution falls through to
         // return false.
         Logger.get().w(LOG_TAG, String.format(Locale.US, "retrieveDriverLogEntriesFromHost(): %1$s(%2$s) driverLogResponseData is null",
               driverLog.getDriverId(), isPrimaryDriver ? "primary driver" : "co-driver"));
      }
      else
      {
         Logger.get().w(LOG_TAG, String.format(Locale.US, "retrieveDriverLogEntriesFromHost(): Driver %1$s (%2$s) failed to get response from host. Status: %3$d",
               driverLog.getDriverId(), isPrimaryDriver ? "primary driver" : "co-driver", response.getResponseStatus()));
      }

      return false;
   }

   /**
    * Let everyone know that the updated driver log entries have been applied.
    */
   private void notifyDriverLogDataChanged(String driverId, boolean isPrimaryDriver)
   {
      Logger.get().d(LOG_TAG, "notifyDriverLogDataChanged(): Notifying that the driver log data changed");
      // The event carries only the primary/co-driver flag; driverId is used only for the caller's
      // logging.
      mContainer.resolve(IPubSub.class).post(new DriverLogDataChanged(isPrimaryDriver));
   }

}
