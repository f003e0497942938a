package com.pelrarel.ignition.service.task;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.container.Logger;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This implementation will filter out diagnostic events by time before attempting to calculate a
 * malfunction event. As more events are fed through, at some point an active window will be found
 * when compared to the total threshold.
 * Status values: 1 is active, 0 is clear.
 */
public class TimeBasedMalfunctionCalculator implements IMalfunctionCalculator
{
  /**
   * Log tag is the simple class name, so it stays in step if the class is renamed.
   */
  private static final String LOG_TAG = TimeBasedMalfunctionCalculator.class.getSimpleName();

  /**
   * Both settings are read through suppliers on every calculation, so a changed threshold or
   * boundary takes effect on the next call without rebuilding the calculator.
   */
  private final IFunction0<Long> mGetMalfunctionActiveThresholdSeconds;
  private final IFunction0<Long> mGetMalfunctionTimeBoundaryHours;
  /**
   * Last reported malfunction state: 1 after an active malfunction was emitted, 0 after a clear or
   * reset. It keeps repeated events from producing duplicate results.
   */
  private int mCurrentMalfunctionState = 0;

  public TimeBasedMalfunctionCalculator(IFunction0<Long> getMalfunctionActiveThresholdSeconds,
                                        IFunction0<Long> getMalfunctionTimeBoundaryHours)
  {
    mGetMalfunctionActiveThresholdSeconds = getMalfunctionActiveThresholdSeconds;
    mGetMalfunctionTimeBoundaryHours = getMalfunctionTimeBoundaryHours;
  }

  /**
   * Returns at most one result. A null currentEntry recomputes from the newest stored event. A
   * non-null entry is appended to allEvents, so the caller's list is mutated and must be ordered
   * oldest first.
   */
  @Override
  public List<DetectedMalfunctionInfo> calculateMalfunction(IDiagnosticMalfunctionObcEntry currentEntry, List<IDiagnosticMalfunctionObcEntry> allEvents, DTDateTime currentTime)
  {
    final List<DetectedMalfunctionInfo> detectedMalfunctions = new ArrayList<>();
    if (currentEntry == null)
    {
      if (allEvents.isEmpty())
      {
        Logger.get().w(LOG_TAG, "calculateEvent(): attempt to calculate existing event, but no events exist!");
        return detectedMalfunctions;
      }
      else
      {
        Logger.get().z(LOG_TAG, "calculateEvent(): calculating based on previous event");
        // With no new entry, the newest stored event drives the calculation, and it is already in
        // the list, so it is not added again.
        currentEntry = allEvents.get(allEvents.size() - 1);
      }
    }
    else
    {
      // The entry must be in the list before the window is searched, because findInterestingEvents
      // throws on an empty list and indexOf(currentEvent) must find it.
      allEvents.add(currentEntry);
    }
    final long activeThresholdSeconds = mGetMalfunctionActiveThresholdSeconds.call();
    final long timeBoundaryHours = mGetMalfunctionTimeBoundaryHours.call();
    if (currentEntry.getStatus() == 1)
    {
      // Already active, so another active event cannot raise a second malfunction.
      if (mCurrentMalfunctionState == 1)
      {
        return detectedMalfunctions;
      }
      DetectedMalfunctionInfo detectedMalfunction = calculateActiveEvent(currentEntry, allEvents,
          currentTime, activeThresholdSeconds, timeBoundaryHours);
      if (detectedMalfunction != null)
      {
        detectedMalfunctions.add(detectedMalfunction);
      }
    }
    else
    {
      // Already clear, so a clear event has nothing to clear.
      if (mCurrentMalfunctionState == 0)
      {
        return detectedMalfunctions;
      }
      DetectedMalfunctionInfo detectedMalfunction = calculateClearEvent(currentEntry, allEvents,
          currentTime, activeThresholdSeconds, timeBoundaryHours);
      if (detectedMalfunction != null)
      {
        detectedMalfunctions.add(detectedMalfunction);
      }
    }
    return detectedMalfunctions;
  }

