package com.pelrarel.ignition.application.hos;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.obc.contract.entry.BaseObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.UvaReviewDataResolver;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.session.DriverSession;
import java.util.List;
import java.util.Locale;

/**
 * This class implements the business rules with regards to Hours-of-Service in terms of processing
 * driver driven duty status changes, calculating Hours-of-Service rules calculations and processing
 * corresponding violations.
 */
public class HOSProcessor implements iDSController, iHOSCalcEvents
{

   private static final String LOG_TAG;

   private DriverSession mDriverSession;
   
   /**
    * Time at which the driver actually changed duty status after a delayed ON duty prompt.
    */
   private volatile DTDateTime mRealOnDutyPromptChangeTime;
   
   private boolean mIsPromptCycleToChangeToOnDuty;
   
   private final IDriverLogManager mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
   private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();
   private final HOSApplication mHosApplication = HOSApplication.getInstance();

   /**
    * Processes a HOS state change event reported by the OBC.
    * 
    * @param hosEvent An IHosStateChangeObcEntry.
    */
   public synchronized void processHosStateChange(IHosStateChangeObcEntry hosEvent)
   {
      if (mDriverLog == null || mDriverSession == null || hosEvent == null)
      {
         Logger.get().d(
               LOG_TAG,
               String.format("processHosStateChange(): mDriverEventLog is %1$s, mDriverSession is %2$s, hosEvent is %3$s",
                     mDriverLog == null ? "null" : "not null",
                     mDriverSession == null ? "null" : "not null", hosEvent == null ? "null"
                           : "not null"));
         return;
      }

      Logger.get().d(LOG_TAG, String.format(Locale.US, "processHosStateChange(): received IHosStateChangeObcEntry for OBC event # %1$d", hosEvent.getEventNumber()));

      // The blocking checks run before any state is touched. A rejected event leaves the
      // latest-event record and the prompt flag unchanged.
      if (shouldBlockAssignedMobileDisconnectedUvaForCurrentDriver(mDriverLog, hosEvent))
      {
         final HosEldObcEntry event = (HosEldObcEntry) hosEvent;
         final DTDateTime eventTime = event.getDateTime();

         Logger.get().d(LOG_TAG,
               String.format(
                     Locale.US,
                     "processHosStateChange(): ignoring assigned mobile-disconnected UVA event#=%1$d at %2$s for driverId=%3$s; no matching vehicle association for serial=%4$d",
                     event.getEventNumber(),
                     eventTime.toUniversalString(),
                     mDriverLog.getDriverId(),
                     event.getSerialNumber()));
         return;
      }

      // Reject any HOSSC entries that are outside all vehicle-association-active windows.
      if (shouldBlockHosStateChangeOutsideActiveWindow(mDriverLog, hosEvent))
      {
         final HosEldObcEntry event = (HosEldObcEntry) hosEvent;
         final DTDateTime eventTime = event.getDateTime();
         Logger.get().d(LOG_TAG,
               String.format(Locale.US,
                     "processHosStateChange(): ignoring HOSSC event outside active vehicle-association "
                           + "window; event#=%1$d, eventTime=%2$s, driverId=%3$s, serial=%4$d",
                     event.getEventNumber(),
                     eventTime.toUniversalString(),
                     mDriverLog.getDriverId(),
                     event.getSerialNumber()));
         return;
      }

      // The latest event is recorded before the PC and YM checks and before the early returns
      // below. So it is kept even when no duty status entry is created.
      setLatestHosStateChangeObcEntry(hosEvent);

      byte crrHosState = hosEvent.getCrrHosState();
      String crrHosStateName = BaseObcEntry.getHosStateName(crrHosState);
      // The prompt-cycle flag is reset for every accepted event, whichever branch follows.
      mIsPromptCycleToChangeToOnDuty = false;

      if (crrHosState == 1)
      {
         // The cast relies on the application registered under this id being a HOSApplication.
         HOSApplication hosApplication = (HOSApplication) ApplicationManager.getInstance().getApplicationById(65552);
         // An unanswered PC or YM prompt is ended one second before the vehicle started moving.
         final DTDateTime transitionTime = hosEvent.getDateTime().getDateOffsetBySeconds(-1L);
         // Only one of the two prompts is closed per event. A pending PC confirmation takes
         // precedence over the yard move prompt.
         if (mHosApplication.isAwaitingPcConfirmation())
         {
            Logger.get().d(LOG_TAG, "processHosStateChange(): Vehicle is in motion and driver did not respond to Personal Conveyance prompt. Ending PC.");
            PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLogManager.getDriverLog(), transitionTime, null, true);
            mHosApplication.isAwaitingPcConfirmation(false);
         }
         else if(hosApplication.isEndYardMovePromptShowing())
         {
            Logger.get().d(LOG_TAG, "processHosStateChange(): Vehicle is in motion and driver did not respond to Yard Move prompt. Ending YM.");
            YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog(), transitionTime, null, true);
            hosApplication.setEndYardMovePromptShowing(false);
         }
      }
      // Events with state 0 skip the whole block, as do events with PC or YM active at the event
      // time or 7 seconds after it.
      DTDateTime hosChangeTime = hosEvent.getDateTime();

      // Skip the event while personal conveyance or yard move is active at the event time or 7 seconds after it.
      if (crrHosState != 0 && !mDriverLog.checkLatestPersonalConveyanceStatus(hosChangeTime)
                           && !mDriverLog.checkLatestYardMoveStatus(hosChangeTime)
                           && !mDriverLog.checkLatestPersonalConveyanceStatus(hosChangeTime.getDateOffsetBySeconds(7L))
                           && !mDriverLog.checkLatestYardMoveStatus(hosChangeTime.getDateOffsetBySeconds(7L)))
      {
         // This repeats the earlier assignment, so the value seen below is the unmodified event
         // time.
         hosChangeTime = hosEvent.getDateTime();
         if (mDriverLog != null)
         {
            byte prevHosState = hosEvent.getPrevHosState();
            String obcHosStateName = BaseObcEntry.getHosStateName(prevHosState);

            Logger.get().d(
                  LOG_TAG,
                  String.format(Locale.US,
                        "processHosStateChange(): indicates %1$s --> %2$s, event time: %3$s, duplicate=%4$b", obcHosStateName,
                        crrHosStateName, hosEvent.getDateTime().toUniversalString(), hosEvent.isDuplicateEvent()));

            // The lookup limit is one second past the event, so an entry stamped exactly at the
            // event time is included. The equality check below depends on this.
            IDutyStatusDriverLogEntry dsEventBeforeHOSSC = (IDutyStatusDriverLogEntry) mDriverLog.getLastDriverLogEntryBeforeCertainTime(41, hosChangeTime.getDateOffsetBySeconds(1L));
            IDutyStatusDriverLogEntry currentDsEvent = mDriverLog.getCurrentDutyStatusDriverLogEntry();
            int currentDutyStatus;

            if (currentDsEvent != null)
            {
               Logger.get().d(
                     LOG_TAG,
                     String.format("processHosStateChange(): currentDsEvent: %1$s, event time: %2$s",
                           currentDsEvent, currentDsEvent.getTimestamp() != null ? currentDsEvent.getTimestamp()
                                 .toUniversalString() : "null"));
               currentDutyStatus = currentDsEvent.getDutyStatus();
            }
            else
            {
               Logger.get().d(LOG_TAG, "processHosStateChange(): currentDsEvent is NULL");
               // With no current entry, the current status is taken as 0, which is used in the
               // comparisons below.
               currentDutyStatus = 0;
            }

            // Set when a manual duty status change shares the HOSSC timestamp and the event is moved one second later.
            boolean didTheDsChange = false;

            if (dsEventBeforeHOSSC != null)
            {
               Logger.get().d(LOG_TAG,
                     String.format("processHosStateChange(): dsEventBeforeHOSSC: %1$s, event time: %2$s",
                           dsEventBeforeHOSSC, dsEventBeforeHOSSC.getTimestamp() != null ? dsEventBeforeHOSSC
                                 .getTimestamp().toUniversalString() : "null"));

               // An entry at exactly the event time is either automatic, in which case the event
               // is already handled, or manual, in which case the event is moved one second later
               // so the two entries do not share a timestamp.
               if (dsEventBeforeHOSSC.getTimestamp().isEq(hosChangeTime))
               {
                  Logger.get().d(
                        LOG_TAG,
                        String.format("processHosStateChange(): vehicle %1$s in motion",
                              VehicleApplication.getInstance().isInMotion() ? "is" : "is not"));
                  if (dsEventBeforeHOSSC.isAutoChanged())
                  {
                     Logger.get().d(LOG_TAG, "processHosStateChange(): dsEventBeforeHOSSC == hosscTimestamp -- returning");

                     // The acknowledgement is queued before returning, so the event is treated as
                     // handled even though no entry is added.
                     queueHosscUvaAckIfEligible(
                           hosEvent,
                           DutyStatusHandler.HosStateChangeDutyStatusResult.HANDLED_WITHOUT_NEW_ENTRY);
                     // Leaving status 2 as a driving event arrives still clears entries that fall
                     // within the late drive period.
                     if (crrHosState == 1 && dsEventBeforeHOSSC.getDutyStatus() == 2)
                     {
                        deactivateDutyStatusesWithinLateDrive(hosChangeTime, hosEvent.getSerialNumber());
                     }
                     return;
                  }
                  else
                  {
                     didTheDsChange = true;
                     hosChangeTime = hosChangeTime.getDateOffsetBySeconds(1L);
                     // Everything after this uses the copied event and the shifted time. A null
                     // copy aborts processing before anything is written.
                     hosEvent = hosEvent.copyWithNewTimestamp(hosChangeTime);
                     if (hosEvent == null)
                     {
                        Logger.get().i(LOG_TAG, "processHosStateChange(): error updating the HOSSC event -- returning");
                        return;
                     }

                     Logger.get().i(
                           LOG_TAG,
                           String.format(
                                 "processHosStateChange(): manual duty status change found at same time as HOSSC event. "
                                       + "Updating the HOSSC event to %1$s to correct this.",
                                 hosChangeTime.toUniversalString()));
                  }
               }
            }
            else
            {
               Logger.get().d(LOG_TAG, "processHosStateChange(): dsEventBeforeHOSSC is NULL");
            }

            // With no earlier entry, the status before the event is taken as 0. For state 2 this
            // leads to an early return, because the value is not 2.
            int dsBeforeHOSSC = dsEventBeforeHOSSC == null ? 0 : dsEventBeforeHOSSC
                  .getDutyStatus();
            Logger.get().z(LOG_TAG, String.format(Locale.US, "processHosStateChange(): dsBeforeHOSSC=%1$s", DutyStatus.getSymbol(dsBeforeHOSSC)));

            // Nothing to do while personal conveyance was active before the event time.
            if (mDriverLog.checkPersonalConveyanceStatusForPreviousTime(hosEvent.getDateTime())) 
            {
               return;
            }

            int newDutyStatus;
            if (crrHosState == 1)
            {
               // A system remark of subtype 120 before the change selects status 3; otherwise the new status is 2.
               IRemarkDriverLogEntry pcDsBeforeHosChange = mDriverLog.getLastRemarkBeforeCertainTime(12, hosChangeTime);
               if (pcDsBeforeHosChange != null && pcDsBeforeHosChange.getRemarkSubType() == 120)
               {
                  newDutyStatus = 3;
               }
               else
               {
                  // Pending duty status prompts are cleared only on the path that leads to status
                  // 2. The path chosen by the subtype 120 remark keeps them.
                  clearPromptDriverForDutyStatusForDutyStatusChange(hosChangeTime);
                  newDutyStatus = 2;
               }
               
            }
            else if (crrHosState == 2)
            {
               if (!VehicleApplication.getLinkedObc().isEldVehicle())
               {
                  // Keep a manual duty status that is not driving on a non-ELD vehicle.
                  if (currentDsEvent != null && currentDutyStatus != 2 && !currentDsEvent.isAutoChanged())
                  {
                     return;
                  }
               }
               // A stop event matters only when the last entry at or before it has status 2.
               // Otherwise there is nothing to close.
               if (dsBeforeHOSSC != 2)
               {
                  Logger.get().d(LOG_TAG, "processHosStateChange(): returning -- nothing to do");
                  return;
               }

               // This single-pass loop lets each case break out with newDutyStatus assigned.
               // Non-UVA events and UVA events that are not mobile-disconnected yield 3.
               do
               {
                  if (!(hosEvent instanceof HosEldObcEntry) || !((HosEldObcEntry) hosEvent).isUva())
                  {
                     newDutyStatus = 3;
                     break;
                  }

                  if (((HosEldObcEntry) hosEvent).isMobileDisconnectedUva())
                  {
                     // Walk back from the last duty status before the event to find the status before driving.
                     int dsBeforeDriveWalkBack = mDriverLog.walkBackToPreDriveDutyStatus(dsEventBeforeHOSSC.getTimestamp());
                     newDutyStatus = getPostDriveDutyStatusForMobileDisconnectedUva(dsBeforeDriveWalkBack);
                     Logger.get().d(LOG_TAG, String.format(Locale.US, "processHosStateChange(): mobile disconnected UVA, dsBeforeDriveWalkBack=%1$s, dsBeforeDriveAfterOverride=%2$s",
                           DutyStatus.getSymbol(dsBeforeDriveWalkBack), DutyStatus.getSymbol(newDutyStatus)));
                  }
                  else
                  {
                     newDutyStatus = 3;
                  }
                  break;
               }
               while (false);

               int selectedDutyStatus = mDriverSession.getSelectedDutyStatus();
               DTDateTime dutyStatusChangeTime = mDriverSession.getDutyStatusChangeTime();
               // A break selected at or before the stop time wins over the automatic transition.
               // This assumes the session's change time is non-null.
               if (DutyStatus.isBreak(selectedDutyStatus) && dutyStatusChangeTime.isLessEq(hosChangeTime))
               {
                  Logger.get().d(LOG_TAG, "processHosStateChange(): returning -- nothing to do when duty status is changing to break!");
                  return;
               }
            }
            else
            {
               // Any state other than 1 or 2, and other than 0, which was excluded above, maps to
               // status 4.
               newDutyStatus = 4;
            }

            // A missing current entry is treated as a duplicate candidate. So is a current entry
            // whose mode is 2.
            boolean isDuplicate = currentDsEvent == null || currentDsEvent.getMode() == 2;

            // This defaults to the current time. It stays there only when there is no current
            // entry or the entry has no timestamp.
            DTDateTime lastDutyStatusUserSelectedTime = DTDateTime.now();
            // The delayed on-duty prompt time replaces the current entry's time only when it falls
            // in the range from the current entry's timestamp, inclusive, to the event time,
            // exclusive. In that case the current status is also taken to be 3, so the duplicate
            // check and the branch choice below compare against status 3.
            if (mRealOnDutyPromptChangeTime != null && 
                  currentDsEvent != null && 
                  currentDsEvent.getTimestamp() != null &&
                  mRealOnDutyPromptChangeTime.isGreaterEq(currentDsEvent.getTimestamp()) &&
                  mRealOnDutyPromptChangeTime.isLess(hosChangeTime))
            {
               lastDutyStatusUserSelectedTime = mRealOnDutyPromptChangeTime;
               currentDutyStatus = 3;
            }
            else if (currentDsEvent != null && currentDsEvent.getTimestamp() != null)
            {
               lastDutyStatusUserSelectedTime = currentDsEvent.getTimestamp();
            }

            // This is true when there is no current entry, or when the event is at or after the
            // driver's latest selection time. False sends processing to the late-event branch at
            // the end.
            boolean isDriverSelectedDSImmediatelyBeforeHOSTransition =
                  currentDsEvent == null || hosChangeTime.isGreaterEq(lastDutyStatusUserSelectedTime);

            // An event that only repeats the status already in force, on a duplicate-mode or
            // missing entry, is acknowledged without writing a new entry.
            if (isDriverSelectedDSImmediatelyBeforeHOSTransition && newDutyStatus == currentDutyStatus && isDuplicate)
            {
               Logger.get().z(LOG_TAG, String.format(Locale.US, "processHosStateChange(): Ignoring duplicate duty status: %1$s",
                     DutyStatus.getSymbol(newDutyStatus)));
               queueHosscUvaAckIfEligible(
                     hosEvent,
                     DutyStatusHandler.HosStateChangeDutyStatusResult.HANDLED_WITHOUT_NEW_ENTRY);
               return;
            }

            Logger.get().d(
                  LOG_TAG,
                  String.format(Locale.US, "processHosStateChange(): currentDutyStatus=%1$s, newDutyStatus=%2$s",
                        DutyStatus.getSymbol(currentDutyStatus), DutyStatus.getSymbol(newDutyStatus)));

            // The recalculation is requested before any entry is written, but only after all of
            // the early exits above it.
            recalculateHosAsap();
            
            boolean isAssignedUvaStopDuplicate = hosEvent.isDuplicateEvent();
            
            boolean shouldProcessUvaStopDuplicate = shouldProcessDuplicateAssignedUvaStop(hosEvent, crrHosState);

            // Three cases: the previous OBC state is unknown, the event is at or after the driver's
            // latest duty status change, or the event is before it.
            if (isDriverSelectedDSImmediatelyBeforeHOSTransition && prevHosState == 0)
            {
               if (  crrHosState == 2 && 
                     (currentDutyStatus == 3 ||
                      currentDutyStatus == 1 ||
                      currentDutyStatus == 0) )
               {
                  Logger.get().d(
                        LOG_TAG,
                        String.format("processHosStateChange(): Ignore HosStateChangeObcEntry. "
                              + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                              + "But driver's current HOS status=%3$s, PrevHOSState=Unknown",
                              BaseObcEntry.getHosStateName((int) crrHosState),
                              BaseObcEntry.getHosStateName((int) prevHosState),
                              DutyStatus.getSymbol(currentDutyStatus)));
                  return;
               }

               if (crrHosState == 1 && currentDutyStatus == 2)
               {
                  clearPromptDriverForDutyStatusForDutyStatusChange(hosChangeTime);
                  Logger.get().d(
                        LOG_TAG,
                        String.format("processHosStateChange(): Ignore HosStateChangeObcEntry. "
                              + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                              + "But driver's current HOS status=%3$s. PrevHOSState=Unknown",
                              BaseObcEntry.getHosStateName((int) crrHosState),
                              BaseObcEntry.getHosStateName((int) prevHosState),
                              DutyStatus.getSymbol(currentDutyStatus)));
                  return;
               }

               checkPreviousMissedViolationsDuringDriving(hosChangeTime, hosEvent);
               checkOilfieldAutoEnd(hosEvent);
               queueHosscUvaAckIfEligible(
                     hosEvent,
                     getDutyStatusHandler()
                           .changeDutyStatusEventForResult(
                                 mDriverLog,
                                 newDutyStatus,
                                 hosEvent.getDateTime(),
                                 0,
                                 true,
                                 hosEvent,
                                 didTheDsChange));
               // Both accumulators are reset after every automatic entry written from this method.
               setDriverAccumulateSeconds(0);
               setCoDriverAccumulateSeconds(0);

               // Process violations when driving
               if (crrHosState == 1)
               {
                  clearPromptDriverForDutyStatusForDutyStatusChange(hosChangeTime);
                  processViolations(
                        mDriverSession,
                        0,
                        hosEvent,
                        "VIOLATION_PROCESS_TRIGGERED_BY_OBC_HOSSC_EVENT");
               }

               // The session is updated last, after the entry and the violation processing, using
               // the unshifted event time of the possibly copied event.
               updateDriverSession(crrHosState, newDutyStatus, hosEvent.getDateTime());

               Logger.get().d(
                     LOG_TAG,
                     "processHosStateChange(): " + DutyStatus.getSymbol(currentDutyStatus) + " -> "
                           + BaseObcEntry.getHosStateName((int) crrHosState)
                           + " ---RT 1:DR 2:ON--- PrevHOSState = Unknown");
            }
            else if (isDriverSelectedDSImmediatelyBeforeHOSTransition)
            {
               Logger.get()
               .d(
                     LOG_TAG,
                     String.format(
                           Locale.US,
                           "processHosStateChange(): isDuplicate=%1$b, shouldProcessDupUvaStop=%2$b, "
                                 + "obcState=%3$s, selectedDS=%4$s, isAssignedUva=%5$b, isMobileDisconnectedUva=%6$b",
                           isAssignedUvaStopDuplicate,
                           shouldProcessUvaStopDuplicate,
                           BaseObcEntry.getHosStateName((int) crrHosState),
                           DutyStatus.getSymbol(mDriverSession.getSelectedDutyStatus()),
                           hosEvent instanceof HosEldObcEntry && ((HosEldObcEntry) hosEvent).isAssignedModeUva(),
                           hosEvent instanceof HosEldObcEntry
                                 && ((HosEldObcEntry) hosEvent).isMobileDisconnectedUva()));

               // A duplicate assigned UVA stop is dropped only when the extra eligibility check
               // rejects it. In that case nothing else runs in this branch, and only the monitor
               // is terminated.
               if (isAssignedUvaStopDuplicate && !shouldProcessUvaStopDuplicate)
               {
                  Logger.get().d(
                        LOG_TAG,
                        String.format(
                              Locale.US,
                              "processHosStateChange(): duplicate event dropped; obcState=%1$s, eventTime=%2$s, eventNum=%3$d",
                              BaseObcEntry.getHosStateName((int) crrHosState),
                              hosChangeTime.toUniversalString(),
                              hosEvent.getEventNumber()));
               }
               else
               {
                  // A stop never overrides a break status that the driver is already in.
                  if (crrHosState == 2 && DutyStatus.isBreak(currentDutyStatus))
                  {
                     Logger.get().d(
                           LOG_TAG,
                           String.format("processHosStateChange(): Ignore HosStateChangeObcEntry. "
                                 + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                                 + "But driver's current HOS status=%3$s",
                                 BaseObcEntry.getHosStateName((int) crrHosState),
                                 BaseObcEntry.getHosStateName((int) prevHosState),
                                 DutyStatus.getSymbol(currentDutyStatus)));
                     return;
                  }

                  if (VehicleApplication.getLinkedObc().isEldVehicle() && crrHosState == 2)
                  {
                     checkPreviousMissedViolationsDuringDriving(hosChangeTime, hosEvent);
                     checkOilfieldAutoEnd(hosEvent);

                     // This span is measured from the event time. Its total seconds decide below
                     // whether the stop has lasted longer than 300 seconds.
                     DTTimeSpan drivingTimeDelta = new DTTimeSpan(hosChangeTime);
                     
                     boolean isAssignedUva = hosEvent instanceof HosEldObcEntry ? ((HosEldObcEntry)hosEvent).isAssignedModeUva() : false;
                     
                     // Assigned-mode UVA stops never write an entry here. At most they set a
                     // prompt trigger, and they return before the threshold test.
                     if (isAssignedUva)
                     {
                        Logger.get().d(
                              LOG_TAG,
                              String.format("processHosStateChange(): Ignore isAssignedModeUva HosStateChangeObcEntry. "
                                    + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                                    + "But driver's current HOS status=%3$s",
                                    BaseObcEntry.getHosStateName((int) crrHosState),
                                    BaseObcEntry.getHosStateName((int) prevHosState),
                                    DutyStatus.getSymbol(currentDutyStatus)));
                        
                        if (shouldPromptForAssignedMobileDisconnectedUvaStop((HosEldObcEntry)hosEvent))
                        {
                           setPromptDriverForDutyStatusTriggerTime(hosChangeTime, hosEvent);
                        }

                        StatusCorrectionMonitor.getInstance().terminate();

                        return;
                     }

                     // A stop longer than 300 seconds writes the new status at the event time. A
                     // shorter one prompts only when the session is in status 2, and otherwise
                     // only logs.
                     if (drivingTimeDelta.getTotalSeconds() > 300L)
                     {
                        Logger.get().d(
                              LOG_TAG,
                              String.format(
                                    "processHosStateChange(): Drive to ON duty time threshold exceeded. "
                                          + "Switching from %1$s -> %2$s.",
                                    DutyStatus.getSymbol(currentDutyStatus),
                                    DutyStatus.getSymbol(newDutyStatus)));
                        queueHosscUvaAckIfEligible(
                              hosEvent,
                              getDutyStatusHandler()
                                    .changeDutyStatusEventForResult(
                                          mDriverLog,
                                          newDutyStatus,
                                          hosChangeTime,
                                          0,
                                          true,
                                          hosEvent,
                                          false));
                        setDriverAccumulateSeconds(0);
                        setCoDriverAccumulateSeconds(0);
                        updateDriverSession(crrHosState, newDutyStatus, hosChangeTime);
                     }
                     else if (mDriverSession.getSelectedDutyStatus() == 2)
                     {
                        // Short stop: prompt the driver instead of changing the duty status.
                        setPromptDriverForDutyStatusTriggerTime(hosChangeTime, hosEvent);
                     }
                     else
                     {
                        Logger.get()
                              .w(LOG_TAG,
                                    String.format(
                                          Locale.US,
                                          "processHosStateChange(): ELD STOPPED path \u2014 no transition created; "
                                                + "isAssignedUva=%1$b, timeSpanSec=%2$d, selectedDS=%3$s, newDS=%4$s",
                                          isAssignedUva,
                                          drivingTimeDelta.getTotalSeconds(),
                                          DutyStatus.getSymbol(mDriverSession.getSelectedDutyStatus()),
                                          DutyStatus.getSymbol(newDutyStatus)));
                     }

                  }
                  else
                  {
                     Logger.get().d(LOG_TAG, "processHosStateChange(): creating an auto duty status event");
                     checkPreviousMissedViolationsDuringDriving(hosChangeTime, hosEvent);

                     // On non-ELD vehicles, or for driving events, a transition to status 3 is
                     // stamped at the current time. Other statuses keep the event time.
                     final DTDateTime transitionTime = newDutyStatus == 3
                           ? DTDateTime.now()
                           : hosChangeTime;
                     checkOilfieldAutoEnd(hosEvent);
                     queueHosscUvaAckIfEligible(
                           hosEvent,
                           getDutyStatusHandler()
                                 .changeDutyStatusEventForResult(
                                       mDriverLog,
                                       newDutyStatus,
                                       transitionTime,
                                       0,
                                       true,
                                       hosEvent,
                                       didTheDsChange));
                     setDriverAccumulateSeconds(0);
                     setCoDriverAccumulateSeconds(0);

                     // If vehicle is driving, evaluate driving window violation and then deactivate manual and PC status changes during driving
                     if (crrHosState == 1)
                     {
                        clearPromptDriverForDutyStatusForDutyStatusChange(hosChangeTime);
                        processViolations(
                              mDriverSession,
                              0,
                              hosEvent,
                              "VIOLATION_PROCESS_TRIGGERED_BY_OBC_HOSSC_EVENT");

                        // Entries after the event start, beginning one second later, are handed to
                        // the resolver for deactivation up to the current time. An empty list is
                        // skipped.
                        List<IDriverLogEntry> drivingLogEntry = mDriverLog
                              .getNextDrivingDutyStatusChange(hosChangeTime.getDateOffsetBySeconds(1L));

                        if (!drivingLogEntry.isEmpty())
                        {
                           UvaReviewDataResolver.deactivateDutyStatusEvents(drivingLogEntry, hosChangeTime, DTDateTime.now(), true, mDriverLog);
                        }
                     }

                     updateDriverSession(crrHosState, newDutyStatus, hosChangeTime);
                     Logger.get()
                           .d(LOG_TAG,
                                 "processHosStateChange(): " + DutyStatus.getSymbol(currentDutyStatus) + " -> "
                                       + BaseObcEntry.getHosStateName((int) crrHosState) + " ---RT 1:DR 2:ON--- ");
                  }
               }

            }
            else
            {

               // This is the late-event branch. The event precedes the driver's latest selection
               // time, so the new entry is inserted into history behind it.
               checkPreviousMissedViolationsDuringDriving(hosChangeTime, hosEvent);
               
               // Set when the current driving status was recorded after this stop event.
               int countDaysWithRespectToLocalServerTime = 0;
               if (crrHosState == 2 && newDutyStatus == 3)
               {
                  if (currentDsEvent != null && currentDsEvent.getDutyStatus() == 2)
                  {
                     if (currentDsEvent.getTimestamp() != null && currentDsEvent.getTimestamp().isGreater(hosChangeTime))
                     {
                        // The counter becomes 1 only when the latest entry has status 2 and a
                        // timestamp later than this stop event. That means the stop arrived late.
                        // It then prevents the switch to the current time for Canadian zones
                        // below.
                        countDaysWithRespectToLocalServerTime++;
                     }
                  }
               }
               DTDateTime countDaysSinceInitNextSequenceForThisLog;
               // For a Canadian last operating zone with new status 3, the entry is stamped at the
               // current time rather than at the event time. A stale stop, where the counter is
               // non-zero, always keeps the event time.
               if (mDriverLog.isLastOperatingZoneCanadian()
                     && newDutyStatus == 3
                     && countDaysWithRespectToLocalServerTime == 0)
               {
                  countDaysSinceInitNextSequenceForThisLog = DTDateTime.now();
               }
               else
               {
                  countDaysSinceInitNextSequenceForThisLog = hosChangeTime;
               }

               // Assigned-mode UVA events write nothing in the late branch, but they still
               // terminate the monitor.
               if (hosEvent instanceof HosEldObcEntry ? ((HosEldObcEntry) hosEvent).isAssignedModeUva() : false)
               {
                  Logger.get().d(
                        LOG_TAG,
                        String.format("processHosStateChange(): Ignore isAssignedModeUva HosStateChangeObcEntry. "
                              + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                              + "But driver's current HOS status=%3$s",
                              BaseObcEntry.getHosStateName((int) crrHosState),
                              BaseObcEntry.getHosStateName((int) prevHosState),
                              DutyStatus.getSymbol(currentDutyStatus)));
                  StatusCorrectionMonitor.getInstance().terminate();
                  return;
               }

               // A manual on or off duty change within the short stop window of the chosen entry
               // time suppresses the stop boundary.
               if (hosEvent.getCrrHosState() == 2 && hasManualOnOrOffDutyWithinShortStopWindow(countDaysSinceInitNextSequenceForThisLog))
               {
                  Logger.get().d(LOG_TAG, "processHosStateChange(): Skipping logicalStop boundary due to manual ON/OFF duty after stop");
                  StatusCorrectionMonitor.getInstance().terminate();
                  return;
               }

               hosEvent.getCrrHosState();
               queueHosscUvaAckIfEligible(
                     hosEvent,
                     getDutyStatusHandler()
                     .changeDutyStatusEventForResult(
                           mDriverLog,
                           newDutyStatus,
                           countDaysSinceInitNextSequenceForThisLog,
                           0,
                           true,
                           hosEvent,
                           didTheDsChange));
               
               // Late driving events clear entries that fall within the late drive, keyed by the
               // event's serial number.
               if (crrHosState == 1)
               {
                  deactivateDutyStatusesWithinLateDrive(hosChangeTime, hosEvent.getSerialNumber());
               }

               IDutyStatusDriverLogEntry currentDutyStatusEntry = mDriverLog.getCurrentDutyStatusDriverLogEntry();
               // This is evaluated after the new entry is written. When a newer duty status entry
               // already exists than this stop event, the session follows that entry instead of
               // the status derived from the event. Otherwise the session would fall back to an
               // older state.
               final boolean isStaleStopTransitionReconciliation = crrHosState == 2
                     && currentDutyStatusEntry != null
                     && currentDutyStatusEntry.getTimestamp() != null
                     && currentDutyStatusEntry.getTimestamp().isGreater(hosChangeTime);

               // A stale stop reconciles the session to the newest persisted duty status.
               if (isStaleStopTransitionReconciliation)
               {
                  Logger.get().i(
                        LOG_TAG,
                        String.format(
                              Locale.US,
                              "processHosStateChange(): stale STOP at %1$s closed the preceding boundary; reconciling session to newer current status %2$s at %3$s",
                              hosChangeTime.toUniversalString(),
                              DutyStatus.getSymbol(DutyStatus.getType(currentDutyStatusEntry.getDutyStatus())),
                              currentDutyStatusEntry.getTimestamp().toUniversalString()));
                  mDriverSession.setSelectedDutyStatus(
                        currentDutyStatusEntry.getDutyStatus(),
                        currentDutyStatusEntry.getTimestamp(),
                        currentDutyStatusEntry.isAutoChanged());
               }
               else
               {
                  updateDriverSession(crrHosState, newDutyStatus, hosChangeTime);
               }

               // If vehicle is driving, deactivate manual and PC status changes during driving
               if (crrHosState == 1)
               {
                  List<IDriverLogEntry> drivingLogEntry = mDriverLog.getNextDrivingDutyStatusChange(
                        hosChangeTime.getDateOffsetBySeconds(1L));

                  if (!drivingLogEntry.isEmpty())
                  {
                     UvaReviewDataResolver.deactivateDutyStatusEvents(drivingLogEntry, hosChangeTime, DTDateTime.now(), true, mDriverLog);
                  }
               }

               Logger.get()
                     .d(LOG_TAG,
                           String.format(
                                 "processHosStateChange(): HosStateChangeObcEntry time is before the driver's most recent DS change. "
                                       + "currentObcHosState=%1$s, previousObcHosState=%2$s. "
                                       + "Driver's current HOS status=%3$s. OBC's current HOS change time=%4$s. "
                                       + "Driver's current DS change time=%5$s",
                                 BaseObcEntry.getHosStateName((int) crrHosState),
                                 BaseObcEntry.getHosStateName((int) prevHosState),
                                 DutyStatus.getSymbol(currentDutyStatus),
                                 hosChangeTime.toUniversalString(),
                                 currentDsEvent != null
                                       ? currentDsEvent.getTimestamp().toUniversalString()
                                       : "null"));

               // The correction below can write a second entry, a copy stamped one second after
               // the manual change. After that, the later rules calculation uses the corrected
               // time and event.
               if (crrHosState == 1)
               {
                  // See if the driver made a manual change shortly before the HOSSC event
                  if (currentDsEvent != null)
                  {
                     boolean driverSelectedDsChange = !currentDsEvent.isAutoChanged();

                     if (driverSelectedDsChange)
                     {
                        DTDateTime ds = currentDsEvent.getTimestamp();
                        DTTimeSpan chgspan = new DTTimeSpan(ds, hosChangeTime);
                        long span = chgspan.getTotalSeconds();

                        Logger.get().d(
                              LOG_TAG,
                              String.format("processHosStateChange(): vehicle %1$s in motion",
                                    VehicleApplication.getInstance().isInMotion() ? "is" : "is not"));

                        // A manual change counts only when it is strictly earlier than the event
                        // and no more than 10 seconds before it. For example, a manual change at
                        // 12:00:00 and an event at 12:00:07 give a span of 7, so the automatic
                        // entry is written at 12:00:01. A span of 0 or of 11 seconds or more
                        // leaves the log as it is.
                        if (span > 0 && span <= 10L)
                        {
                           // Move the HOSSC event to one second after the driver's manual change
                           DTDateTime correctedChangeTime = ds.getDateOffsetBySeconds(1L);
                           IHosStateChangeObcEntry hosEventAfterDriverChange = hosEvent.copyWithNewTimestamp(correctedChangeTime);
                           Logger.get()
                                 .i(LOG_TAG,
                                       String.format(
                                             Locale.US,
                                             "processHosStateChange(): manual duty status change found at delta %1$d "
                                                   + "seconds. Creating an IHosStateChangeObcEntry at %2$s to correct this.",
                                             span,
                                             correctedChangeTime.toUniversalString()));
                           // The acknowledgement is queued for the original event, while the entry
                           // itself is built from the shifted copy.
                           queueHosscUvaAckIfEligible(
                                 hosEvent,
                                 getDutyStatusHandler()
                                       .changeDutyStatusEventForResult(
                                             mDriverLog,
                                             newDutyStatus,
                                             correctedChangeTime,
                                             0,
                                             true,
                                             hosEventAfterDriverChange, true));

                           if (crrHosState == 1)
                           {
                              List<IDriverLogEntry> drivingLogEntry = mDriverLog.getNextDrivingDutyStatusChange(
                                    hosChangeTime.getDateOffsetBySeconds(1L));
                              if (!drivingLogEntry.isEmpty())
                              {
                                 UvaReviewDataResolver.deactivateDutyStatusEvents(
                                       drivingLogEntry, hosChangeTime, DTDateTime.now(), true, mDriverLog);
                              }
                           }

                           updateDriverSession(crrHosState, newDutyStatus, correctedChangeTime);
                           hosChangeTime = correctedChangeTime;
                           hosEvent = hosEventAfterDriverChange;
                        }
                        else
                        {
                           Logger.get().i(
                                 LOG_TAG,
                                 String.format(
                                       Locale.US,
                                       "processHosStateChange(): manual duty status change found at delta %1$d "
                                             + "seconds. No correction made.", span));
                        }
                     }   
                  }

                  // Violations are calculated at the event time, or at the corrected time if the
                  // correction above applied, and processed only when some exist.
                  HOSRulesResults hosRulesResult =
                        mHosApplication.calculateHosRulesResultForCertainTime(mDriverLog, hosChangeTime);
                  if (hosRulesResult != null && hosRulesResult.getViolations().hasViolations())
                  {
                     processPreviousViolations(hosRulesResult, hosEvent, "VIOLATION_PROCESS_TRIGGERED_BY_OBC_HOSSC_EVENT");
                  }
               }
            }

            // The monitor is terminated on every path that reaches the end of the block. The early
            // returns above skip it, except those that terminate it themselves.
            StatusCorrectionMonitor.getInstance().terminate();
         }
      }
   }

}
