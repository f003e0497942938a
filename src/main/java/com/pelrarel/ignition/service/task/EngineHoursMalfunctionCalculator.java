/*
 * Implements the malfunction calculator contract with configurable suppliers for an active
 * threshold in seconds and a time boundary in hours, plus a state flag and a timestamp.
 * calculateMalfunction does not call either supplier and returns a new empty list on every call,
 * so it reports no activation or clearing. reset sets the state flag back to 0 and sets the
 * existing timestamp object back to time 0 in place rather than replacing it.
 */
package com.pelrarel.ignition.service.task;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.List;

public class EngineHoursMalfunctionCalculator implements IMalfunctionCalculator
{
   private static final String LOG_TAG = "EngineHoursMalfunctionCalculator";
   private final IFunction0<Long> mGetMalfunctionActiveThresholdSeconds;
   private final IFunction0<Long> mGetMalfunctionTimeBoundaryHours;

   private DTDateTime latestMalfunctionTimestamp = new DTDateTime(0L);

   // 0 = inactive
   private int mCurrentMalfunctionState = 0;

   /**
    * Package-private, so instances can only be created from within this package.
    */
   EngineHoursMalfunctionCalculator(IFunction0<Long> getMalfunctionActiveThresholdSeconds,
                                    IFunction0<Long> getMalfunctionTimeBoundaryHours)
   {
      this.mGetMalfunctionActiveThresholdSeconds = getMalfunctionActiveThresholdSeconds;
      this.mGetMalfunctionTimeBoundaryHours = getMalfunctionTimeBoundaryHours;
   }

   @Override
   public List<DetectedMalfunctionInfo> calculateMalfunction(
       IDiagnosticMalfunctionObcEntry diagnosticMalfunctionObcEntry,
       List<IDiagnosticMalfunctionObcEntry> diagnosticMalfunctionObcEntryList,
       DTDateTime currentTime)
   {
      return new ArrayList<>();
   }

   @Override
   public void reset()
   {
      mCurrentMalfunctionState = 0;
      latestMalfunctionTimestamp.setTime(0L);
   }
}
