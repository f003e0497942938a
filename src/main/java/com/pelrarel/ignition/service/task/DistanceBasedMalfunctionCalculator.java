package com.pelrarel.ignition.service.task;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.container.Logger;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Calculates whether or not a malfunction is active, and the time of activation or clearing,
 * based on the distance travelled between active/clear pairs of OBC events.
 */
public class DistanceBasedMalfunctionCalculator implements IMalfunctionCalculator
{
   private static final String LOG_TAG = DistanceBasedMalfunctionCalculator.class.getSimpleName();
   private final IFunction0<Double> mGetMalfunctionActiveThresholdMiles;
   private final IFunction0<Long> mGetMalfunctionTimeBoundaryHours;

   /**
    * Time of the clear event that last raised an active malfunction; zero means none yet. It stops
    * the same clear event from activating the malfunction twice.
    */
   private DTDateTime mLastClearDmThatTriggeredActiveMalfunctionTimestamp = new DTDateTime(0L);
   // 0 = inactive, 1 = active
   private int mCurrentMalfunctionState = 0;

   /**
    * Creates a new instance of the DistanceBasedMalfunctionCalculator.
    *
    * @param getMalfunctionActiveThresholdMiles - function to determine  when the malfunction is considered active (in adjusted distance)
    * @param getMalfunctionTimeBoundaryHours    - function to determine the threshold for filtering out old events
    *                                   prior to calculating whether a malfunction is active or not.
    *                                   For example, if this value is set to 24 hours, then
    *                                   only events that are timestamped within the most recent 24 hours
    *                                   will be considered when calculating whether a malfunction is active or not
    */
   @SuppressWarnings("WeakerAccess")
   public DistanceBasedMalfunctionCalculator(
       IFunction0<Double> getMalfunctionActiveThresholdMiles,
       IFunction0<Long> getMalfunctionTimeBoundaryHours)
   {
      this.mGetMalfunctionActiveThresholdMiles = getMalfunctionActiveThresholdMiles;
      this.mGetMalfunctionTimeBoundaryHours = getMalfunctionTimeBoundaryHours;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<DetectedMalfunctionInfo> calculateMalfunction(IDiagnosticMalfunctionObcEntry event, List<IDiagnosticMalfunctionObcEntry> allEvents, DTDateTime currentTime)
   {
      List<DetectedMalfunctionInfo> result = new ArrayList<>();

      IDiagnosticMalfunctionObcEntry incomingEvent;
      if (event != null)
      {
         // The incoming event is appended to the caller's list, so the list is changed by this
         // call and later calls see it.
         allEvents.add(event);
         incomingEvent = event;
      }
      else
      {
         // event being null indicates that the time has elapsed and we should evaluate using
         // the time window. The incoming event is a trailing event.
         if (allEvents.isEmpty())
         {
            Logger.get().w(LOG_TAG, "calculateEvent(): attempt to calculate existing event, but no events exist!");
            return result;
         }
         else
            incomingEvent = allEvents.get(allEvents.size() - 1);
      }

      final IDiagnosticMalfunctionObcEntry finalIncomingEvent = incomingEvent;

      final double malfunctionActiveThresholdMiles = mGetMalfunctionActiveThresholdMiles.call();
      final long malfunctionTimeBoundaryHours = mGetMalfunctionTimeBoundaryHours.call();

      // Active events on their own never change the state; only a clear event closes a pair whose
      // distance can be measured.
      if (finalIncomingEvent.getStatus() == 1) // Is this an active event?
      {
         Logger.get().i(LOG_TAG, "calculateMalfunction(): Active event, nothing to do");
         return result;
      }

      // Handle clear related events
      List<DetectedMalfunctionInfo> detectedEvents = calculateClearEvent(finalIncomingEvent, allEvents, currentTime, malfunctionActiveThresholdMiles, malfunctionTimeBoundaryHours);
      if (!detectedEvents.isEmpty())
      {
         result.addAll(detectedEvents);
      }

      return result;
   }

   /**
    * Resets the malfunction state and the timestamp of the clear event that last triggered an
    * active malfunction.
    */
   @Override
   public void reset()
   {
      mLastClearDmThatTriggeredActiveMalfunctionTimestamp = new DTDateTime(0L);
      mCurrentMalfunctionState = 0;
   }

   /**
    * Calculates any events to add to the list of detected events when a clear event arrives.
    *
    * @param incomingEvent      - The event that just came back from the OBC.
    * @param allEvents          - All stored events, in order of increasing time, with the incoming event last.
    * @param currentTime        - The time at which distance will be measured to re-evaluate the state of the malfunction
    * @param distanceThresholdMiles - The threshold distance beyond which the fault should be treated as active (in adjusted distance)
    * @param timeBoundaryHours  - The time boundary to measure the distance in.
    * @return List<DetectedMalfunctionInfo> - list of detected malfunction info objects, each one an
    * activation (status = 1) or a clearing (status = 0) of the malfunction.
    */
   private List<DetectedMalfunctionInfo> calculateClearEvent(IDiagnosticMalfunctionObcEntry incomingEvent, List<IDiagnosticMalfunctionObcEntry> allEvents, DTDateTime currentTime,
                                                             double distanceThresholdMiles, long timeBoundaryHours)
   {

      List<DetectedMalfunctionInfo> detectedEvents = new ArrayList<>();

      // At least one active/clear pair is needed to measure a distance.
      if (allEvents.size() < 2)
      {
         Logger.get().d(LOG_TAG, "calculateClearEvent(): not enough events!");
         return detectedEvents;
      }

      // storedEvents are in order of increasing time

      //step 0
      //calculation list must contain tuple of time and distance, newest pair first
      ActiveClearPairIterator activeClearPairIterator = new ActiveClearPairIterator(allEvents);
      List<Tuple<DTDateTime, Double>> calculationList = new ArrayList<>();
      double sumDistance = 0.0;
      // Pairs are taken newest first and the walk stops once the summed distance reaches the
      // threshold, so older pairs are left out.
      while (activeClearPairIterator.hasNext() && sumDistance < distanceThresholdMiles)
      {
         Tuple<IDiagnosticMalfunctionObcEntry, IDiagnosticMalfunctionObcEntry> activeClearPair = activeClearPairIterator.next();
         IDiagnosticMalfunctionObcEntry olderEvent = activeClearPair.getFirst();
         IDiagnosticMalfunctionObcEntry newerEvent = activeClearPair.getSecond();

         // Distance of a pair is the odometer gain from its active event to its clear event.
         double tempResult = newerEvent.getOdometer() - olderEvent.getOdometer();
         sumDistance += tempResult;
         // Each pair is keyed one second before its clear event; with a clear at 10:00:00 the key
         // is 09:59:59.
         final DTDateTime offsetTime = newerEvent.getDateTime().getDateOffsetBySeconds(-1L);
         calculationList.add(new Tuple<>(offsetTime, tempResult));
      }

      // Offset by timeBoundaryHours from the incoming event; step 1 stops at the first pair that
      // is earlier than this boundary.
      DTDateTime timeBoundaryActive = incomingEvent.getDateTime().getDateOffsetByHours(timeBoundaryHours);
      //step 1: sum the distances of the pairs until one is earlier than the time boundary of the incoming event
      double currentDeltaDistance = 0.0;
      int i = 0;
      while (i < calculationList.size())
      {
         Tuple<DTDateTime, Double> tempcalculationTimePair = calculationList.get(i);
         DTDateTime tempTime = tempcalculationTimePair.getFirst();
         // The list is newest first, so once one pair falls outside the boundary every later one
         // does too.
         if (timeBoundaryActive.isGreater(tempTime))
            break;
         double value = tempcalculationTimePair.getSecond();
         currentDeltaDistance += value;
         i++;
      }

      //step1.5: check to see if the state has already been checked
      // then we can check if there is already an active malfunction before the latest clear
      if (mCurrentMalfunctionState == 0)
      {
         // We shouldn't process this clear DM again if we have just deactivated the malfunction
         if (incomingEvent.getDateTime().isEq(mLastClearDmThatTriggeredActiveMalfunctionTimestamp))
         {
            Logger.get().d(LOG_TAG, "calculateClearEvent(): Already processed the latest active/clear pair!");
            return detectedEvents;
         }

         //step 2: check to see if distance traveled between start and now/end of fault 'time' boundary > fault threshold
         if (currentDeltaDistance > distanceThresholdMiles)
         {
            Logger.get().i(LOG_TAG, "calculateClearEvent(): active malfunction detected");
            mCurrentMalfunctionState = 1;
            mLastClearDmThatTriggeredActiveMalfunctionTimestamp = incomingEvent.getDateTime();
            // The event just before the incoming clear is taken as the active event of the newest
            // pair.
            IDiagnosticMalfunctionObcEntry activeEvent = allEvents.get(allEvents.size() - 2);
            DTDateTime time = incomingEvent.getDateTime().getDateOffsetBySeconds(-1L);
            int status = 1;
            detectedEvents.add(new DetectedMalfunctionInfo(activeEvent, time, status));
         }
         else
            return detectedEvents;
      }

      //step 3: check whether an active malfunction has cleared; walk the counted pairs back,
      //removing their distance, until it drops below the threshold or a pair reaches the
      //time boundary measured from the current time
      DTDateTime timeBoundaryNow = currentTime.getDateOffsetByHours(timeBoundaryHours);
      if (mCurrentMalfunctionState == 1)
      {
         // Right after activation this is false because step 2 required the distance to exceed the
         // threshold.
         if (currentDeltaDistance < distanceThresholdMiles)
         {
            Logger.get().i(LOG_TAG, "calculateClearEvent(): clear malfunction detected");
            mCurrentMalfunctionState = 0;
            // Deactivation is dated from the oldest counted pair, shifted back by the time
            // boundary.
            DTDateTime deActivationTime = calculationList.get(calculationList.size() - 1).getFirst();
            deActivationTime = deActivationTime.getDateOffsetByHours(-timeBoundaryHours);
            final IDiagnosticMalfunctionObcEntry deActivationEvent = allEvents.get(allEvents.size() - 1);
            detectedEvents.add(new DetectedMalfunctionInfo(deActivationEvent, deActivationTime, 0));
         }
         else
         {
            // Walks back from the oldest pair counted in step 1 toward newer ones, removing each
            // pair that lies before the current-time boundary.
            for (int j = i - 1; j >= 0; j--)
            {
               Tuple<DTDateTime, Double> tempcalculationTimePair = calculationList.get(j);
               DTDateTime tempTime = tempcalculationTimePair.getFirst();
               // Pairs at or after the boundary are still inside the window, and so are all newer
               // pairs.
               if (tempTime.isGreaterEq(timeBoundaryNow))
                  break;
               double value = tempcalculationTimePair.getSecond();
               currentDeltaDistance -= value;
               if (currentDeltaDistance < distanceThresholdMiles)
               {
                  Logger.get().i(LOG_TAG, "calculateClearEvent(): clear malfunction detected");
                  mCurrentMalfunctionState = 0;
                  // Dated from the pair whose removal brought the distance below the threshold,
                  // shifted back by the time boundary.
                  DTDateTime deActivationTime = tempTime.getDateOffsetByHours(-timeBoundaryHours);
                  final IDiagnosticMalfunctionObcEntry deActivationEvent = allEvents.get(allEvents.size() - 1);
                  detectedEvents.add(new DetectedMalfunctionInfo(deActivationEvent, deActivationTime, 0));
                  break;
               }
            }
         }
      }
      if (detectedEvents.isEmpty())
      {
         Logger.get().i(LOG_TAG, "calculateClearEvent(): no malfunction detected.");
      }

      return detectedEvents;
   }

   /**
    * Yields (older, newer) pairs from the end of the list, stepping back two at a time. This
    * assumes events alternate active, clear with a clear event last.
    */
   private static class ActiveClearPairIterator implements Iterator<Tuple<IDiagnosticMalfunctionObcEntry, IDiagnosticMalfunctionObcEntry>>
   {
      /**
       * List of malfunction events
       */
      private final List<IDiagnosticMalfunctionObcEntry> mList;

      /**
       * Index of the newer (clear) event of the next pair
       */
      private int mClearEventPointer;

      public ActiveClearPairIterator(List<IDiagnosticMalfunctionObcEntry> list)
      {
         this.mList = list;
         this.mClearEventPointer = list.size() - 1;
      }

      @Override
      public boolean hasNext()
      {
         // Two events must remain for a pair; with an odd count the first event is never paired.
         return mClearEventPointer >= 1;
      }

      @Override
      public Tuple<IDiagnosticMalfunctionObcEntry, IDiagnosticMalfunctionObcEntry> next()
      {
         if (mClearEventPointer < 1)
            throw new NoSuchElementException("Must have two more events in list");

         IDiagnosticMalfunctionObcEntry newerEvent = mList.get(mClearEventPointer--);
         IDiagnosticMalfunctionObcEntry olderEvent = mList.get(mClearEventPointer--);

         return new Tuple<>(olderEvent, newerEvent);
      }

      @Override
      public void remove()
      {
         throw new UnsupportedOperationException("removing items is not supported");
      }
   }
}
