/*
 * Runs one HOS recalculation for a fixed set of driver log entries on a background thread and
 * delivers the HOSRulesResults on the UI thread. The constructor captures every input,
 * doInBackground runs HOSCalc with the unique HOS rules from the earliest entry onward, and
 * onPostExecute hands the results to the callback.
 */
package com.pelrarel.ignition.application.hos.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;

import java.util.ArrayList;
import java.util.List;

public class HOSCalculationWorker extends AsyncTask<Void, Void, HOSRulesResults>
{
	private final IHosRule mHosRule;
	private final List<IDriverLogEntry> mDriverLogEntries;
	private final int mDayStartHour;
	private final boolean mAllowSplitOffSbPairings;
	private final IHosCalculationWorkerCallbacks mCallbacks;
	private final IDriverLog mDriverLog;

	public HOSCalculationWorker(IHosCalculationWorkerCallbacks callbacks, IHosRule hosRule, List<IDriverLogEntry> logEntries, int dayStartHour, boolean allowSplitOffSbPairing, IDriverLog driverLog)
	{
		mHosRule = hosRule;
		// Copies the list so that adding or removing entries in the caller's list after
		// construction does not change what the background calculation iterates.
		mDriverLogEntries = new ArrayList<IDriverLogEntry>(logEntries);
		mDayStartHour = dayStartHour;
		mAllowSplitOffSbPairings = allowSplitOffSbPairing;
		mCallbacks = callbacks;
		mDriverLog = driverLog;
	}

	@Override
	public HOSRulesResults doInBackground(Void... voids)
	{
		// Reads the clock once so the calculation uses a single reference time.
		final DTDateTime now = DTDateTime.now();

		//	This is the main recalculation done on the driver's HOS
		HOSRulesResults results = new HOSCalc(mHosRule).calculate(
				mDriverLog.getUniqueHosRules(IDriverLog.getEarliestDt(mDriverLogEntries), null),
				mDriverLogEntries, now, DTUtils.getTimeOffsets(),
				mDayStartHour, mAllowSplitOffSbPairings, false);

		return results;
	}

	@Override
	protected void onPostExecute(HOSRulesResults results)
	{
		super.onPostExecute(results);
		// The callback is optional; with null the results are computed and then dropped.
		if (mCallbacks != null)
		{
			mCallbacks.onCalculationComplete(results);
		}
	}
}