  @Override
  public void reset()
  {
    // Only the remembered state is reset. The event history lives in the caller's list and is left
    // untouched.
    mCurrentMalfunctionState = 0;
  }

  /**
   * Counts active seconds from the window start onward and stops at the first point where they
   * exceed the threshold. potentialMalfunctionTimeOffset tracks how far past currentDmEvent that
   * point lies, for example a threshold of 1800 with 1200 seconds already counted gives an offset
   * of 600.
   */
  private DetectedMalfunctionInfo calculateActiveEvent(IDiagnosticMalfunctionObcEntry currentDmEvent, List<IDiagnosticMalfunctionObcEntry> allDmEvents, DTDateTime currentTime,
                                                       long activeThresholdSeconds, long timeBoundaryHours)
  {
    // Both window ends are shifted by the same timeBoundaryHours, so the window length is
    // currentTime minus the event time. Its direction depends on the sign of the configured value.
    final DTDateTime boundaryStartTime = currentDmEvent.getDateTime().getDateOffsetByHours(timeBoundaryHours);
    final DTDateTime boundaryEndTime = currentTime.getDateOffsetByHours(timeBoundaryHours);
    final BoundaryEvents eventBoundaries = findInterestingEvents(allDmEvents, boundaryStartTime, boundaryEndTime);


    final IDiagnosticMalfunctionObcEntry lastEventBeforeBoundary = eventBoundaries.getLastEventPriorToWindow();
    final IDiagnosticMalfunctionObcEntry firstEventInBoundary = eventBoundaries.getFirstEventInWindow();
    final IDiagnosticMalfunctionObcEntry lastEventInBoundary = eventBoundaries.getLastEventInWindow();
    long totalDiagnosticSeconds = calculateTotalDiagnosticSeconds(lastEventBeforeBoundary, firstEventInBoundary,
        eventBoundaries.getFirstEventAfterWindow(), currentDmEvent, allDmEvents, boundaryStartTime);
    // Seconds still needed to exceed the threshold, used as the offset from the event time. Clear
    // stretches push it later while active seconds are accumulated.
    long potentialMalfunctionTimeOffset = activeThresholdSeconds - totalDiagnosticSeconds;
    // No earlier event is treated as clear.
    final int stateBeforeBoundary = lastEventBeforeBoundary == null ? 0 : lastEventBeforeBoundary.getStatus();
    // Since we have not returned, AKA malfunction was not found, we want to move time ahead to the current time.
    // In so doing, we must account for time that passed after the last event. (if no new qualifying events have happened).
    if(firstEventInBoundary == null)
    {
      long elapsedSeconds = currentTime.getDiffInSeconds(currentDmEvent.getDateTime());
      // Elapsed time is added to the active total when the prior state is clear, and to the offset
      // otherwise. The branches are the reverse of what the names suggest, so keep them exactly in
      // step with calculateClearEvent before changing either.
      if(stateBeforeBoundary == 0)
      {
        totalDiagnosticSeconds += elapsedSeconds;
      }
      else
      {
        potentialMalfunctionTimeOffset += elapsedSeconds;
      }
      final DetectedMalfunctionInfo malfunctionEvent = checkActiveMalfunctionThreshold(currentDmEvent, potentialMalfunctionTimeOffset, totalDiagnosticSeconds);
      if (malfunctionEvent != null)
      {
        return malfunctionEvent;
      }
    }
    else // Only worry about the boundary period leading up to the first active event
    {
      final long secondsBeforeFirst = firstEventInBoundary.getDateTime().getDiffInSeconds(boundaryStartTime);
      if(stateBeforeBoundary == 0)
      {
        totalDiagnosticSeconds += secondsBeforeFirst;
        //Check if first event has tripped alarm
        final DetectedMalfunctionInfo malfunctionEvent = checkActiveMalfunctionThreshold(currentDmEvent, potentialMalfunctionTimeOffset, totalDiagnosticSeconds);
        if (malfunctionEvent != null)
        {
          return malfunctionEvent;
        }
      }
      else
      {
        potentialMalfunctionTimeOffset += secondsBeforeFirst;
      }
      // Iterate over the rest of the events in the valid boundary
      int indexOfFirstIncludedEvent = allDmEvents.indexOf(firstEventInBoundary);
      final int lastEventIndex = allDmEvents.indexOf(lastEventInBoundary);
      // Each step measures the stretch from one event to the next and credits it by the status of
      // the earlier event.
      while (indexOfFirstIncludedEvent < lastEventIndex)
      {
        IDiagnosticMalfunctionObcEntry eventStart = allDmEvents.get(indexOfFirstIncludedEvent);
        final IDiagnosticMalfunctionObcEntry eventEnd = allDmEvents.get(++indexOfFirstIncludedEvent);
        long eventDurationSeconds = eventEnd.getDateTime().getDiffInSeconds(eventStart.getDateTime());
        if (eventStart.getStatus() == 0)
        {
          totalDiagnosticSeconds += eventDurationSeconds;
          //Check if has tripped alarm
          final DetectedMalfunctionInfo malfunctionEvent = checkActiveMalfunctionThreshold(currentDmEvent, potentialMalfunctionTimeOffset, totalDiagnosticSeconds);
          if (malfunctionEvent != null)
          {
            return malfunctionEvent;
          }
        }
        else
        {
          potentialMalfunctionTimeOffset += eventDurationSeconds;
        }
      }
      // Remember that the final event in the window is not necessarily an active event, which by definition
      // we would have detected a malfunction and returned. So check for a "trailing clear".
      if(lastEventInBoundary.getStatus() == 0)
      {
        // A clear event at the end of the window still adds seconds up to the window end, matching
        // the mirrored trailing-active branch in calculateClearEvent.
        totalDiagnosticSeconds += boundaryEndTime.getDiffInSeconds(lastEventInBoundary.getDateTime());
        final DetectedMalfunctionInfo malfunctionEvent = checkActiveMalfunctionThreshold(currentDmEvent, potentialMalfunctionTimeOffset, totalDiagnosticSeconds);
        if (malfunctionEvent != null)
        {
          return malfunctionEvent;
        }
      }
    }
    Logger.get().i(LOG_TAG, "calculateActiveEvent(): no malfunction possible");
    return null;
  }

