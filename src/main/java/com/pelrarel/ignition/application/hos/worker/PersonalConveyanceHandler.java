package com.pelrarel.ignition.application.hos.worker;

import com.dorderix.busevents.contract.application.HosCalcResultsChanged;
import com.dorderix.busevents.contract.application.SpecialDrivingConditionChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.MainHandler;
import com.dorderix.vehicle.contract.IVehicleInfo;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.ApplicationsRuntimeData;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

public class PersonalConveyanceHandler
{
   private static final String LOG_TAG = "PersonalConveyanceHandler";
   private static final int PC_DISTANCE_STATE_NONE = 0;
   private static final int PC_DISTANCE_STATE_ALERT = 1;
   private static final int PC_DISTANCE_STATE_VIOLATION = 2;
   private static final int PC_STATE_INACTIVE = 0;
   private static final int PC_STATE_ACTIVE = 1;
   private static final int PC_CANADA_MAX_PC_DISTANCE = 75; // kilometres
   /**
    * 75 km converts to about 46.6 mi; all distance checks run in miles, so this cap is kept in
    * miles once.
    */
   private static final float maxCanadianPCDistanceMiles = (float)GeoUtils.kmToMile(PC_CANADA_MAX_PC_DISTANCE);

   private static PersonalConveyanceHandler mPersonalConveyanceHandler = null;

   /**
    * Last reported distance state, used to detect the move into violation; resetPC returns it to
    * none.
    */
   private int mLastPCDistanceState = PC_DISTANCE_STATE_NONE;
   private int mLastPCState = PC_STATE_INACTIVE;
   private final IPubSub mPubSub;
   private final IDriverLogManager mDriverLogManager;
   private final IDriverLogUtils mDriverLogUtils;
   private final IObcManager mObcManager;
   private final IEvent<HosCalcResultsChanged> mHosResultsCalcChanged;
   private final MainHandler mMainThreadHandler;
   private boolean mWarnFlag;

   private PersonalConveyanceHandler()
   {
      IPortableIoC portableIoC = Container.getInstance();
      mPubSub = portableIoC.resolve(IPubSub.class);
      mDriverLogManager = portableIoC.resolve(IDriverLogManager.class);
      mDriverLogUtils = portableIoC.resolve(IDriverLogUtils.class);
      mObcManager = portableIoC.resolve(IObcManager.class);
      mMainThreadHandler = portableIoC.resolve(MainHandler.class);

      resetPC();
      mHosResultsCalcChanged = new IEvent<HosCalcResultsChanged>()
      {
         @Override
         public void onEvent(HosCalcResultsChanged results)
         {
            // Results built from local driver log events are skipped; only other calculations
            // drive the distance checks.
            if (!results.isLocalDriverLogEventsUsed())
            {
               checkPersonalConveyance();
            }
         }
      };
   }

   public void restore()
   {
      continuePersonalConveyance();
   }

   /**
    * Lazy singleton; synchronized so two threads cannot build two handlers with separate state.
    */
   public synchronized static PersonalConveyanceHandler getInstance()
   {
      if (mPersonalConveyanceHandler == null)
      {
         mPersonalConveyanceHandler = new PersonalConveyanceHandler();
      }
      return mPersonalConveyanceHandler;
   }

   /**
    * Clears only in-memory state; it does not touch subscriptions or the driver log.
    */
   public void resetPC()
   {
      mWarnFlag = false;
      mLastPCState = PC_STATE_INACTIVE;
      mLastPCDistanceState = PC_DISTANCE_STATE_NONE;
   }

   private void checkPersonalConveyance()
   {
      HOSRulesResults hosResults = getCurrentHosRulesResults();

      if (hosResults == null)
      {
         return;
      }

      Logger.get().v(
            LOG_TAG,
            String.format(Locale.US, "checkPersonalConveyance(): " +
                  "PC Segment Time = %1$d min, PC Segment Distance = %2$.2f mi. " +
                  "PC Total Time: %3$d min, PC Total Distance: %4$.2f mi",
                  hosResults.getPersonalConveyanceMinutes(),
                  hosResults.getPersonalConveyanceMiles(),
                  hosResults.getPersonalConveyanceTotalSeconds() / 60,
                  hosResults.getPersonalConveyanceTotalMiles()));

      processViolation(true, hosResults);
   }

