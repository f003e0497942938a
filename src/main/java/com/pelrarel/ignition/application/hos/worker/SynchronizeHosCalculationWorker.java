/*
 * Runs an hours-of-service rule calculation as one synchronize step. The constructor snapshots the
 * inputs, performOperation builds an HOSCalc for the given rule and computes results over the
 * entries up to finalTime, and getHOSRulesResults hands those results to the caller afterwards.
 */
package com.pelrarel.ignition.application.hos.worker;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.sync.SynchronizeTask;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;

import java.util.ArrayList;
import java.util.List;

public class SynchronizeHosCalculationWorker extends SynchronizeTask
{
   private final List<IDriverLogEntry> mDriverLogEntries;
   private final IDriverLog mDriverLog;
   private HOSRulesResults mHOSRulesResults;
   private final boolean mAllowSplitOffSbPairings;
   private final DTDateTime finalTime;
   private final IHosRule mHosRule;
   private final int mDayStartHour;

   public SynchronizeHosCalculationWorker(IHosRule hosRule, List<IDriverLogEntry> driverLogEntries, int dayStartHour, DTDateTime finalTime,
         boolean allowSplitOffSbPairings, IDriverLog driverLog)
   {
      mHosRule = hosRule;
      // Copied, so that later changes to the caller's list do not alter what is calculated.
      mDriverLogEntries = new ArrayList<>(driverLogEntries);
      mDayStartHour = dayStartHour;
      mAllowSplitOffSbPairings = allowSplitOffSbPairings;
      this.finalTime = finalTime;
      mDriverLog = driverLog;
   }

   @Override
   public ISynchronizeAppContract.SyncRequestResult performOperation()
   {
      HOSCalc hosCalc = new HOSCalc(mHosRule);

      // The earliest entry time and finalTime bound the window for which the log's distinct rules
      // are collected.
      DTDateTime earliestDt = IDriverLog.getEarliestDt(mDriverLogEntries);

      // Uses the current time offsets from DTUtils and the configured day start hour and split
      // pairing option.
      mHOSRulesResults = hosCalc.calculate(mDriverLog.getUniqueHosRules(earliestDt, finalTime), mDriverLogEntries, finalTime, DTUtils.getTimeOffsets(), mDayStartHour, mAllowSplitOffSbPairings, false);

      // The only return reports success; a failure inside calculate surfaces as an exception, not
      // as a result code.
      return ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS;
   }

   public HOSRulesResults getHOSRulesResults()
   {
      // Stays null until performOperation has completed.
      return mHOSRulesResults;
   }
}