  /**
   * Produce a {@link DetectedMalfunctionInfo} if the timespan thus far exceeds the threshold
   * @param currentEntry The original DM event that triggered calculation. Only used for base if event is detected
   * @param potentialMalfunctionTimeOffset Seconds from the original event's time to the potential malfunction time
   * @param totalDiagnosticSeconds Total seconds spent in ACTIVE state so far in calculation
   * @return A {@link DetectedMalfunctionInfo} if totalDiagnosticSeconds exceeds threshold, null otherwise
   */
  private DetectedMalfunctionInfo checkActiveMalfunctionThreshold(IDiagnosticMalfunctionObcEntry currentEntry,
                                                                  long potentialMalfunctionTimeOffset,
                                                                  long totalDiagnosticSeconds)
  {
    // The check is strictly greater, so reaching the threshold exactly does not trigger. The clear
    // check uses <=, so the two never overlap.
    if (totalDiagnosticSeconds > mGetMalfunctionActiveThresholdSeconds.call())
    {
      final DTDateTime malfunctionTime = currentEntry.getDateTime().getDateOffsetBySeconds(potentialMalfunctionTimeOffset);
      Logger.get().d(LOG_TAG, String.format("checkActiveMalfunctionThreshold(): malfunction detected at time=%1$s",
          malfunctionTime));
      // Setting the state here is what suppresses further active results until a clear is emitted.
      mCurrentMalfunctionState = 1;
      return new DetectedMalfunctionInfo(currentEntry, malfunctionTime, 1);
    }
    return null;
  }

