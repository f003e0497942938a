package com.pelrarel.ignition.application.hos;
import com.dorderix.busevents.contract.application.EngineStateChanged;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.vehicle.contract.IEngineState;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.api.MobileAPIApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
   /**
    * Tag used on every log line written by this class.
    */
   private static final String LOG_TAG = HOSApplication.class.getSimpleName();
   
   private final IEngineState mEngineState = mContainer.resolve(IEngineState.class);
   /**
    * Engine state change that arrived while the co-driver was the active session; kept so the
    * remain-in-yard-move prompt can be shown once the session changes, then cleared by
    * checkForPowerDownYMPrompt.
    */
   private EngineStateChanged mEngineStateChangedWhileCoDriverActive;

   private boolean mIsEndYardMovePromptShowing;

   private final Config mConfig = Config.getInstance();

   /**
    * Whether the duty status was changed from the yard move global feature.
    */
   private boolean mIsDSChangeFromYMG;

   /**
    * Set when the Canadian power down threshold must replace the driver's own yard move
    * termination speed; cleared whenever yard move is not active, so it never outlives the yard
    * move it was set for.
    */
   private boolean mIsYmToDriveAfterPowerDownSpeedThresholdRequired = false;

   /**
    * Flags whether an OZ event has already been posted for the driver and the co-driver.
    */
   private boolean mHasAlreadyPostedOZEventDriver = false;
   private boolean mHasAlreadyPostedOZEventCoDriver = false;

   /**
    * Switches from yard move to drive if the current speed exceeds the yard move termination threshold.
    *
    * @param availData AvlData containing current vehicle speed
    */
   private void detectYardMoveSpeedTermination(AvlData availData)
   {
      // Tracks whether the lock was taken, so the finally block releases it only if it was
      // actually acquired.
      boolean hasDutyStatusChangeLock = false;
      try
      {
         // take the duty status change lock before touching the duty status
         hasDutyStatusChangeLock = getDutyStatusChangeLock().tryLock(250L, TimeUnit.MILLISECONDS);
         if (hasDutyStatusChangeLock)
         {
            Driver activeDriver = LoginApplication.getInstance().getDriver();
            if (activeDriver != null)
            {
               DTDateTime currentUTC = availData.getDateTime();
               IDriverLog driverLog = mDriverLogManager.getDriverLog();
               YardMoveHandler ymHandler = YardMoveHandler.getInstance();
               if (ymHandler.isYardMoveActive())
               {
                  // Default threshold comes from the driver; it may be replaced below for Canadian
                  // ELD vehicles.
                  int terminationSpeed = activeDriver.getYardMoveSpeedTerminationThreshold();

                  boolean isTerminatedBySpeed;

                  boolean isEldVehicle = VehicleApplication.getLinkedObc().isEldVehicle();
                  //If Canadian, use canadian power down termination speed
                  boolean isLastOperatingZoneCanadian = driverLog.isLastOperatingZoneCanadian();
                  if (isLastOperatingZoneCanadian && isEldVehicle)
                  {
                     if (mIsYmToDriveAfterPowerDownSpeedThresholdRequired)
                     {
                        // The per-driver HOS module threshold is used only while the power down
                        // flag is set; otherwise the driver's own threshold stays in effect.
                        terminationSpeed = mConfig.getHosModule(activeDriver.getId()).getYmToDriveAfterPowerDownSpeedThreshold();
                     }
                     isTerminatedBySpeed = true; // Always terminate by speed for Canadian ELD vehicles
                  }
                  else
                  {
                     // Otherwise terminate by speed only if the driver is configured for it
                     isTerminatedBySpeed = activeDriver.isYardMoveTerminatedBySpeed();
                  }

                  // Both conditions must hold: a driver not configured for speed termination stays
                  // in yard move at any speed unless the Canadian ELD branch forced it.
                  if (isTerminatedBySpeed && availData.exceededSpeedThreshold(terminationSpeed))
                  {
                     HOSProcessor.getInstance()
                           .switchToDriveFromYM(currentUTC, 2);

                     // the end yard move prompt is no longer showing
                     mIsEndYardMovePromptShowing = false;

                     // No speed-exceeded notification is shown when the power down threshold
                     // triggered the switch.
                     if (!mIsYmToDriveAfterPowerDownSpeedThresholdRequired)
                     {
                        showYardMoveSpeedThresholdExceededNotification(terminationSpeed);
                     }
                  }
               }
               else
               { // Yard move not active: clear the power down speed threshold requirement
                  mIsYmToDriveAfterPowerDownSpeedThresholdRequired = false;
               }
            }
         }
         else
         {
            Logger.get().v(LOG_TAG, "detectYardMoveSpeedTermination(): return");
         }
      }
      catch (InterruptedException ie)
      {
         Logger.get().v(LOG_TAG, "detectYardMoveSpeedTermination(): InterruptedException " + ie);
      }
      finally
      {
         if (hasDutyStatusChangeLock)
         {
            Logger.get().z(LOG_TAG, "detectYardMoveSpeedTermination(): getDutyStatusChangeLock unlock");
            releaseDutyStatusChangeLock();
         }
      }
   }

   /**
    * Shows a spoken notification with the termination speed in the driver's chosen unit.
    */
   private void showYardMoveSpeedThresholdExceededNotification(int termationSpeedInMPH)
   {
      String unitsPostSubstitution;

      LoginApplication loginApplication = LoginApplication.getInstance();
      DriverSession driverSession = loginApplication.getActiveDriverSession();

      if (driverSession.isDriversUnitOfDistanceKm())
      {
         // Converts and rounds to a whole number, e.g. a 10 mph threshold is shown as 16 km.
         termationSpeedInMPH = (int) Math.round(GeoUtils.milesToKm(termationSpeedInMPH));
         unitsPostSubstitution = mApplicationContext.getString(R.string.unit_of_measure_kilometers);
      }
      else
      {
         unitsPostSubstitution = mApplicationContext.getString(R.string.unit_of_measure_miles);
      }

      // Locale.US keeps the number formatting independent of the device locale.
      String formattedText = String.format(Locale.US, mApplicationContext.getString(R.string.hos_yard_move_speed_threshold_exceeded), termationSpeedInMPH, unitsPostSubstitution);

      Notification yardMoveNotification = NotificationFactory.create(17891341,
            mApplicationContext.getString(R.string.hos_yard_move_name),
            formattedText,
            null);
      yardMoveNotification.setNotificationPriority(3);
      yardMoveNotification.setTTSNeeded(true);
      ApplicationManager.getInstance().sendNotification(yardMoveNotification);
   }

   /**
    * Calculate if the previous duty tour between OFF duty and ON duty is valid for big day.  
    * Stores the result on the driver.
    * 
    * @param log the driver log to examine
    * @param dutyTourTime the time before which the entries are examined
    */
   public void calculatePreviousDutyTourValidForBigDay(IDriverLog log, DTDateTime dutyTourTime)
   {
      if (log == null)
         return;

      LoginApplication loginApplication = LoginApplication.getInstance();
      DriverSession driverSession = loginApplication.getDriverSessionById(log.getDriverId());
      if (driverSession == null)
         return;
      
      // Entry of type 41 just before dutyTourTime; its GPS validity is sampled once and reused in
      // the checks below.
      IDriverLogEntry firstAvailableEntry = log.getLastDriverLogEntryBeforeCertainTime(41, dutyTourTime);
      if (firstAvailableEntry == null)
         return;

      boolean isFirstEntryGpsLocationValid = firstAvailableEntry.isGpsLocationValid();
      IDriverLogEntry lastWorkEntry = null;

      List<IDriverLogEntry> entries = log.getDriverLogEntriesBeforeCertainTime(41, dutyTourTime);
      // Walks the entries newest first, so the first work entry found is the latest one before
      // dutyTourTime.
      Collections.reverse(entries);
      for (IDriverLogEntry entry : entries)
      {
         int dutyStatus = ((IDutyStatusDriverLogEntry) entry).getDutyStatus();
         if (DutyStatus.isWork(dutyStatus))
         {
            // Keeps moving back while work entries continue, so lastWorkEntry ends at the earliest
            // work entry of the tour.
            lastWorkEntry = entry;
         }
         
         // if no OnDuty DutyStatus found yet, continue
         if (lastWorkEntry == null)
            continue;
         
         DTDateTime nextBreakOffEntryTime = entry.getTimestamp();
         DTDateTime dutyTime = lastWorkEntry.getTimestamp();
         // Stops at a break that ends at least 10 hours before the tracked work entry; e.g. a
         // break at 08:00 stops the walk when that work began at 18:00 or later.
         if (DutyStatus.isBreak(dutyStatus) && nextBreakOffEntryTime != null && dutyTime != null && nextBreakOffEntryTime.getDateOffsetByHours(10).isLessEq(dutyTime))
         {
            break;
         }
      }

      // No work entry before dutyTourTime means there is no tour to assess, so eligibility is left
      // unchanged.
      if (lastWorkEntry == null)
         return;

      Driver driver = driverSession.getDriver();
      if (driver == null)
         return;

      // Check gps locations
      if (lastWorkEntry.isGpsLocationValid() && isFirstEntryGpsLocationValid)
      {
         List<GpsLocation> locations = new ArrayList<>();
         locations.add(firstAvailableEntry.getGPSLocation());
         locations.add(lastWorkEntry.getGPSLocation());
         
         Site reportingSite = driver.getReportingSite();
         // Check sites
         if (reportingSite != null && reportingSite.getArrivalGeoCodeType() == 2)
         {
            List<IPolygonPoint> polygonPoints = reportingSite.getArrivalPolygonPoints();

            boolean isTheLastWorkInProximity = true;
            if (lastWorkEntry.isGpsLocationValid())
            {
               isTheLastWorkInProximity = GeoUtils.isLocationInProximityForPolygonSite(polygonPoints, lastWorkEntry.getGPSLocation(), GeoUtils.milesToKm(0.5));
            }
            boolean isTheFirstEntryInProximity = true;
            if (firstAvailableEntry.isGpsLocationValid())
            {
               isTheFirstEntryInProximity = GeoUtils.isLocationInProximityForPolygonSite(polygonPoints, firstAvailableEntry.getGPSLocation(), GeoUtils.milesToKm(0.5));
            }
            if (!isTheLastWorkInProximity || !isTheFirstEntryInProximity)
            {
               driver.updateBigDayEligibility(2);
            }
            else
            {
               // Both locations were already checked valid on entry to this block, so this branch
               // always yields 0.
               if (lastWorkEntry.isGpsLocationValid() && isFirstEntryGpsLocationValid)
               {
                  driver.updateBigDayEligibility(0);
               }
               else
               {
                  driver.updateBigDayEligibility(1);
               }
            }
         }
         else if (reportingSite != null && reportingSite.getArrivalGeoCodeType() == 1)
         {
            GpsLocation siteReferencePoint = new GpsLocation(reportingSite.getLatitude(), reportingSite.getLongitude());
            driver.updateBigDayEligibility(isDutyTourValidForCircleSite(siteReferencePoint, locations, GeoUtils.milesToKm(0.5)));
         }
         else
         {
            float latitude = driver.getReportingLatitude();
            float longitude = driver.getReportingLongitude();
            if (latitude != GpsLocation.GPS_LATITUDE_INVALID_VALUE && longitude != GpsLocation.GPS_LONGITUDE_INVALID_VALUE)
            {
               GpsLocation siteReferencePoint = new GpsLocation(latitude, longitude);
               driver.updateBigDayEligibility(isDutyTourValidForCircleSite(siteReferencePoint, locations, GeoUtils.milesToKm(0.5)));
            }
         }
      }
      else
      {
         driver.updateBigDayEligibility(1);
      }
   }

   /**
    * Returns 0 when every location is valid and inside the radius, 1 when some location has
    * invalid GPS and none was outside, and 2 as soon as a valid location falls outside.
    */
   private int isDutyTourValidForCircleSite(GpsLocation siteReferencePoint, List<GpsLocation> locations, double radiusInKm)
   {
      int validityStatus = 0;
      for (GpsLocation location : locations)
      {
         if (!location.isValidGps())
         {
            validityStatus = 1;
         }
         else
         {
            if (!GeoUtils.isSimilarLocation(siteReferencePoint.getLatitude(), siteReferencePoint.getLongitude(), location.getLatitude(), location
                  .getLongitude(), radiusInKm))
            {
               // Outside the radius takes priority over invalid GPS, so the loop stops at the
               // first such location.
               validityStatus = 2;
               break;
            }
         }
      }

      return validityStatus;
   }

   /**
    * True only when every driver logged in is ELD exempt; with no drivers at all it returns true.
    */
   private static boolean areAllPresentDriversEldExempt()
   {
      LoginApplication loginApplication = LoginApplication.getInstance();
      Driver driver = loginApplication.getDriver(true);
      Driver coDriver = loginApplication.getDriver(false);

      // a driver that is not present counts as exempt
      boolean isDriverEldExempt = driver == null || driver.isEldExempt();
      boolean isCoDriverEldExempt = coDriver == null || coDriver.isEldExempt();

      Logger.get().v(LOG_TAG, "areAllPresentDriversEldExempt(): driver is eld exempt: " + isDriverEldExempt + ", coDriver is eld exempt: " + isCoDriverEldExempt);
      return isDriverEldExempt && isCoDriverEldExempt;
   }

   private static boolean isSpecifiedDriverEldExempt(boolean isPrimary)
   {
      Driver driver = LoginApplication.getInstance().getDriver(isPrimary);

      // a driver that is not present counts as exempt
      boolean isEldExempt = driver == null || driver.isEldExempt();

      String message = (isPrimary ? "isSpecifiedDriverEldExempt(): Primary " : "isSpecifiedDriverEldExempt(): Co-") + "driver is eld exempt?: ";
      Logger.get().v(LOG_TAG, message + isEldExempt);
      return isEldExempt;
   }

   /**
    * Answers a mobile API query for a driver's distance unit. Status 2 means the "did" parameter
    * is missing, 3 means that driver is not logged in, and 0 means success.
    */
   private String executeDriversUnitOfDistanceCmd(String command)
   {
      String driverId = StringUtils.getParseValue(command, "did", "");
      String responseText;
      int responseStatus;
      if (StringUtils.hasContent(driverId))
      {
         DriverSession driverSession = LoginApplication.getInstance().getDriverSessionById(driverId);
         if (driverSession == null)
         {
            return MobileAPIApplication.buildResponse(3, "text=Driver not logged in.");
         }
         responseText = driverSession.isDriversUnitOfDistanceKm() ? "unitofdistance=kilometers" : "unitofdistance=miles";
         responseStatus = 0;
      }
      else
      {
         responseText = "text=Missing parameter.";
         responseStatus = 2;
      }
      return MobileAPIApplication.buildResponse(responseStatus, responseText);
   }

   /**
    * Cycle change is offered only when no sleeper entry (status 2 or 3) exists since the last big
    * reset and no long on-duty time has been recorded. A null log, session or rules result gives
    * false.
    */
   public boolean isCycleChangeAvailable(IDriverLog log, DriverSession driverSession)
   {
      boolean isCycleChangeAvailable = false;

      if (log == null || driverSession == null)
         return isCycleChangeAvailable;
      
      HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
      if (hosRulesResults == null)
         return isCycleChangeAvailable;
      
      boolean isSleeperDetected = false;
      DTDateTime lastBigResetDateTime = hosRulesResults.getLastBigResetDateTime();
      // With no big reset recorded, the sleeper scan is skipped and only the long on-duty check
      // applies.
      if (lastBigResetDateTime != null)
      {
         List<IDriverLogEntry> entries = log.getDriverLogEntriesAfterCertainTime(41, lastBigResetDateTime);
         for (IDriverLogEntry entry : entries)
         {
            IDutyStatusDriverLogEntry dutyStatusEntry = (IDutyStatusDriverLogEntry) entry;
            int dutyStatus = dutyStatusEntry.getDutyStatus();

            // If a sleeper of sleeper split entry exists since the last big reset,
            // Cycle change will be invalid
            if (dutyStatus == 3 || dutyStatus == 2)
            {
               isSleeperDetected = true;
               break;
            }
         }
      }
      
      boolean isLongOnDutyDetected = hosRulesResults.getTotalLongOnDutySeconds() > 0;

      if (!isSleeperDetected && !isLongOnDutyDetected)
      {
         isCycleChangeAvailable = true;
      }

      return isCycleChangeAvailable;
   }
   
   public boolean isCycleChangeAvailable(IDriverLog log, boolean isPrimary)
   {
      LoginApplication loginApplication = LoginApplication.getInstance();
      DriverSession driverSession = isPrimary ? loginApplication.getDriverSession() : loginApplication.getCoDriverSession();

      return isCycleChangeAvailable(log, driverSession);
   }
   
   /**
    * Maps a Canadian cycle one or two rule to its federal equivalent for the south or north zone.
    * Returns -1 for non-Canadian rules, other zones, or other Canadian rules.
    */
   public int getCanadaFederalRuleEquivalent(IHosRule hosRule, int operatingZone)
   {
      int equivalentRule = -1;

      if (hosRule != null && hosRule.isCanadianRule())
      {
         if (operatingZone == OperatingZone.CANADA_SOUTH.getValue())
         {
            if (hosRule.isCanadianCycleOneRule())
            {
               equivalentRule = 5;
            }
            else if (hosRule.isCanadianCycleTwoRule())
            {
               equivalentRule = 6;
            }
         }
         else if (operatingZone == OperatingZone.CANADA_NORTH.getValue())
         {
            if (hosRule.isCanadianCycleOneRule())
            {
               equivalentRule = 49;
            }
            else if (hosRule.isCanadianCycleTwoRule())
            {
               equivalentRule = 50;
            }
         }
      }
      return equivalentRule;
   }

   /**
    * Set the operating zone to USA for active driver.
    */
   public void setDefaultUSOperatingZone()
   {
      OperatingZone operatingZone = OperatingZone.USA;

      LoginApplication loginApplication = LoginApplication.getInstance();
      boolean isPrimary = loginApplication.isPrimaryDriverActive();
      DriverSession activeSession = loginApplication.getDriverSession(isPrimary);

      Driver driver = activeSession.getDriver();
      if (driver == null)
      {
         driver = LoginApplication.getInstance().getDriverById(activeSession.getDriverId());
      }

      // Falls back to rule 25 when no driver is found or the driver's default rule is not in the
      // configured rule set.
      int hosUsRule = (null != driver) ? driver.getDefaultHosUsRule() : 25;
      hosUsRule = (null != mConfig.getHosRules().checkRule(hosUsRule)) ? hosUsRule : 25;
      
      // The previous zone is marked invalid, so the change is recorded as coming from no known
      // zone.
      processOperatingZoneChangeConfirmation(new OperatingZoneChangeRecord(operatingZone, OperatingZone.INVALID_OPERATING_ZONE, IgnitionGlobals.getValidatedAvl()), hosUsRule, "",
            true, isPrimary, true);
   }

   /**
    * False when there is no session or any enabled rule is Canadian. Empty rule ids are skipped; a
    * non-numeric id would throw from parseInt.
    */
   public boolean isOnlyUSARulesEnabled(boolean isPrimary)
   {
      LoginApplication loginApplication = LoginApplication.getInstance();
      DriverSession driverSession = loginApplication.getDriverSession(isPrimary);

      if (driverSession != null)
      {
         for (String enabledRuleId : mConfig.getHosModule(driverSession.getDriverId()).getEnabledRules())
         {
            if (!enabledRuleId.isEmpty())
            {
               int ruleId = Integer.parseInt(enabledRuleId);
               IHosRule rule = mConfig.getHosRules().getRule(ruleId);
               if (rule.isCanadianRule())
                  return false;
            }
         }
      }
      else
      {
         return false;
      }
      return true;
   }

   public void showPowerDownYMPrompt(IDriverLog log)
   {
      String ymTerminationNotificationText;
      // The stay-on-yard-move wording is used only in a Canadian zone with a connected OBC.
      if (log.isLastOperatingZoneCanadian() && VehicleApplication.getLinkedObc().isConnected())
      {
         ymTerminationNotificationText = mApplicationContext.getString(R.string.hos_yard_move_power_down_detected_stay_on_ym);
      }
      else
      {
         ymTerminationNotificationText = mApplicationContext.getString(R.string.hos_yard_move_power_down_detected);
      }

      endYardMove(ymTerminationNotificationText, false);
   }

   /**
    * Show the remain in yard move dialog when the active driver session changes if certain conditions are met. 
    */
   public void checkForPowerDownYMPrompt()
   {
      if (mEngineStateChangedWhileCoDriverActive != null)
      {
         if (shouldShowRemainInYardMovePrompt(mEngineStateChangedWhileCoDriverActive))
         {
            LoginApplication loginApplication = LoginApplication.getInstance();
            IDriverLog log = mDriverLogManager.getLog(loginApplication.getActiveDriverSession().getDriverId());
            // Cleared before the prompt is shown, so a later session change cannot show it a
            // second time.
            mEngineStateChangedWhileCoDriverActive = null; //The directive to show the dialog is consumed.
            showPowerDownYMPrompt(log);
         }
      }
   }

   /**
    * Resets the flags that record whether an OZ event has already been posted
    * for the driver and the co-driver.
    */
   public void resetAlreadyPostedOZEventDriver()
   {
      // Clears both flags together, so an OZ event can be posted again for either driver.
      mHasAlreadyPostedOZEventDriver = false;
      mHasAlreadyPostedOZEventCoDriver = false;
   }

   public boolean isEngineOn()
   {
      return mEngineState.isEngineOn();
   }
   
   public boolean isDSChangeFromYMGF()
   {
      return mIsDSChangeFromYMG;
   }
   
   public void setDSChangeFromYMGF(boolean isDSFromYMGF)
   {
      this.mIsDSChangeFromYMG = isDSFromYMGF;
   }
   
   /**
    * Feedback used only for PLM incomplete alerts: sends the PLM incomplete alert
    * when the notification acknowledgement is received.
    */
   private static class IncompleteAlertFeedback implements SerializableFeedback
   {
      private static final long serialVersionUID = 740780898759280990L;

      @Override
      public int processFeedback(int fbNotification, String notificationResults, boolean ttsCompleted, Object data)
      {
         // Only send the PLM message if the notification ack was received
         if (notificationResults.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY"))
         {
            HOSApplication.sendPlmIncompleteAlert();
         }
         // Always returns 0, whatever the notification result.
         return 0;
      }
   }

   public enum HosViewMode
   {
      NORMAL,
      DISCONNECTED,
      DISCONNECTED_CONFIRMED,
      DISCONNECTED_BT_ELD
   }
}