   /**
    * checkViolation false suppresses any log entries or notices and clears the stored report time
    * so the next check reports afresh. Only called with true here.
    */
   private void processViolation(boolean checkViolation, HOSRulesResults hosResults)
   {
      if (hosResults == null)
      {
         return;
      }

      int pcDistanceState = checkPCDistanceDriven(hosResults);

      if (pcDistanceState != PC_DISTANCE_STATE_NONE)
      {
         boolean transitionFlag = false;

         // Records any change of state; only a change into violation counts as a transition that
         // bypasses the 5-minute wait.
         if (mLastPCDistanceState != pcDistanceState)
         {
            if (pcDistanceState == PC_DISTANCE_STATE_VIOLATION)
            {
               transitionFlag = true;
            }

            mLastPCDistanceState = pcDistanceState;
         }

         ApplicationsRuntimeData appRunData = ApplicationsRuntimeData.getInstance();
         DTDateTime pcViolationReportedTime = appRunData.getPcViolationReportedTime();
         DTDateTime currentTime = DTDateTime.now();
         DTTimeSpan timeSincePCNotification = null;
         if(pcViolationReportedTime != null)
         {
            // Clear pcViolationReportedTime if it is back to a previous day
            int startOfDay = LoginApplication.getInstance().getDriverSession().getActiveStartOfDay();
            // The report time is compared as a local date against the driver's start of day, so a
            // report from the previous log day does not suppress the first notice of a new one.
            if(!DTUtils.toLocal(pcViolationReportedTime).isSameDate(DTUtils.toLocal(currentTime), startOfDay))
            {
               appRunData.setPcViolationReportedTime(null);
               pcViolationReportedTime = null;
            }
            else
            {
               timeSincePCNotification = new DTTimeSpan(currentTime, pcViolationReportedTime);
            }
         }

         // A notice is re-raised when no earlier report exists today, when more than 5 minutes
         // have passed since it, or when the state has just changed into a violation; a repeated
         // alert inside the 5-minute window is silent.
         if (checkViolation && (pcViolationReportedTime == null || (timeSincePCNotification != null && timeSincePCNotification.getTotalMinutes() > 5) || transitionFlag))
         {
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            boolean inCanadianOperatingZone = driverLog != null && driverLog.isLastOperatingZoneCanadian();

            Logger.get().d(LOG_TAG, "processViolation(): isInCanada = " + inCanadianOperatingZone);
            final String contentText = IgnitionApp.getContext().getString(R.string.notification_pc_distance_violation_content);
            // Log entries are written only on first report or on the transition to violation, so
            // the 5-minute repeats only re-show the notification and never add duplicate log
            // entries.
            if(pcViolationReportedTime == null || transitionFlag) // switch to Drive when the state has just become a violation
            {
               if (pcDistanceState == PC_DISTANCE_STATE_VIOLATION)
               {
                  if(!inCanadianOperatingZone)
                  {
                     // Create violation if not in Canada
                     mDriverLogUtils.createViolationStartDriverLogEntry(driverLog, 9, driverLog != null ? driverLog.getLastHosRuleId() : -1, null, currentTime);
                  }

                  // The distance has been exceeded, so stop PC and switch to Drive.
                  stopPersonalConveyanceAndSwitchToDrive();
               }
               else
               {
                  // Use the driver's maximum personal conveyance distance for the remark if we are not in Canada.
                  if (!inCanadianOperatingZone)
                  {
                     float maxPCDistance = getAlertDistance(false);
                     DriverSession driverSession = LoginApplication.getInstance().getActiveDriverSession();
                     // The remark shows the limit in the driver's unit while the exceeded-distance
                     // entry keeps the value in miles.
                     float maxPCDistanceInDrivers = (driverSession.isDriversUnitOfDistanceKm() ? (float)GeoUtils.milesToKm(maxPCDistance) : maxPCDistance);
                     String detailText = IgnitionApp.getContext().getString(
                           R.string.hos_violation_name_pc_distance_remark, maxPCDistanceInDrivers, driverSession.getUnitOfDistanceSymbol());

                     // Record the exceeded distance if not in Canada
                     mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, 2, detailText);
                     mDriverLogUtils.createPersonalConveyanceDistanceExceededDriverLogEntry(driverLog, maxPCDistance);
                  }
               }
            }

            createPersonalConveyanceNotification(1114113, IgnitionApp.getContext().getString(R.string.notification_pc_distance_violation_title), contentText);

            // Don't show same notification before 5 minutes.
            if(!inCanadianOperatingZone)
            {
               // In the Canadian zone the reported time is never stored, so every check with
               // checkViolation set keeps finding no earlier report and raises the notification
               // again.
               appRunData.setPcViolationReportedTime(currentTime);
            }
         }
         else if(!checkViolation)
         {
            // Not checking for violations, clear pcViolationReportedTime
            appRunData.setPcViolationReportedTime(null);
         }
      }
   }

   private void createPersonalConveyanceNotification(int alertId, String title, String content)
   {

      Notification personalConveyanceNotification = NotificationFactory.create(alertId, title, content, null);
      ApplicationManager.getInstance().sendNotification(personalConveyanceNotification);
   }

   public boolean isPcEnabledForLogDay()
   {
      IDriverLog driverLog = mDriverLogManager.getDriverLog();
      // Outside the Canadian zone, or on a non-ELD vehicle, PC stays allowed; otherwise it is
      // refused once the day's PC miles reach the Canadian cap. Reading the last HOS results here
      // assumes a driver session exists; while it has no results yet, PC stays allowed.
      boolean linkedVehicleIsEld = VehicleApplication.getLinkedObc().isEldVehicle();
      HOSRulesResults hosResults = getCurrentHosRulesResults();

      return driverLog == null || !driverLog.isLastOperatingZoneCanadian() || !linkedVehicleIsEld || hosResults == null || !(hosResults.getPersonalConveyanceTotalMiles() >= getMaxCanadianPCDistanceMiles());
   }

   /**
    * Turns on Personal Conveyance in an active driver log file at the current time.
    *
    * @param driverLog    The driver log, or null to use the current one.
    * @param vehicleInfo  The vehicle data for the event.
    * @param pcSource     Where PC originated from.
    */
   public void startPersonalConveyance(IDriverLog driverLog, IVehicleInfo vehicleInfo, String pcSource)
   {
      this.startPersonalConveyance(driverLog, vehicleInfo, pcSource, DTDateTime.now());
   }

   /**
    * Turns on Personal Conveyance in an active driver log file.
    *
    * @param driverLog     The driver log, or null to use the current one.
    * @param vehicleInfo   The vehicle data for the event.
    * @param pcSource      Where PC originated from.
    * @param logTimeStamp  The timestamp of the event.
    */
   public void startPersonalConveyance(IDriverLog driverLog, IVehicleInfo vehicleInfo, String pcSource, DTDateTime logTimeStamp)
   {
      // Returns early if PC is already marked active in memory, so repeated starts do not
      // subscribe twice or write duplicate events.
      if (mLastPCState == PC_STATE_ACTIVE)
      {
         return;
      }

      HOSApplication appHOS = HOSApplication.getInstance();
      // Oilfield mode is ended before PC begins, so both conditions are never open together.
      if (appHOS.isOilfieldOn(true))
      {
         mDriverLogUtils.createOilfieldDriverLogEntry(driverLog, 3, 1, null);
         Logger.get().d(LOG_TAG, "startPersonalConveyance(): created oilfield end driver log entry");
      }

      Logger.get().v(LOG_TAG, "Begin PC");
      // PC events and the state change happen under the HOS results lock so a concurrent HOS
      // calculation does not see a half-updated state.
      synchronized (DriverSession.mHosRuleResultLock)
      {
         // Force an update of the server with new HOS results.
         IgnitionGlobals.setForceCommunicateWithRelay(true);

         resetPC();
         IDriverLog driverLogCurrent = (driverLog != null) ? driverLog : mDriverLogManager.getDriverLog();

         if (driverLogCurrent != null)
         {
            // Check to see if we are already on Personal Conveyance.
            // If we are, we are done.
            if (driverLogCurrent.checkLatestPersonalConveyanceStatus(logTimeStamp.getDateOffsetBySeconds(1)))
            {
               Logger.get().v(LOG_TAG, "startPersonalConveyance(): Already in Personal Conveyance");
               return;
            }
         }

         // This runs after resetPC, so a refused start leaves the in-memory state inactive.
         if(!isPcEnabledForLogDay())
         {
            Logger.get().v(LOG_TAG, "startPersonalConveyance(): PC distance for Canadian Operating Zone has been exceeded");
            return;
         }

         // Log this event.
         createPersonalConveyanceEvent(driverLogCurrent, 0, logTimeStamp, vehicleInfo, pcSource, false);

         // Update PC state to on.
         mLastPCState = PC_STATE_ACTIVE;

         // Pending status changes should be reset if user is starting PC.
         appHOS.setPendingSpecialDrivingCondition(null);

         // Calculate HOS as soon as possible.
         HOSProcessor.getInstance().recalculateHosAsap();

      }

      // Subscribing is posted to the main thread; failures are logged and PC still starts without
      // distance monitoring.
      mMainThreadHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               mPubSub.subscribe(mHosResultsCalcChanged, Mode.Background);
            }
            catch (NullPointerException | IllegalArgumentException ex)
            {
               Logger.get().w(LOG_TAG, "startPersonalConveyance(): " + ex.getMessage());
            }
         }
      });

      // Create op event if the user is currently associated to an obc.
      IObc assocObc = mObcManager.get();
      // The op event and the condition-changed post happen outside the lock and are skipped by
      // both early returns above.
      if (assocObc != null)
      {
         ApplicationManager.getInstance().createOpEvent(assocObc);
      }

      SpecialDrivingConditionChanged specialDrivingConditionChanged = new SpecialDrivingConditionChanged(1, true);
      mPubSub.post(specialDrivingConditionChanged);
   }

   /**
    * Continues Personal Conveyance in the active log, if it exists and it was previously turned on.
    */
   public void continuePersonalConveyance()
   {
      // Restores in-memory state and the subscription after restart when the log still shows PC
      // on; nothing is written to the log.
      IDriverLog driverLog = mDriverLogManager.getDriverLog();

      // Check to see if PC is still on at the current date time.
      if (driverLog != null && driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
      {
         mLastPCState = PC_STATE_ACTIVE;
         mMainThreadHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               try
               {
                  mPubSub.subscribe(mHosResultsCalcChanged, Mode.Background);
               }
               catch (NullPointerException | IllegalArgumentException ex)
               {
                  Logger.get().w(LOG_TAG, "continuePersonalConveyance():" + ex.getMessage());
               }
            }
         });

      }
   }

   /**
    * Returns whether or not Personal Conveyance is active.
    */
   public boolean isPersonalConveyanceActive()
   {
      IDriverLog driverLog = mDriverLogManager.getDriverLog();

      if (driverLog != null && driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
      {
         // Also check the memory variable.
         return (mLastPCState == PC_STATE_ACTIVE);
      }

      return false;
   }

   /**
    * Turns off Personal Conveyance in an active driver log file.
    */
   public void stopPersonalConveyance(IDriverLog driverLog)
   {
      stopPersonalConveyance(driverLog, null, "", false);
   }

   /**
    * Turns off Personal Conveyance in an active driver log file.
    *
    * @param driverLog     The driver log, or null to use the current one.
    * @param logTimeStamp  The timestamp of the event.
    * @param pcSource      Where PC originated from.
    * @param autoEnd       Whether PC was ended automatically.
    */
   public void stopPersonalConveyance(IDriverLog driverLog, DTDateTime logTimeStamp, String pcSource, boolean autoEnd)
   {
      // During forced logout, or when the linked unit is not associated to a driver, no PC end is
      // logged.
      if (LoginApplication.getInstance().isForcedLogout() || !VehicleApplication.getLinkedObc().isAssociatedToDriver())
      {
         return;
      }

      IDriverLog driverLogCurrent = (driverLog != null ? driverLog : mDriverLogManager.getDriverLog());

      // check for both linked to a reference and previously turned on.
      // mLastPCState may be set to on when a log file is opened in case the log ended while we were in PC.
      if (driverLogCurrent != null && (driverLogCurrent.checkLatestPersonalConveyanceStatus(DTDateTime.now()) || mLastPCState != PC_STATE_INACTIVE))
      {
         mMainThreadHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               try
               {
                  mPubSub.unsubscribe(mHosResultsCalcChanged);
               }
               catch (NullPointerException | IllegalArgumentException ex)
               {
                  Logger.get().w(LOG_TAG, "stopPersonalConveyance(): " + ex.getMessage());
               }
            }
         });

         // logTimeStamp may be null here when called through the one-argument overload.
         synchronized (DriverSession.mHosRuleResultLock)
         {
            // Log this event.
            createPersonalConveyanceEvent(driverLogCurrent, 1,
                  logTimeStamp, IgnitionGlobals.getRecentAVLData(), pcSource, autoEnd);
            Logger.get().d(LOG_TAG, String.format("stopPersonalConveyance(): PC End: logTimeStamp: %1$s, autoEnding: %2$s", logTimeStamp, autoEnd));

            // Stop forcing communication with the relay
            IgnitionGlobals.setForceCommunicateWithRelay(false);

            // Pending status changes should be reset when PC is stopped.
            HOSApplication.getInstance().setPendingSpecialDrivingCondition(null);

            // Calculate HOS as soon as possible.
            HOSProcessor.getInstance().recalculateHosAsap();

            // Reset the PC state
            resetPC();
         }

         SpecialDrivingConditionChanged specialDrivingConditionChanged = new SpecialDrivingConditionChanged(1, false);
         mPubSub.post(specialDrivingConditionChanged);
      }
   }

   /**
    * Checks to see if pc should raise a violation.
    * @param hosRulesResults the HOS rules results to check
    * @return true if in violation.  false if not in violation.
    */
   public boolean isPCInViolation(HOSRulesResults hosRulesResults)
   {
      // Uses the rule set of the results given, unlike checkPCDistanceDriven, which uses the
      // operating zone of the current driver log.
      float alertDistance = getAlertDistance(hosRulesResults.getHosRules().isCanadianRule());
      // A limit of zero or less disables the check, so such results are never in violation.
      return (alertDistance > 0) && (hosRulesResults.getPersonalConveyanceTotalMiles() >= alertDistance);
   }

   /**
    * Queries the status of the warn flag.
    * @return true if PC is in warn state.
    */
   public boolean isPCInWarn()
   {
      return this.mWarnFlag;
   }

   /**
    * Checks whether the driver has driven the allowed personal conveyance distance.
    *
    * @param hosResults  The current rules results.
    *
    * @return int  The distance state (0=none, 1=alert, 2=violation).
    */
   private int checkPCDistanceDriven(HOSRulesResults hosResults)
   {
      boolean canadianRule = false;
      int result = PC_DISTANCE_STATE_NONE;

      if (hosResults != null)
      {
         // Get the active driver log for this day
         IDriverLog lastDriverLog = mDriverLogManager.getDriverLog();
         // Without a driver log the non-Canadian limit applies.
         if (lastDriverLog != null && lastDriverLog.isLastOperatingZoneCanadian())
         {
            canadianRule = true;
         }

         float alertPCDistanceMiles = getAlertDistance(canadianRule);

         if (alertPCDistanceMiles > 0)
         {
            float totalPCDistanceMiles = hosResults.getPersonalConveyanceTotalMiles();

            if (totalPCDistanceMiles >= alertPCDistanceMiles)
            {
               // Only the Canadian rule escalates to a violation; for other rules the driver's
               // limit only ever yields an alert state. The Canadian alert distance equals the 75
               // km cap, so reaching it is always a violation.
               if (canadianRule && !(totalPCDistanceMiles < maxCanadianPCDistanceMiles))
               {
                  result = PC_DISTANCE_STATE_VIOLATION;
               }
               else
               {
                  result = PC_DISTANCE_STATE_ALERT;
               }
            }
         }
      }

      return result;
   }

   private float getAlertDistance(boolean canadianRule)
   {
      float alertPCDistanceMiles;
      if (canadianRule)
      {
         alertPCDistanceMiles = maxCanadianPCDistanceMiles;
      }
      else
      {
         // Zero means no limit: callers treat a non-positive distance as "no alert", so a
         // non-Canadian driver without a driver record never alerts.
         alertPCDistanceMiles = 0.0f;
      }

      // For non-Canadian rules, use the driver's maximum personal conveyance distance.
      LoginApplication loginApp = LoginApplication.getInstance();

      Driver gmDriver = loginApp.getDriver();
      DriverSession activeDriverSession = loginApp.getActiveDriverSession();

      if (gmDriver != null && !canadianRule)
      {
         // The driver's limit is stored in the driver's own unit, so it is converted to miles when
         // that unit is km, for example 50 km becomes about 31.07 mi.
         alertPCDistanceMiles = gmDriver.getMaximumPersonalConveyanceDistance();
         if (activeDriverSession.isDriversUnitOfDistanceKm())
         {
            alertPCDistanceMiles = (float)GeoUtils.kmToMile(alertPCDistanceMiles);
         }
      }

      return alertPCDistanceMiles;
   }

   /**
    * Creates a Personal Conveyance event for the current reference.
    *
    * @param driverLog  The driver log.
    * @param mode  The personal conveyance mode (0 = on, 1 = off).
    * @param logTimestamp  The date time to associated with the event.
    * @param recentAVLData  The vehicle data for the event.
    * @param pcSource  Where PC originated from.
    * @param autoEnding Whether PC was ended automatically.
    */
   private void createPersonalConveyanceEvent(IDriverLog driverLog, int mode,
         DTDateTime logTimestamp, IVehicleInfo recentAVLData, String pcSource, boolean autoEnding)
   {
      mDriverLogUtils.createPersonalConveyanceDriverLogEntry(driverLog, logTimestamp, mode, recentAVLData, pcSource, autoEnding);
   }

   /**
    * Called when personal conveyance needs to be canceled. Switches to Drive
    * on a temporary background thread.
    */
   public void stopPersonalConveyanceAndSwitchToDrive()
   {
      // Create a different thread to switch to driving mode
      Logger.get().i(LOG_TAG, "stopPersonalConveyanceAndSwitchToDrive(): threshold exceeded");
      // A new background handler is started on every call, so each violation creates its own
      // thread for the switch to Drive.
      BackgroundHandler backgroundHandler = new BackgroundHandler(LOG_TAG);
      backgroundHandler.start();
      backgroundHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            DTDateTime now = DTDateTime.now();
            HOSProcessor.getInstance().switchToDrive(now);
         }
      });
   }

   /**
    *  Get the most recent hos rules results in the driver session.
    */
   private HOSRulesResults getCurrentHosRulesResults()
   {
      // Assumes a driver session exists; returns null when that session has no results yet.
      DriverSession driverSession = LoginApplication.getInstance().getDriverSession();
      return driverSession.getLastHOSResults();
   }

   public static float getMaxCanadianPCDistanceMiles()
   {
      return maxCanadianPCDistanceMiles;
   }
}