  /**
   * Mirror of calculateActiveEvent. It counts down active seconds and reports a clear once the
   * total falls to the threshold or below.
   */
  private DetectedMalfunctionInfo calculateClearEvent(IDiagnosticMalfunctionObcEntry currentDmEvent, List<IDiagnosticMalfunctionObcEntry> allDmEvents, DTDateTime currentTime,
                                                      long activeThresholdSeconds, long timeBoundaryHours)
  {
    final DTDateTime boundaryStartTime = currentDmEvent.getDateTime().getDateOffsetByHours(timeBoundaryHours);
    final DTDateTime boundaryEndTime = currentTime.getDateOffsetByHours(timeBoundaryHours);
    final BoundaryEvents eventBoundaries = findInterestingEvents(allDmEvents, boundaryStartTime, boundaryEndTime);

    final IDiagnosticMalfunctionObcEntry lastEventBeforeBoundary = eventBoundaries.getLastEventPriorToWindow();
    final IDiagnosticMalfunctionObcEntry firstEventInBoundary = eventBoundaries.getFirstEventInWindow();
    final IDiagnosticMalfunctionObcEntry lastEventInBoundary = eventBoundaries.getLastEventInWindow();
    long totalDiagnosticSeconds = calculateTotalDiagnosticSeconds(lastEventBeforeBoundary, firstEventInBoundary,
        eventBoundaries.getFirstEventAfterWindow(), currentDmEvent, allDmEvents, boundaryStartTime);
    // The sign is the reverse of the active case. For example, 2400 active seconds against a
    // threshold of 1800 gives an offset of 600.
    long potentialMalfunctionTimeOffset = totalDiagnosticSeconds - activeThresholdSeconds;
    final int stateBeforeBoundary = lastEventBeforeBoundary == null ? 0 : lastEventBeforeBoundary.getStatus();
    // Since we have not returned, AKA malfunction was not found, we want to move time ahead to the current time.
    // In so doing, we must account for time that passed after the last event. (if no new qualifying events have happened).
    if(firstEventInBoundary == null)
    {
      long elapsedSeconds = currentTime.getDiffInSeconds(currentDmEvent.getDateTime());
      if(stateBeforeBoundary == 1)
      {
        totalDiagnosticSeconds -= elapsedSeconds;
      }
      else
      {
        potentialMalfunctionTimeOffset += elapsedSeconds;
      }
      final DetectedMalfunctionInfo malfunctionEvent = checkClearMalfunctionThreshold(currentDmEvent, potentialMalfunctionTimeOffset, totalDiagnosticSeconds);
      if (malfunctionEvent != null)
      {
        return malfunctionEvent;
      }
    }
    else // Only worry about the boundary period leading up to the first active event
    {
      final long secondsBeforeFirst = firstEventInBoundary.getDateTime().getDiffInSeconds(boundaryStartTime);
      if(stateBeforeBoundary == 1)
      {
        totalDiagnosticSeconds -= secondsBeforeFirst;
        //Check if was active prior to boundary
        final DetectedMalfunctionInfo malfunctionEvent = checkClearMalfunctionThreshold(currentDmEvent, potentialMalfunctionTimeOffset, totalDiagnosticSeconds);
        if (malfunctionEvent != null)
        {
          return malfunctionEvent;
        }
      }
      else
      {
        potentialMalfunctionTimeOffset += secondsBeforeFirst;
      }
      // Iterate over the rest of the events in the valid boundary
      int indexOfFirstIncludedEvent = allDmEvents.indexOf(firstEventInBoundary);
      final int lastEventIndex = allDmEvents.indexOf(lastEventInBoundary);
      while (indexOfFirstIncludedEvent < lastEventIndex)
      {
        IDiagnosticMalfunctionObcEntry eventStart = allDmEvents.get(indexOfFirstIncludedEvent);
        final IDiagnosticMalfunctionObcEntry eventEnd = allDmEvents.get(++indexOfFirstIncludedEvent);
        long eventDurationSeconds = eventEnd.getDateTime().getDiffInSeconds(eventStart.getDateTime());
        if (eventStart.getStatus() == 1)
        {
          totalDiagnosticSeconds -= eventDurationSeconds;
          //Check if has cleared
          final DetectedMalfunctionInfo malfunctionEvent = checkClearMalfunctionThreshold(currentDmEvent, potentialMalfunctionTimeOffset, totalDiagnosticSeconds);
          if (malfunctionEvent != null)
          {
            return malfunctionEvent;
          }
        }
        else
        {
          potentialMalfunctionTimeOffset += eventDurationSeconds;
        }
      }
      // Remember that the final event in the window is not necessarily an active event, which by definition
      // we would have detected a malfunction and returned. So check for a "trailing active".
      if(lastEventInBoundary.getStatus() == 1)
      {
        totalDiagnosticSeconds -= boundaryEndTime.getDiffInSeconds(lastEventInBoundary.getDateTime());
        final DetectedMalfunctionInfo malfunctionEvent = checkClearMalfunctionThreshold(currentDmEvent, potentialMalfunctionTimeOffset, totalDiagnosticSeconds);
        if (malfunctionEvent != null)
        {
          return malfunctionEvent;
        }
      }
    }
    Logger.get().i(LOG_TAG, "calculateClearEvent(): no malfunction clear possible");
    return null;
  }

