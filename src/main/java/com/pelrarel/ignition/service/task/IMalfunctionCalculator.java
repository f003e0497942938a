package com.pelrarel.ignition.service.task;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

/**
 * Responsible for calculating the status of malfunctions. The base object for calculating the state of the fault
 * is the IDiagnosticMalfunctionObcEntry.
 */
public interface IMalfunctionCalculator
{
   /**
    * Calculates the current state of the "conceptual malfunction".
    *
    * The current event is combined with all events from the list to derive the state of the malfunction. If the
    * state of the malfunction should be changed, a DetectedMalfunctionInfo should be added to the list,
    * indicating the state at the specified time.
    *
    * @param currentEvent - the incoming malfunction. If null is passed, the last event in the list
    * should be assumed to be the current event, allowing for timed events that are associated with a check point in
    * the future to be re-evaluated. The list must not be empty if currentEvent is null
    * @param storedEvents - the list of all malfunction events currently stored
    * @param currentTime - the current time
    */
   List<DetectedMalfunctionInfo> calculateMalfunction(IDiagnosticMalfunctionObcEntry currentEvent, List<IDiagnosticMalfunctionObcEntry> storedEvents, DTDateTime currentTime);

   /**
    * Reset the malfunction state to its default state so the malfunction calculator can start over again.
    */
   void reset();
}
