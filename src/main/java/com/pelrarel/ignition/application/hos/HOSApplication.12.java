package com.pelrarel.ignition.application.hos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import com.dorderix.busevents.contract.application.HostLogEditsRetrieved;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.util.OperatingZoneUtils;
import com.pelrarel.ignition.application.hos.view.CreateDSEventForPaperLogModeActivity;
import com.pelrarel.ignition.application.hos.worker.HOSPaperLogModeChecker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.VehicleConnectionStatus;
import com.pelrarel.ignition.application.view.EldDisconnectedConfirmActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.ipcevent.PaperLogModeChangedEventData;
import com.pelrarel.ignition.common.ipcevent.VehicleAssociationEventData;
import com.pelrarel.ignition.common.ipcevent.VehicleConnectionStatusChangedEventData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.notification.notificationcommunication.BTStateCommunicationData;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.IgnitionService;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
   private final Fleet  mFleet = Fleet.getInstance();

   // Dialog/notification control members
   private static class IncompleteAlertFeedback implements SerializableFeedback
   {
      private static final long serialVersionUID = 740780898759280990L;

      public int processFeedback(int requestId, String acknowledgeOption, boolean manualAck, Object dialogDataObject )
      {
         // Only this acknowledge option re-sends the alert, so dismissing it without display keeps
         // it coming back.
         if( acknowledgeOption.equals( "IBaseContract.NOTIFICATION_ACK_NO_DISPLAY" ) )
         {
            HOSApplication.sendPlmIncompleteAlert();
         }
         return 0;
      }
   }

   private DTDateTime   mVehicleLostConnectionTime                          = null;

   private HosViewMode  mCurrentViewMode                                    = HosViewMode.NORMAL;

   // members to beep warning when BT is disconnected
   private TimerTask    mDisconnectBeepTask                                 = null;

   // members to manage features
   private final IDriverLogUtils mDriverLogUtils   = mContainer.resolve(IDriverLogUtils.class);

   private final IPubSub mPubSub          = mContainer.resolve(IPubSub.class);

   private final Config mConfig           = Config.getInstance();
   private final SettingModule mSettingModule  = mConfig.getSettingModule();

   public static enum HosViewMode
   {
      NORMAL, // Default view mode when BT is healthy
      DISCONNECTED, // Disconnected mode when BT is not healthy (no data communication)
      DISCONNECTED_CONFIRMED, // Keep disconnect view mode when it is confirmed
      DISCONNECTED_BT_ELD // Disconnected mode when BT is not healthy and ELD is active. The view style is not changed.
   }

   public void confirmDriverLogEdits( IDriverLog log, boolean isAcknowledged )
   {
      if(isAcknowledged)
      {
         log.getLogEditedInfo().setEditLogAcknowledgeError(false);
      }
      else
      {
         // The error flag is set before the revert, so the persisted edit info records that the
         // driver refused the edits.
         log.getLogEditedInfo().setEditLogAcknowledgeError(true);
         //revert all non-accepted edits
         log.revertAcceptedPaperLog();
      }
      // Acknowledging, clearing the edited flag and posting the event come before persisting, so
      // the stored info already holds the final state.
      log.acknowledgeDriverLogEntryEdits(); //update last log edits retrieved time
      log.getLogEditedInfo().setEdited(false);
      mPubSub.post(new HostLogEditsRetrieved(log.getDriverId(), false )); 
      //Persist the log edit info.
      LoginApplication.getInstance().persistentEventsLogEditInfo(log);
   }

   public String getHosLogEditPromptMessage( boolean isForPrimaryDriver, boolean isEldDevice )
   {
      if(isEldDevice)
      {
         return mApplicationContext.getString( R.string.hos_eld_host_edit_prompt_message );
      }
      else
      {
         String eventPromptMsg;

         IDriverLog driverLog = mDriverLogManager.getDriverLog( isForPrimaryDriver );
         DriverSession driverSession = LoginApplication.getInstance().getDriverSession( isForPrimaryDriver );
         DTDateTime oldestHostEditedOnlyLocalDT = driverLog != null ?
                 driverLog.getOldestHostEditedOnlyLocalDateTime() : null;

         int dayCount = 7;
         // getDriverSession may be used here before a null check; the session is assumed present
         // for the requested driver.
         HOSRulesResults hosRules = driverSession.getLastHOSResults();
         if( hosRules != null )
         {
            dayCount = hosRules.getHosRules().getLogDisplayDays();
         }

         // The cutoff is the display-day count before now, 7 when no HOS results exist yet; the
         // name says fourteen but the value comes from dayCount.
         DTDateTime systemFourteenDaysAgoDT = DTUtils.toLocal( DTDateTime.now().getDateOffsetByDays( -1 * dayCount ) );

         int currentStartOfDay = driverSession.getActiveStartOfDay();

         eventPromptMsg = mApplicationContext.getString( R.string.hos_aobrd_host_edit_prompt_message );

         // The outside-period message is chosen only when host-edited entries exist and the oldest
         // falls before the cutoff day, using the driver's start of day.
         if( oldestHostEditedOnlyLocalDT != null &&
                 oldestHostEditedOnlyLocalDT.isLessDate( systemFourteenDaysAgoDT, currentStartOfDay ) )
         {
            eventPromptMsg = mApplicationContext.getString( R.string.hos_aobrd_host_edit_outside_log_period_prompt );
         }
         return eventPromptMsg;
      }
   }

   @Override
   public void handler(BusEvent busEvent, EventData eventData)
   {
      switch (busEvent)
      {
         case VehicleConnectionStatusChanged:
            onVehicleConnectionStatusChanged(eventData);
            break;
         case PaperLogModeChanged:
            onPaperLogModeChanged(eventData);
            break;
         case DriverSwitched:
            onDriverSwitched();
            break;
         case VehicleAssociation:
            onVehicleAssociationStateChanged(eventData);
            break;
      
         case Login:
            onDriverLogin(eventData);
            break;
             
         case Logout:
            onDriverLogout(eventData);
            break;
            
         default:
            break;
      }
   }

   private void detectLostConnection()
   {
      // The checker is registered only once; later failures while it runs do not register a second
      // one.
      if (mHosPaperLogModeChecker == null)
      {
         mHosPaperLogModeChecker = new HOSPaperLogModeChecker();
         PeriodicTaskManager.getInstance().registerTask(mHosPaperLogModeChecker);
      }
   }

   private void resumeConnection()
   {
      // Stop detecting lost connection
      if (mHosPaperLogModeChecker != null)
      {
         PeriodicTaskManager.getInstance().unregisterTask(mHosPaperLogModeChecker);
         mHosPaperLogModeChecker = null;
      }
      // Switch to NORMAL mode
      onHosViewModeChanged(HosViewMode.NORMAL);
      // Reset the flag to first disconnected time to enter the paper log mode
      VehicleApplication.getLinkedObc().setDisconnectedFirstTime(true);
   }

   private void beepDisconnectedWarning(boolean isBeeping)
   {
      if(isBeeping )
      {
         // A non-null task means a beep is already scheduled, so a repeated request does not stack
         // a second timer.
         if( mDisconnectBeepTask != null )
         {
            // Already running the beep, no need to kick it off again.
            return;
         }
         // The warning frequency come from the config as seconds so it has to be multiplied by 1000 (milliseconds)
         // for the form needed by it's consumer.
         int warningFrequency = mConfig.getHosModule().getDisconnectedWarningFrequency() * 1000;
         // A configured frequency of zero turns the beep off entirely; Timer.schedule would also
         // reject a zero period.
         if (warningFrequency == 0)
         {
            return;
          }
          else
          {
             // BT disconnected beep task
             mDisconnectBeepTask = new TimerTask() 
             {
                @Override
                public void run()
                {                  
                AppSounds.play( 6, "OBC disconnected", mApplicationContext);
                }
            };
            // Each start creates a new Timer thread, and only the TimerTask is kept; cancelling
            // the task stops the beeps but not that Timer.
            Timer warningTimer = new Timer();
            // The first beep plays at once, then repeats every warningFrequency milliseconds, e.g.
            // a setting of 30 gives 30000 ms.
            warningTimer.schedule(mDisconnectBeepTask, 0, warningFrequency);
         }
      }
      else if(mDisconnectBeepTask != null)
      {
         // Cancel first and then clear the field, so a later request to beep can schedule a fresh
         // task.
         mDisconnectBeepTask.cancel();
         mDisconnectBeepTask = null;
      }
   }

   private void onVehicleConnectionStatusChanged(EventData eventData)
   {
      VehicleConnectionStatusChangedEventData data = (VehicleConnectionStatusChangedEventData)eventData;
      if (data == null)
      {
         return;
      }

      // Any Success clears the lost time, even for a vehicle that is not associated, so a stale
      // time never survives a reconnect.
      if (data.getConnectionStatusCode() == VehicleConnectionStatus.StatusCode.Success)
      {
         mVehicleLostConnectionTime = null;
      }

      // Failures before association are ignored, so no paper log mode checker is started for a
      // vehicle the driver has not taken.
      if (!VehicleApplication.getLinkedObc().isAssociatedToDriver())
      {
         // Only care about lost connection after vehicle instance is associated.
         return;
      }

      if(data.getConnectionStatusCode() == VehicleConnectionStatus.StatusCode.Failure )
      {
         // A Failure event is acted on only if the linked OBC also reports itself not connected.
         if(!VehicleApplication.getLinkedObc().isConnected())
         {
            // The time of the first failure is kept until a Success or a disassociation clears it;
            // IsSleeperBerthMenuEnabled measures from it.
            mVehicleLostConnectionTime = data.getConnectionChangedTime();

            detectLostConnection();
         }
      }
      else if (data.getConnectionStatusCode() == VehicleConnectionStatus.StatusCode.Success )
      {
         mVehicleLostConnectionTime = null;
         //  No matter we are currently active HOS or not.
         resumeConnection();
      }
   }

   public DTDateTime getVehicleLostConnectionTime()
   {
      return mVehicleLostConnectionTime;
   }

   public void showEldDisconnectedPrompt(String eventMessage)
   {
      Intent intent = EldDisconnectedConfirmActivity.getIntent(mApplicationContext, eventMessage);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      intent.setAction("com.dorderix.hos.ui.action.HOS_ACTION_HOS_ELD_LOST_CONNECTION");
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      Container.getInstance().resolve(Context.class).startActivity(intent);

      // Bring the Ignition main activity to the foreground.
      mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
         @Override
         public void execute(IBaseContract.View currentView) {
            Intent menuIntent = new Intent();
            menuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The main activity is started by package and class name, so it comes to the front
            // above the ELD prompt just started.
            menuIntent.setComponent(new ComponentName(IgnitionService.getIgnitionPackage(), "com.pelrarel.ignition.view.IgnitionActivity"));
            menuIntent.setAction(Intent.ACTION_MAIN);
            menuIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            currentView.getActivity().startActivityForResult(menuIntent, 29);
         }
      });
   }
    
   public void onHosViewModeChanged(HosViewMode newMode)
   {
      // Do not change HOS view mode if already in the same view mode
      if (newMode == mCurrentViewMode)
      { 
         return;
      }

      // The only transition blocked here is DISCONNECTED while the current mode is
      // DISCONNECTED_CONFIRMED, so a confirmed disconnect is not downgraded back to plain
      // DISCONNECTED. The beep decision below still runs in that case.
      if(!(HosViewMode.DISCONNECTED.equals( newMode) ) || !(HosViewMode.DISCONNECTED_CONFIRMED.equals( mCurrentViewMode)) )
      {
         mCurrentViewMode = newMode;
         if(mCurrentViewMode == HosViewMode.NORMAL)
         {

            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
               @Override
               public void execute(IBaseContract.View currentView) {
                  // Change to BT link normal style mode.
                  currentView.setStyleMode(0);
                  // Tell dialog to remove BT disconnect message
                  currentView.sendMessageToDialog(new BTStateCommunicationData(false));
               }
            });

         }
         // Keep the view style when a BT disconnection happens and ELD is active.
         else if (mCurrentViewMode == HosViewMode.DISCONNECTED_BT_ELD)
         {
            // This return skips the beep update at the end, so entering DISCONNECTED_BT_ELD leaves
            // any running beep task as it was.
            return;
         }
         else
         {
            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
               @Override
               public void execute(IBaseContract.View currentView) {
                  // Change to BT link disconnected style mode.
                  currentView.setStyleMode(1);
               }
            });
         }
      }

      // if BT is disconnected then try to follow configured warning.
      boolean isBeeping = !(HosViewMode.NORMAL.equals(mCurrentViewMode)) && 
                           !(LoginApplication.getInstance().getDriverSession().getPaperLogMode().isInPaperLogMode());

      beepDisconnectedWarning(isBeeping);
   }

   private void onPaperLogModeChanged(EventData eventData)
   {
      PaperLogModeChangedEventData data = (PaperLogModeChangedEventData)eventData;
      if (data == null)
      {
         return;
      }
      
      if(data.getStatus() == PaperLogModeChangedEventData.PaperLogStatus.PLMBegin)
      {
         // An event created after vehicle association does not switch the view to DISCONNECTED;
         // the rest of the begin handling still runs.
         if (data.getSourceType() != PaperLogModeChangedEventData.EventSourceType.PLMEventCreatedAfterVehicleAssociated)
         {
            onHosViewModeChanged(HosViewMode.DISCONNECTED);
         }

         // Paper Logging mode is triggered.  Check if active driver needs to create a duty-status to mark PLM
         String driverId = data.getDriverId();
         IDriverLog log = mDriverLogManager.getLog(driverId);
         // The log may be null here.
         if ( log != null && log.getCurrentDutyStatus() != 3)
         {
            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
               @Override
               public void execute(IBaseContract.View currentView) {
                  Context viewContext = currentView.getContext();
                  viewContext.startActivity(new Intent(viewContext, CreateDSEventForPaperLogModeActivity.class));
               }
            });
         }
         
         // Stop the disconnect warning and refresh the view whether it is active driver or not.
         beepDisconnectedWarning(false);
         mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
            @Override
            public void execute(IBaseContract.View currentView) {
               currentView.refreshCurrentScreen();
            }
         });
         // The low on-duty time check is paused for paper log mode and registered again at PLMEnd.
         PeriodicTaskManager.getInstance().unregisterTask(mLowOnDutyTimeChecker);
      }
      else if (data.getStatus() == PaperLogModeChangedEventData.PaperLogStatus.PLMEnd)
      {
         mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
            @Override
            public void execute(IBaseContract.View currentView) {
               currentView.refreshCurrentScreen();
            }
         });
         PeriodicTaskManager.getInstance().registerTask(mLowOnDutyTimeChecker);
         // The incomplete alert goes only to the logged-in primary driver, not to a co-driver
         // ending paper log mode.
         if (LoginApplication.getInstance().getDriverId().equals(data.getDriverId()))
         {
            sendPlmIncompleteAlert();
         }
      }
   }

   private static void sendPlmIncompleteAlert()
   {
      // Eld-Exempt drivers never get this alert.
      Driver currentDriver = LoginApplication.getInstance().getDriver();
      // With no logged-in driver, no alert is sent.
      if(currentDriver==null || currentDriver.isEldExempt() )
      {
         return;
      }

      Notification notification =
         NotificationFactory.create(android.R.bool.config_preventImeStartupUnlessTextEditor, new IncompleteAlertFeedback());

      //Show the alert here
      ApplicationManager.getInstance().sendNotification( notification );
   }

   /**
    * Get default rule ID for the given driver log according to the given state code, try best to read GPS
    * location information
    *
    *@param driverLog
    *@param state
    */
   public static int getDefaultHOSRule(IDriverLog driverLog, int state)
   {
      // An invalid state code falls back to the state of the most recent AVL entry with valid GPS;
      // with none, the invalid code is passed on.
      if (state == GpsLocation.GPS_STATE_CODE_INVALID_VALUE)
      {
         AvlData lastAvlData = IgnitionGlobals.getAvlQueue().lastElementWithValidGps();

         if (lastAvlData != null)
         {
            state = lastAvlData.getStateCode();
         }
      }

      return getDefaultHOSRule(driverLog, OperatingZoneUtils.getOperatingZoneFromStateCode(state) );
   }

   /**
    * Get default rule ID for the given driver log according to the given datetime, try best to calculate
    * the operating zone based on log entries
    *
    */
   public static int getDefaultHOSRule(IDriverLog driverLog, DTDateTime dt)
   {
      OperatingZone zone = OperatingZone.INVALID_OPERATING_ZONE;
      if(driverLog != null)
      {
         zone = driverLog.getLastOperatingZoneByTime(dt);
      }
      return getDefaultHOSRule(driverLog, zone);
   }

   /**
    * Get default rule ID for the given driver log according to the given operating zone
    *
   */
   public static int getDefaultHOSRule(  IDriverLog driverLog, OperatingZone operatingZone )
   {
      HOSModule hosConfig = Config.getInstance().getHosModule();
      Driver driver = null;

      // With no log, the general HOS config is used, not a driver-specific one.
      if(driverLog != null)
      {
         String driverId = driverLog.getDriverId();
         hosConfig = Config.getInstance().getHosModule(driverId);
         driver = LoginApplication.getInstance().getDriverById(driverId);
      }
      // Use the driver specific ruleset or use the config default
      if(driver != null)
      {
         return driver.getDefaultHOSRule(operatingZone);
      }
      else
      {
         return hosConfig.getDefaultHOSRule(operatingZone);
      }
   }

   /**
    * This method is called to determine whether the given operating zone is enabled for default rule selection on create log.
    *
    *@param operatingZone
    *@param driverLog
    *@return true if the driver of the given log has a default rule for the given operating zone, false otherwise
    */
   public boolean isDefaultHOSRuleEnabled( OperatingZone operatingZone , IDriverLog driverLog )
   {
      int defRuleId = -1;
      if( driverLog != null )
      {
         Driver driver = LoginApplication.getInstance().getDriverById(driverLog.getDriverId());
         if(driver != null)
         {
            defRuleId =  driver.getDefaultHOSRule(operatingZone);
         }
      }

      // Any value below -1 is folded into -1, so every negative id except other "set" ids counts
      // as no default rule.
      if(defRuleId < -1)
      {
         defRuleId = -1;
      }

      // With no log or no driver found, defRuleId stays -1 and the zone reports no default rule.
      return defRuleId != -1;
   }

   /**
   * This method is used to determine whether the given operating zone is the only one with a default rule
   *
    *@param operatingZone
    *@param driverLog
    *@return true if only the given operating zone has a default rule, false otherwise
    */
   public boolean isTheOnlyOperatingZoneWithDefaultRule ( OperatingZone operatingZone, IDriverLog driverLog )
   {
      // Every zone must be checked: returns false if another zone has a default rule or the given
      // zone does not, so true means exactly this zone has one.
      for (OperatingZone zone : OperatingZone.values())
      {
         boolean hasBeenAssignedHOSRule = isDefaultHOSRuleEnabled(zone, driverLog);
         if ( (hasBeenAssignedHOSRule && zone != operatingZone) ||
                (!hasBeenAssignedHOSRule && zone == operatingZone) )
         {
            return false;
         }
      }
      return true;
   }

   private void onDriverSwitched()
   {
      if (!LoginApplication.getInstance().getDriverSession().getPaperLogMode().isInPaperLogMode())
      {
         // Keep HOS application in DISCONNECTED mode after switching to the new driver.
         if (mCurrentViewMode != HosViewMode.NORMAL)
         {
            // A switched driver is forced to plain DISCONNECTED, dropping any
            // DISCONNECTED_CONFIRMED or DISCONNECTED_BT_ELD state the earlier driver had.
            mCurrentViewMode = HosViewMode.DISCONNECTED;
   
            mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
               @Override
               public void execute(IBaseContract.View currentView) {
                  currentView.refreshCurrentScreen();
               }
            });
   
            // Reset periodic check to send lost connection notification again.
            if (mHosPaperLogModeChecker != null)
            {
               mHosPaperLogModeChecker.resetAlertMessageMap();
               mHosPaperLogModeChecker.setForceAlertLostConnection(true);
            }
         }
      }
   }
   
   public HosViewMode getCurrentViewMode()
   {
      return mCurrentViewMode;
   }

   private void onVehicleAssociationStateChanged(EventData eventData)
   {
      VehicleAssociationEventData data = (VehicleAssociationEventData)eventData;
      if (data == null)
      {
         return;
      }

      IVehicleAssociationEventData.EventSourceType eventSourceType = data.getSourceType();
      // Association type 0 is a disassociation
      if (data.getAssociationType() == 0)
      {
         // Disassociations caused by a driver switch keep the current paper log mode, checker and
         // view mode.
         if (eventSourceType != IVehicleAssociationEventData.EventSourceType.DriverSwitched)
         {
            LoginApplication loginApp = LoginApplication.getInstance();
            DriverSession driverSession = loginApp.getDriverSession();

            // On logout, paper log mode is not ended here for the primary driver.
            if(driverSession.getPaperLogMode().isInPaperLogMode() &&
               (eventSourceType != IVehicleAssociationEventData.EventSourceType.DriverLogout))
            {
               // Call paper log mode to terminate.
               driverSession.getPaperLogMode().endPaperLogMode( driverSession.getDriverId(),
                                         data.getEventTime() );
            }

            if(eventSourceType == IVehicleAssociationEventData.EventSourceType.ManualVehicleDisassociation ||
               eventSourceType == IVehicleAssociationEventData.EventSourceType.PostTripInspection ||
               eventSourceType == IVehicleAssociationEventData.EventSourceType.SwitchVehicle )
            {
               // Only these three sources also end the co-driver's paper log mode, and only when a
               // co-driver is logged in.
               if(loginApp.isCoLogin())
               {
                  // End the co-driver's paper log mode.
                  endPaperLogMode(false,false);
               }
            }

            // Reset periodic check.
            if (mHosPaperLogModeChecker  != null)
            {
               PeriodicTaskManager.getInstance().unregisterTask(mHosPaperLogModeChecker);
               mHosPaperLogModeChecker = null;
            }

            // clear vehicle's lost connection time
            mVehicleLostConnectionTime = null;
            // The status is set to Unknown so the next Success or Failure event is taken as a real
            // change.
            VehicleApplication.getInstance().getVehicleConnection().getCurrentVehicleConnectionStatus()
                  .setStatus(VehicleConnectionStatus.StatusCode.Unknown);

            // Set view mode to normal
            onHosViewModeChanged(HosViewMode.NORMAL);
         }
      }

      // Certain transitions do not want to log a remark describing why we are an HOS exempt driver
      IDriverLog todaysLog = mDriverLogManager.getDriverLog();
      Tractor tractor  = mFleet.getTractorByAddress( VehicleApplication.getLinkedObc().getObcDeviceId() );
      // Unknown, driver switch and vehicle switch sources never add HOS-exempt remarks.
      boolean isTransition = Arrays.asList(
         IVehicleAssociationEventData.EventSourceType.Unknown,
         IVehicleAssociationEventData.EventSourceType.DriverSwitched,
         IVehicleAssociationEventData.EventSourceType.SwitchVehicle
      ).contains(eventSourceType);

      // On a fixed display, a pre-trip inspection association adds no remark; every other source
      // does.
      boolean logAssociationToMatchOBCEvents = !mSettingModule.isFixedDisplay() ||
                                               eventSourceType != IVehicleAssociationEventData.EventSourceType.PreTripInspection;

      if(todaysLog != null && tractor!=null && tractor.isHosExempt() && logAssociationToMatchOBCEvents && !isTransition )
      {
         DTDateTime eventTime = data.getEventTime();

         // The remark is offset by 1 sec from the event time (back for an association,
         // forward for a disassociation).
         if(data.getAssociationType() == 0 )
         {
            // Add the hos-exempt end remark only if the last general remark is a hos-exempt start.
            IRemarkDriverLogEntry lastHosExemptStartRemark =
               todaysLog.getLastRemarkBeforeCertainTime(12, DTDateTime.now());

            // An end remark (121) is written only if the last type 12 remark is a start (120), so
            // ends never appear without a matching start.
            if( lastHosExemptStartRemark!=null &&
                lastHosExemptStartRemark.getRemarkSubType() == 120 )
            {
               mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(
                  todaysLog,
                  eventTime.getDateOffsetBySeconds( 1 ),
                  12,
                  121,
                  IgnitionApp.getStringByResId( R.string.hos_remark_hos_exempt_end_remark, tractor.getName() ));
            }
         }
         else
         {
               // Add the hos-exempt start remark.
               mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(
                  todaysLog,
                  eventTime.getDateOffsetBySeconds( -1 ),
                  12,
                  120,
                  IgnitionApp.getStringByResId( R.string.hos_remark_hos_exempt_start_remark, tractor.getName() ));
          }
       }

      mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
         @Override
         public void execute(IBaseContract.View currentView) {
            currentView.refreshCurrentScreen();
         }
      });
   }

   public boolean IsSleeperBerthMenuEnabled()
   {
      if(mVehicleLostConnectionTime == null)
      {
         return true;
      }

      // The sleeper berth menu stays enabled while the time since the connection was lost is
      // within the configured BT recovery time, e.g. 90 s lost against a 120 s limit.
      return DTDateTime.now().getDiffInSeconds(mVehicleLostConnectionTime) <= mConfig.getHosModule().getBtRecoveryTime();
   }

   boolean isHosMenuEnabled(int menuId)
   {
      DriverSession driverSession = LoginApplication.getInstance().getDriverSession();

      boolean isPaperLogModeBegun = driverSession.getPaperLogMode().isInPaperLogMode();

      // During paper log mode every menu except 1 is disabled.
      if(isPaperLogModeBegun)
      {
         // Only menu 1 is enabled during Paper Log Mode
         return menuId == 1;
      }
      else
      {
         if(menuId == 7)
         {
            HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
            // Menu 7 is hidden under a state rule; before any HOS results exist it stays enabled.
            return (hosRulesResults == null || !hosRulesResults.getHosRules().isStateRule());
         }
      }

      return true;
   }

   void endPaperLogMode( boolean isForPrimaryDriver, boolean forceEnd )
   {
      LoginApplication loginApp = LoginApplication.getInstance();
      DriverSession driverSession = loginApp.getDriverSession();
      DriverSession coDriverSession = loginApp.getCoDriverSession();

      String driverId = null;
      PaperLogMode paperLogMode = null;

      if(isForPrimaryDriver)
      {
         paperLogMode = driverSession.getPaperLogMode();
         driverId = driverSession.getDriverId();
      }
      else
      {
         // The co-driver branch assumes a co-driver session exists.
         paperLogMode = coDriverSession.getPaperLogMode();
         driverId = coDriverSession.getDriverId();
      }

      // forceEnd ends the mode even if the session does not report paper log mode; the end time is
      // the current time.
      if(paperLogMode.isInPaperLogMode() || forceEnd)
      {
         paperLogMode.endPaperLogMode(driverId, DTDateTime.now() );
      }
   }
}