  /**
   * Produce a {@link DetectedMalfunctionInfo} if the timespan thus far is below the threshold
   * @param currentEntry The original DM event that triggered calculation. Only used for base if clear event is detected
   * @param potentialMalfunctionTimeOffset Seconds from the original event's time to the potential clear time
   * @param totalDiagnosticSeconds Total seconds spent in ACTIVE state so far in calculation
   * @return A {@link DetectedMalfunctionInfo} if totalDiagnosticSeconds is below threshold, null otherwise
   */
  private DetectedMalfunctionInfo checkClearMalfunctionThreshold(IDiagnosticMalfunctionObcEntry currentEntry,
                                                                 long potentialMalfunctionTimeOffset,
                                                                 long totalDiagnosticSeconds)
  {
    Logger.get().d(LOG_TAG, String.format(Locale.US, "checkClearMalfunctionThreshold(): potentialMalfunctionTimeOffset=%1$d, totalDiagnosticSeconds=%2$d",
        potentialMalfunctionTimeOffset, totalDiagnosticSeconds));
    // Unlike the active check, this one is inclusive, so a total exactly at the threshold clears.
    if (totalDiagnosticSeconds <= mGetMalfunctionActiveThresholdSeconds.call())
    {
      final DTDateTime malfunctionTime = currentEntry.getDateTime().getDateOffsetBySeconds(potentialMalfunctionTimeOffset);
      Logger.get().d(LOG_TAG, String.format(Locale.US, "checkClearMalfunctionThreshold(): potentialMalfunctionTimeOffset=%1$d, malfunctionTime=%2$s",
           potentialMalfunctionTimeOffset, malfunctionTime));
      // Returning to 0 allows the next active event to trigger a malfunction again.
      mCurrentMalfunctionState = 0;
      return new DetectedMalfunctionInfo(currentEntry, malfunctionTime, 0);
    }
    return null;
  }

