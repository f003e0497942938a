package com.pelrarel.ignition.application.hos;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.IIntermediateDriverLogEntry;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.obc.contract.entry.IntermediateLogObcEntry;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.IEldAttributes;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.SessionCacheManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HOSProcessor implements iDSController, iHOSCalcEvents
{
   private static final String LOG_TAG;
   /**
    * This value is static, so it is shared by every processor instance.
    */
   private static DTDateTime lastUnassignedIntermediateEventTimeStamp = null;
   private static long mIntermediateLogCreationInterval;
   private IDriverLog mCoDriverLog = null;
   private final Object mCoDriverIntermediateLock = new Object();
   private DriverSession mCoDriverSession = null;
   private final IPortableIoC mContainer = Container.getInstance();
   private final IDriverLogManager mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
   private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
   private final IDriverLogDatabaseManager mDriverLogDatabaseManager = mContainer.resolve(IDriverLogDatabaseManager.class);
   private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();
   private final LoginApplication mLoginApplication = LoginApplication.getInstance();
   /**
    * This field is volatile because it can be read and set from different threads.
    */
   private volatile DTDateTime mPromptDriverForDutyStatusTriggerTimeUtc = null;
   private DriverSession mDriverSession = null;

   /**
    * The co-driver is ticked only after co-driver synchronisation is done. A change for either
    * driver triggers a single recalculation.
    */
   private void detectDutyStatusHandler()
   {
      boolean primary = false;
      boolean coDriver = false;

      DutyStatusHandler dutyStatusHandler = getDutyStatusHandler();
      if (dutyStatusHandler != null)
      {
         primary = dutyStatusHandler.tick(mDriverLog, mDriverSession, true);

         if (mLoginApplication.isCoSynchronizeDone())
         {
            coDriver = dutyStatusHandler.tick(mCoDriverLog, mCoDriverSession, false);
         }
      }

      if (primary || coDriver)
      {
         recalculateHosAsap();
      }
   }

   private boolean isViolationCreationAllowed()
   {
      return isViolationCreationAllowed(null);
   }

   /**
    * A null log checks only the pending prompt. A log whose latest duty-status entry is driving
    * and was not auto-changed overrides a pending prompt.
    */
   public boolean isViolationCreationAllowed(IDriverLog driverLog)
   {
      // allowed unless the driver has been prompted for a duty status change
      boolean allowed = mPromptDriverForDutyStatusTriggerTimeUtc == null;

      if (driverLog != null)
      {
         IDutyStatusDriverLogEntry driverLogEntry =
            (IDutyStatusDriverLogEntry) driverLog.getLastDriverLogEntryBeforeCertainTime(41, DTDateTime.now());
         if (driverLogEntry != null &&
             driverLogEntry.getDutyStatus() == 2 &&
             !driverLogEntry.isAutoChanged())
         {
            // a manually entered driving status always allows violation creation
            return true;
         }
      }
      return allowed;
   }

   /**
    * Entries come back newest first, so the first event-code-1 match is the latest engine-on
    * before the timestamp. The result is null if none is found.
    */
   private IEngineOnOffDataLogEntry getLastReceivedEngineOnDriverLogEntry(DTDateTime eventTimestamp, long serialNumber)
   {
      IEngineOnOffDataLogEntry returnEntry = null;
      List<IDriverLogEntry> listEntry;

      Integer[] typeArray = {65};
      listEntry = mDriverLogDatabaseManager.getDriverLogEntriesBySerialNumberBeforeCertainTimeDesc(typeArray, eventTimestamp, serialNumber);

      for (IDriverLogEntry abstractDriverLogEntry: listEntry)
      {
         IEngineOnOffDataLogEntry engineOnOffDataLogEntry = (IEngineOnOffDataLogEntry) abstractDriverLogEntry;

         // event code 1 marks an engine-on event
         if (engineOnOffDataLogEntry.getEldAttributes().getEventCode() == 1)
         {
            returnEntry = engineOnOffDataLogEntry;
            break;
         }
      }

      return returnEntry;
   }

   private void detectIntermediateLogNeeded(IDriverLog driverLog, IDriverLog coDriverLog)
   {
      LinkedObc linkedObc = VehicleApplication.getLinkedObc();

      if(driverLog == null)
      {
         return;
      }

      if (!linkedObc.isAssociatedToDriver())
      {
         return;
      }

      DTDateTime currentTime = DTDateTime.now();

      int currentDutyStatus = driverLog.getCurrentDutyStatus();
      DTDateTime primDriverNextTimestamp;
      DTDateTime coDriverNextTimestamp;

      // In this branch the co-driver session is read whenever a co-driver log exists, so that
      // session must be set.
      if (driverLog.isLastOperatingZoneCanadian())
      {
         primDriverNextTimestamp = mDriverSession.getNextIntermediateTimestamp();
         coDriverNextTimestamp = coDriverLog != null ? mCoDriverSession.getNextIntermediateTimestamp() : null;

         // when not driving, any pending intermediate timestamp is cleared
         if (currentDutyStatus != 2)
         {
            mDriverSession.setNextIntermediateTimestamp(null);
            if (coDriverLog != null)
            {
               mCoDriverSession.setNextIntermediateTimestamp(null);
            }
            return;
         }

         // The first driving tick only schedules the next entry and returns. Generation can
         // therefore begin no earlier than one interval after driving is first seen.
         if (primDriverNextTimestamp == null)
         {
            primDriverNextTimestamp = currentTime.getDateOffsetByMinutes(mIntermediateLogCreationInterval);
            mDriverSession.setNextIntermediateTimestamp(primDriverNextTimestamp);
            Logger.get().d(LOG_TAG, "detectIntermediateLogNeeded(): Next Intermediate log entry will " +
                  "be created for primary driver at " + primDriverNextTimestamp);
            return;
         }

         // A co-driver without a schedule is aligned to the primary driver's timestamp, so both
         // get entries at the same instant.
         if (coDriverNextTimestamp == null && coDriverLog != null)
         {
            mCoDriverSession.setNextIntermediateTimestamp(primDriverNextTimestamp);
            Logger.get().d(LOG_TAG, "detectIntermediateLogNeeded(): Next Intermediate log entry will " +
                  "be created for co-driver at " + primDriverNextTimestamp);
            return;
         }

         byte crrHosState = linkedObc.getLastObcAvls().getCrrHosState();
         // On a non-ELD vehicle, entries are generated only while the OBC reports HOS state 1. The
         // schedule is kept, so the entry is produced on a later tick.
         if (!linkedObc.isEldVehicle() && crrHosState != 1)
         {
            return;
         }

         // The schedule is cleared before the entry is created, so each scheduled time yields at
         // most one entry. The entry carries the scheduled time, not the current time. The next
         // tick then schedules from its own current time. For example, an entry due at 10:00 and
         // seen at 10:00:05 is stamped 10:00, and the following one falls about 60 minutes after
         // the next tick.
         if (currentTime.isGreaterEq(primDriverNextTimestamp))
         {
            mDriverSession.setNextIntermediateTimestamp(null);

            // create intermediate driver log entry
            mDriverLogUtils.createIntermediateDriverLogEntry(driverLog, primDriverNextTimestamp, 1);
            Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): generating " + "an Intermediate DLE for primary driver %1$s at %2$s", driverLog.getDriverId(), primDriverNextTimestamp));
         }

         // Reaching this point means the co-driver timestamp is non-null, because the branch above
         // returns when it is null.
         if (coDriverLog != null && currentTime.isGreaterEq(coDriverNextTimestamp))
         {
            mCoDriverSession.setNextIntermediateTimestamp(null);

            // create intermediate driver log entry
            mDriverLogUtils.createIntermediateDriverLogEntry(coDriverLog, coDriverNextTimestamp, 1);
            Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): generating " + "an Intermediate DLE for co-driver %1$s at %2$s", coDriverLog.getDriverId(), coDriverNextTimestamp));
         }
      }
      else
      {
         switch (currentDutyStatus)
         {
            case 2:
               primDriverNextTimestamp = mDriverSession.getNextIntermediateTimestamp();
               if (primDriverNextTimestamp == null)
               {
                  primDriverNextTimestamp = currentTime.getDateOffsetByMinutes(mIntermediateLogCreationInterval);
                  Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): Next Intermediate log entry for %1$s will be created at %2$s", driverLog.getDriverId(), primDriverNextTimestamp));
                  mDriverSession.setNextIntermediateTimestamp(primDriverNextTimestamp);
                  return;
               }

               if (currentTime.isGreaterEq(primDriverNextTimestamp))
               {
                  mDriverSession.setNextIntermediateTimestamp(null);

                  // create intermediate driver log entry
                  mDriverLogUtils.createIntermediateDriverLogEntry(driverLog, primDriverNextTimestamp, 1);
                  Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): generating " + "an Intermediate DLE for %1$s at %2$s", driverLog.getDriverId(), primDriverNextTimestamp));
               }

               // The co-driver schedule is read and written under this lock. The early return
               // inside also skips the session-cache update below for this pass.
               if (coDriverLog != null)
               {
                  synchronized (mCoDriverIntermediateLock)
                  {
                     coDriverNextTimestamp = mCoDriverSession.getNextIntermediateTimestamp();
                     if (coDriverNextTimestamp == null)
                     {
                        coDriverNextTimestamp = currentTime.getDateOffsetByMinutes(mIntermediateLogCreationInterval);
                        Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): Next Intermediate log entry for %1$s will be created at %2$s", coDriverLog.getDriverId(), coDriverNextTimestamp));
                        mCoDriverSession.setNextIntermediateTimestamp(coDriverNextTimestamp);
                        return;
                     }

                     if (currentTime.isGreaterEq(coDriverNextTimestamp))
                     {
                        mCoDriverSession.setNextIntermediateTimestamp(null);

                        // create intermediate driver log entry for co-driver
                        mDriverLogUtils.createIntermediateDriverLogEntry(coDriverLog, coDriverNextTimestamp, 1);
                        Logger.get().d(LOG_TAG, String.format("detectIntermediateLogNeeded(): generating " + "an Intermediate DLE for %1$s at %2$s", coDriverLog.getDriverId(), coDriverNextTimestamp));
                     }
                  }
               }
               break;

            // Any status other than driving drops pending schedules, so driving again starts a
            // fresh full interval.
            default:
               mDriverSession.setNextIntermediateTimestamp(null);

               if (coDriverLog != null)
               {
                  synchronized (mCoDriverIntermediateLock)
                  {
                     mCoDriverSession.setNextIntermediateTimestamp(null);
                  }
               }
               break;
         }
      }

      // The early returns above skip this update, so a newly set schedule is only cached on a
      // later pass that reaches here.
      SessionCacheManager.getInstance().updateDriverSession(mDriverSession);

      if (coDriverLog != null)
      {
         SessionCacheManager.getInstance().updateDriverSession(mCoDriverSession);
      }
   }

   private void detectUnassignedIntermediateLogNeeded()
   {
      List<IDutyStatusDriverLogEntry> unidentifiedDutyStatusList = getUnidentifiedDriverDutyStatusEvents();
      Logger.get().d(LOG_TAG, String.format(Locale.US, "detectUnassignedIntermediateLogNeeded(): " +
            "unidentifiedDutyStatusList size= %1$d", unidentifiedDutyStatusList.size()));

      List<DTDateTime> unassignedIntermediateList =
         getUnassignedIntermediateEventsTimestamps(unidentifiedDutyStatusList);
      Logger.get().d(LOG_TAG, String.format(Locale.US, "detectUnassignedIntermediateLogNeeded(): " +
         "unassignedIntermediateList size= %1$d", unassignedIntermediateList.size()));

      IObc obc = Container.getInstance().resolve(IObcManager.class).get();
      long obcSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
      // A zero serial number means no OBC is linked. Stopping here avoids matching engine-on
      // entries against serial 0. The marker is still initialised so the next pass behaves like a
      // later pass.
      if (obcSerialNumber == 0)
      {
         Logger.get().w(LOG_TAG, "detectUnassignedIntermediateLogNeeded(): linked OBC / serial number unavailable; deferring intermediate-log creation");
         if (lastUnassignedIntermediateEventTimeStamp == null)
         {
            lastUnassignedIntermediateEventTimeStamp = DTUtils.getMinDate();
         }
         return;
      }

      // Each timestamp is handled on its own, and the catch below keeps one failure from stopping
      // the rest. The null-log return, however, abandons all remaining timestamps.
      for (DTDateTime timeStamp : unassignedIntermediateList)
      {
         try
         {
            IntermediateLogObcEntry intermediateLog = obc != null ? obc.getIntermediateLog(timeStamp) : null;
            if (intermediateLog == null)
            {
               continue;
            }

            Logger.get().d(LOG_TAG, String.format("detectUnassignedIntermediateLogNeeded(): getIntermediateLog()= %1$s", intermediateLog));

            // "-999" is the unassigned driver's user id
            IDriverLog driverLog = mDriverLogManager.getLog("-999");
            if (driverLog == null)
            {
               Logger.get().e(LOG_TAG, "detectUnassignedIntermediateLogNeeded(): null driver log");
               return;
            }

            IDriverLogEntryFactory factory = mContainer.resolve(IDriverLogEntryFactory.class);

            // Deltas are measured from the most recent engine-on for this serial before the
            // intermediate reading. For example, odometer 1250.5 minus 1200.0 at engine-on gives
            // 50.5. Both stay -1 when no engine-on entry is found.
            IEngineOnOffDataLogEntry engineOnOffDataLogEntry = getLastReceivedEngineOnDriverLogEntry(intermediateLog.getDateTime(),
                  obcSerialNumber);
            float distanceSincePreviousDLE = -1.0f;
            float elapsedEngineHours = -1.0f;
            if (engineOnOffDataLogEntry != null)
            {
               IEldAttributes eldAttributes = engineOnOffDataLogEntry.getEldAttributes();
               distanceSincePreviousDLE = (float) (intermediateLog.getOdometer() - eldAttributes.getOdometerMiles());
               elapsedEngineHours = (float) (intermediateLog.getTotalEngineHours() - eldAttributes.getEngineHours());
            }

            IIntermediateDriverLogEntry intermediateDriverLogEntry =
               factory.createIntermediateDriverLogEntry(timeStamp, "-999", 1,
                     intermediateLog.getLatitude(), intermediateLog.getLongitude(), intermediateLog.getOdometer(),
                     intermediateLog.getTotalEngineHours(), elapsedEngineHours, distanceSincePreviousDLE, driverLog);
            // The record sequence is advanced before the entry is added to the log.
            if (intermediateDriverLogEntry instanceof IRecordSequenceEdit)
            {
               ((IRecordSequenceEdit)intermediateDriverLogEntry).nextRecordSequence();
            }

            boolean addActiveDriverChangeEvent = false;
            // On the first pass the marker is null, so the flag stays false and the entry is added
            // with 7. On later passes the marker is the minimum date, so any real timestamp is
            // greater and 6 is used.
            if (lastUnassignedIntermediateEventTimeStamp != null)
            {
               addActiveDriverChangeEvent = timeStamp.isGreater(lastUnassignedIntermediateEventTimeStamp);
            }

            if (intermediateDriverLogEntry != null)
            {
               Logger.get().d(LOG_TAG, String.format("detectUnassignedIntermediateLogNeeded(): " +
                  "intermediateDriverLogEntry = %1$s", intermediateDriverLogEntry.toFullString()));
            }

            driverLog.addDriverLogEntry(intermediateDriverLogEntry,
               ((addActiveDriverChangeEvent) ? 6 : 7));
         }
         catch (Exception ex)
         {
            Logger.get().e(LOG_TAG, "detectUnassignedIntermediateLogNeeded(): " +
               "unexpected exception processing intermediateLogTimestamp=" +
               timeStamp, ex);
         }
      }

      // This is set only when it is still null, and the shown code never moves it forward. After
      // the first pass, later queries start one second after the minimum date.
      if (lastUnassignedIntermediateEventTimeStamp == null)
      {
         lastUnassignedIntermediateEventTimeStamp = DTUtils.getMinDate();
      }
   }

   private List<DTDateTime> getUnassignedIntermediateEventsTimestamps(List<IDutyStatusDriverLogEntry>
      unidentifiedDutyStatusList)
   {
      Logger.get().d(LOG_TAG, "getUnassignedIntermediateEventsTimestamps(): start processing");

      Logger.get().d(LOG_TAG, String.format(Locale.US, "getUnassignedIntermediateEventsTimestamps(): mIntermediateLogCreationInterval = %1$d", mIntermediateLogCreationInterval));

      List<DTDateTime> unassignedIntermediateList = new ArrayList<>();
      // Intermediate timestamps come only from a driving event followed by another event, so fewer
      // than two events yields an empty list.
      if (unidentifiedDutyStatusList.size() < 2)
      {
         return unassignedIntermediateList;
      }

      int lastIndex = unidentifiedDutyStatusList.size() - 1;
      // Only adjacent pairs are used: a driving event (2) immediately followed by a status-3
      // event. Any other pairing is skipped.
      for (int startDutyStatusEventIndex = 0; startDutyStatusEventIndex < lastIndex; startDutyStatusEventIndex++)
      {
         IDutyStatusDriverLogEntry unassignedDutyStatusDriverLogEntry1 =
            unidentifiedDutyStatusList.get(startDutyStatusEventIndex);
         if (unassignedDutyStatusDriverLogEntry1.getDutyStatus() != 2)
         {
            continue;
         }

         DTDateTime dutyStatusEvent1TimeStamp = unassignedDutyStatusDriverLogEntry1.getTimestamp();
         if (dutyStatusEvent1TimeStamp == null)
         {
            continue;
         }

         // the first intermediate timestamp is one interval after the driving event
         DTDateTime intermediateTimeStamp =
            dutyStatusEvent1TimeStamp.getDateOffsetByMinutes(mIntermediateLogCreationInterval);

         int endDutyStatusEventIndex = startDutyStatusEventIndex + 1;
         if (endDutyStatusEventIndex >= unidentifiedDutyStatusList.size())
         {
            continue;
         }

         IDutyStatusDriverLogEntry unassignedDutyStatusDriverLogEntry2 =
            unidentifiedDutyStatusList.get(endDutyStatusEventIndex);
         if (unassignedDutyStatusDriverLogEntry2.getDutyStatus() != 3)
         {
            continue;
         }

         DTDateTime dutyStatusEvent2TimeStamp = unassignedDutyStatusDriverLogEntry2.getTimestamp();
         // If the following event falls within the first interval, boundaries included, no
         // intermediate is due for this pair.
         if (dutyStatusEvent2TimeStamp == null
            || dutyStatusEvent2TimeStamp.isBetweenPeriodInclusive(dutyStatusEvent1TimeStamp, intermediateTimeStamp))
         {
            continue;
         }

         unassignedIntermediateList.add(intermediateTimeStamp);

         // add one timestamp per interval until the interval containing the following event is reached
         boolean recurseThroughIntervals = true;
         // Worked example with a 60-minute interval: driving at 10:00 and the next event at 12:30
         // gives 11:00 and 12:00. A next event at exactly 12:00 gives only 11:00, because the
         // boundary check is inclusive. The loop ends because the end event lies after the start,
         // and it relies on a positive interval.
         while (recurseThroughIntervals)
         {
            DTDateTime nextIntermediateTimeStamp =
               intermediateTimeStamp.getDateOffsetByMinutes(mIntermediateLogCreationInterval);
            if (dutyStatusEvent2TimeStamp.isBetweenPeriodInclusive(intermediateTimeStamp, nextIntermediateTimeStamp))
            {
               recurseThroughIntervals = false;
            }
            else
            {
               unassignedIntermediateList.add(nextIntermediateTimeStamp);
            }
            intermediateTimeStamp = nextIntermediateTimeStamp;
         }
      }

      Logger.get().d(LOG_TAG, String.format(Locale.US,
         "getUnassignedIntermediateEventsTimestamps(): unassignedIntermediateList size= %1$d",
         unassignedIntermediateList.size()));
      return unassignedIntermediateList;
   }

   private List<IDutyStatusDriverLogEntry> getUnidentifiedDriverDutyStatusEvents()
   {
      List<IDutyStatusDriverLogEntry> unidentifiedDutyStatusList = new ArrayList<IDutyStatusDriverLogEntry>();

      Integer[] typeArray = {41};
      Logger.get().d(LOG_TAG, String.format("getUnidentifiedDriverDutyStatusEvents(): " +
         "DB Query: startDateTime = %1$s; endDateTime = null", lastUnassignedIntermediateEventTimeStamp));

      // Starting one second after the last recorded timestamp keeps an event at exactly that
      // instant from being processed twice. A null start means the query has no lower bound, which
      // is the case on the first pass.
      DTDateTime periodStartTimestamp = lastUnassignedIntermediateEventTimeStamp == null ? null : lastUnassignedIntermediateEventTimeStamp.getDateOffsetBySeconds(1L);
      List<IDriverLogEntry> unassignedDutyStatusEvents = mDriverLogDatabaseManager.getDriverLogEntriesByTypeInclusive(typeArray,
         periodStartTimestamp, null, "-999", -1, true);
      for (IDriverLogEntry abstractDriverLogEntry : unassignedDutyStatusEvents)
      {
         IDutyStatusDriverLogEntry driverLogEntry = (IDutyStatusDriverLogEntry) abstractDriverLogEntry;
         unidentifiedDutyStatusList.add(driverLogEntry);

         int dutyStatus = driverLogEntry.getDutyStatus();
         DTDateTime timestamp = abstractDriverLogEntry.getTimestamp();
         Logger.get().d(LOG_TAG, String.format("getUnidentifiedDriverDutyStatusEvents(): "
            + "duty status= %1$s; timestamp= %2$s; event content= %3$s", dutyStatus, timestamp,
            abstractDriverLogEntry));
      }

      return unidentifiedDutyStatusList;
   }
}