  /**
   * Iterate over all the DM events and collect interesting ones relative to the window passed in to this method.
   * We are interested in the last event prior to the window, the first event that started within the window,
   * the last event in the window, and the first event after the window.
   * @param allEvents The entire history of DM OBC events
   * @param boundaryStart The {@link DTDateTime} start boundary for the calculation
   * @param boundaryEnd The end {@link DTDateTime} boundary for the calculation
   * @return A collection of {@link IDiagnosticMalfunctionObcEntry} objects that fit the
   * definition of "interesting" based on the passed in boundaries.
   */
  private BoundaryEvents findInterestingEvents(List<IDiagnosticMalfunctionObcEntry> allEvents, DTDateTime boundaryStart, DTDateTime boundaryEnd)
  {
    if (allEvents.isEmpty())
    {
      Logger.get().e(LOG_TAG, "findInterestingEvents(): empty event list, why isn't the currently processing event included?");
      throw new IllegalArgumentException();
    }
    IDiagnosticMalfunctionObcEntry firstEvent = null;
    IDiagnosticMalfunctionObcEntry lastEventBeforeStart = null;
    IDiagnosticMalfunctionObcEntry lastEvent = null;
    // The default is the newest event, so when every event is before boundaryEnd the "after" slot
    // holds the last event rather than null. calculateTotalDiagnosticSeconds relies on that being
    // non-null.
    IDiagnosticMalfunctionObcEntry firstEventAfterEnd = allEvents.get(allEvents.size() - 1);
    // The list is assumed to be in time order. The scan stops at the first event at or past
    // boundaryEnd, and events before boundaryStart only overwrite the prior slot.
    for (final IDiagnosticMalfunctionObcEntry event : allEvents)
    {
      if (event.getDateTime().isLess(boundaryStart))
      {
        lastEventBeforeStart = event;
      }
      else if (firstEvent == null && event.getDateTime().isLess(boundaryEnd))
      {
        firstEvent = event;
        lastEvent = event;
      }
      else if (event.getDateTime().isLess(boundaryEnd))
      {
        lastEvent = event;
      }
      else // The first event after the desired end has been found
      {
        firstEventAfterEnd = event;
        break;
      }
    }
    return new BoundaryEvents(lastEventBeforeStart, firstEvent, lastEvent, firstEventAfterEnd);
  }

  /**
   * Determine the total number of seconds in an ACTIVE state given the boundary events
   * @param lastEventPriorToWindow The last DM event that happened before the current window
   * @param firstEventInWindow The first DM event that occured inside the window
   * @param firstEventAfterWindow The first DM event that occured after the window . Only used if no events within the boundary window were found
   * @param currentEvent The original DM event that was received by the Malfunction calculator
   * @param allEvents Complete collection of DM events. Only needed if iteration between the boundary windows needs to occur
   * @param boundaryStart The beginning of the boundary window. Used when the state before the window is active
   * @return The total number of seconds the window of time is in an ACTIVE state
   */
  private long calculateTotalDiagnosticSeconds(IDiagnosticMalfunctionObcEntry lastEventPriorToWindow, IDiagnosticMalfunctionObcEntry firstEventInWindow,
                                               IDiagnosticMalfunctionObcEntry firstEventAfterWindow, IDiagnosticMalfunctionObcEntry currentEvent,
                                               List<IDiagnosticMalfunctionObcEntry> allEvents, DTDateTime boundaryStart)
  {
    // Time before the first event is credited as active only if the last event before the window
    // was active.
    int initialState = lastEventPriorToWindow == null
        ? 0
        : lastEventPriorToWindow.getStatus();
    Logger.get().v(LOG_TAG, "calculateTotalDiagnosticSeconds(): initial state: " + ((initialState == 1) ? "active" : "clear"));
    long totalDiagnosticTime = 0;
    if(firstEventInWindow == null)
    {
      if(initialState == 1)
      {
        totalDiagnosticTime = firstEventAfterWindow.getDateTime().getDiffInSeconds(boundaryStart);
      }
    }
    else if(initialState == 1)
    {
      totalDiagnosticTime = firstEventInWindow.getDateTime().getDiffInSeconds(boundaryStart);
    }
    DTDateTime lastActiveStartTime = null;
    // With nothing inside the window, pairing starts at the event after the window, which is never
    // null (see findInterestingEvents).
    if(firstEventInWindow == null)
    {
       firstEventInWindow = firstEventAfterWindow;
    }
    // If currentEvent sits before this start index, the loop does not run and only the initial
    // active stretch counts.
    int indexOfFirstEventInPeriod = allEvents.indexOf(firstEventInWindow);
    final int indexOfCurrentEvent = allEvents.indexOf(currentEvent);
    // Inclusive bound, so currentEvent itself can close an active/clear pair.
    while(indexOfFirstEventInPeriod <= indexOfCurrentEvent)
    {
      final IDiagnosticMalfunctionObcEntry currentIterationEvent = allEvents.get(indexOfFirstEventInPeriod++);
      if (currentIterationEvent.getStatus() == 1)
      {
        // start a new diagnostic time counter since we will close it out on the next clear event
        lastActiveStartTime = currentIterationEvent.getDateTime();
      }
      else
      {
        // A clear without a preceding active is only logged
        if(lastActiveStartTime == null)
        {
          Logger.get().v(LOG_TAG, "calculateTotalDiagnosticSeconds(): Clear found with no Active!");
        }
        else // Close out the pair and reset
        {
          totalDiagnosticTime += currentIterationEvent.getDateTime().getDiffInSeconds(lastActiveStartTime);
          Logger.get().v(LOG_TAG, String.format(Locale.US, "calculateTotalDiagnosticSeconds(): totalDiagnosticTime is now %1$d", totalDiagnosticTime));
          lastActiveStartTime = null;
        }
      }
    }
    // Clamped so a negative stretch, such as an out-of-order timestamp, never yields a negative
    // total.
    return Math.max(0, totalDiagnosticTime);
  }

  /**
   * Small and dumb data bag to hold some known events right on the boundaries
   */
  private static class BoundaryEvents
  {
    final IDiagnosticMalfunctionObcEntry mLastEventPriorToWindow;
    final IDiagnosticMalfunctionObcEntry mFirstEventInWindow;
    final IDiagnosticMalfunctionObcEntry mLastEventInWindow;
    final IDiagnosticMalfunctionObcEntry mFirstEventAfterWindow;

    public BoundaryEvents(IDiagnosticMalfunctionObcEntry lastEventPriorToWindow, IDiagnosticMalfunctionObcEntry firstEventInWindow, IDiagnosticMalfunctionObcEntry lastEventInWindow, IDiagnosticMalfunctionObcEntry firstEventAfterWindow)
    {
      mLastEventPriorToWindow = lastEventPriorToWindow;
      mFirstEventInWindow = firstEventInWindow;
      mLastEventInWindow = lastEventInWindow;
      mFirstEventAfterWindow = firstEventAfterWindow;
    }

    public IDiagnosticMalfunctionObcEntry getLastEventPriorToWindow()
    {
      return mLastEventPriorToWindow;
    }

    public IDiagnosticMalfunctionObcEntry getFirstEventInWindow()
    {
      return mFirstEventInWindow;
    }

    public IDiagnosticMalfunctionObcEntry getLastEventInWindow()
    {
      return mLastEventInWindow;
    }

    public IDiagnosticMalfunctionObcEntry getFirstEventAfterWindow()
    {
      return mFirstEventAfterWindow;
    }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder();
      sb.append("InterestingEvents{");
      sb.append("mLastEventPriorToWindow=").append(printDmEvent(mLastEventPriorToWindow));
      sb.append(", mFirstEventInWindow=").append(printDmEvent(mFirstEventInWindow));
      sb.append(", mLastEventInWindow=").append(printDmEvent(mLastEventInWindow));
      sb.append(", mFirstEventAfterWindow=").append(printDmEvent(mFirstEventAfterWindow));
      sb.append('}');
      return sb.toString();
    }

    /**
     * Null-safe formatting for toString output.
     */
    private String printDmEvent(IDiagnosticMalfunctionObcEntry dmEvent)
    {
      return dmEvent == null
          ? "null"
          : ((dmEvent.getStatus() == 1
              ? "Active"
              : "Clear") + ":" + dmEvent.getDateTime());
    }
  }
}
