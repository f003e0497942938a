/*
 * Runs an HOS calculation for one fixed rule and relays the results to registered listeners.
 * calculate works in this order: it picks a current odometer from AVL data, converts the log
 * entries and rules, and runs a new CalcEngine. It then logs any engine errors, fires the listener
 * callbacks through executeCallBack, wraps the core result in HOSRulesResults, and posts one
 * HosCalcResultsChanged per distinct driver id. Listeners are called in registration order, on the
 * calling thread, before calculate returns. The result is null when a precondition fails or the
 * engine yields no result.
 */
package com.pelrarel.ignition.application.hos.rule;

import android.util.Log;

import com.dorderix.busevents.contract.application.HosCalcResultsChanged;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.TimeOffsets;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.util.HOSEventUtils;
import com.pelrarel.ignition.common.engine.CalcEngine;
import com.pelrarel.ignition.common.engine.HOSCalcResult;
import com.pelrarel.ignition.common.engine.event.HOSEvent;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;
import com.pelrarel.ignition.common.engine.ruleresult.HOSOnNewEvents;
import com.pelrarel.ignition.common.engine.ruleresult.HOSRule;
import com.pelrarel.ignition.common.engine.utils.NullReturnedValueException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HOSCalc
{
	private static final String LOG_TAG = "HOSCalc";

	/**
	 * Decides co-driver mode through its rule type, gates the big-reset callbacks through its
	 * decline flag, and is handed to every HOSRulesResults this object builds.
	 */
	private IHosRule                    mHosRule;
	/**
	 * A listener added twice is notified twice, because ArrayList keeps duplicates; remove drops
	 * only the first match.
	 */
	private ArrayList<iHOSCalcEvents>   mHosCalcEvents;
	
	/**
	 * Private, so outside code must supply a rule.
	 */
	@SuppressWarnings("unused")
	private HOSCalc(){}
	public HOSCalc(IHosRule hosRule)
	{
		mHosRule = hosRule;
		mHosCalcEvents = new ArrayList<iHOSCalcEvents>();
	}
	public void addHOSCalcEvents(iHOSCalcEvents calcEvents)
	{
		mHosCalcEvents.add(calcEvents);
	}
	public void removeHOSCalcEvents(iHOSCalcEvents calcEvents)
	{
		mHosCalcEvents.remove(calcEvents);
	}
	private void onNewBigResetEvent(DTDateTime when)
	{
		for (iHOSCalcEvents calcEvent : mHosCalcEvents)
		{
			calcEvent.onNewBigResetEvent(this, when);
		}
	}
	private void onBigResetsEvent(ArrayList<DTDateTime> when)
	{
		for (iHOSCalcEvents calcEvent : mHosCalcEvents)
		{
			calcEvent.onBigResetsEvent(this, when);
		}
	}
	private void onShiftResetEvent(DTDateTime when)
	{
		for (iHOSCalcEvents calcEvent : mHosCalcEvents)
		{
			calcEvent.onShiftResetEvent(this, when);
		}
	}
	private void onCanadianDeferralViolation(DTDateTime when, int deadline)
	{
		for (iHOSCalcEvents calcEvent : mHosCalcEvents)
		{
			calcEvent.onCanadianDeferralViolation(this, when, deadline);
		}
	}	
	/**
	 * rules must be non-empty, and its first rule's id becomes the engine's active rule. calcTime
	 * is used only down to the second. testCalc is passed only into the published event.
	 */
	public HOSRulesResults calculate(List<IHosRule> rules, List<IDriverLogEntry> driverLogEntries, DTDateTime calcTime, TimeOffsets timeOffsetFromUTC, int resetOptionFlags, boolean isCoDriverCalculation, boolean testCalc)
	{
        HOSRulesResults					result      = null;
        CalcEngine						calcEngine	= null;
        HOSCalcResult					coreResult	= null;
        List<HOSRule> 	ruleList	= new ArrayList<HOSRule>();
		boolean							first		= false;

		// If mHosRule or driverLogEntries is null, or rules is empty, nothing runs and null is
		// returned.
		if (mHosRule != null && driverLogEntries != null && !rules.isEmpty())
		{
			{
				DateTime tCalcTime = new DateTime(calcTime.getYear(), calcTime.getMonth(), calcTime.getDay(), calcTime.getHour(), calcTime.getMinute(), calcTime.getSecond());
				float    currentOdometer = 0.0f;

				// validOdometer maps negatives to 0, so the validated reading is used only when it
				// is positive. Otherwise the last AVL reading is used if positive, else 0.
				// Example: a validated reading of -5 becomes 0, so a last reading of 1200.5 is
				// used instead.
				AvlData validatedAvl = IgnitionGlobals.getValidatedAvl();
				if(validatedAvl != null && validOdometer(validatedAvl.getOdometer()) != 0.0f)
				{
					currentOdometer = validatedAvl.getOdometer();
				}
				else
				{
					validatedAvl = IgnitionGlobals.getLastAvlData();
					if(validatedAvl != null && validatedAvl.getOdometer() > 0.0f)
					{
						currentOdometer = validatedAvl.getOdometer();
					}
				}

				calcEngine = new CalcEngine();
				List<HOSEvent> events = HOSEventUtils.getHosEvent(driverLogEntries);
				for(IHosRule tRule : rules)
				{
					// Order is kept so that ruleList.get(0) at the engine call matches
					// rules.get(0).
					ruleList.add(HOSEventUtils.getHosRule(tRule));
				}

				// Co-driver mode is on when the caller asks for it or the held rule is the US
				// federal co-driver type.
				if (isCoDriverCalculation || (mHosRule.getRuleType() == IHosRule.RuleTypes.UsFederalCoDriver))
				{
					first = true;
				}

				try
				{
					calcEngine.setHosEngineLogLevel(CalcEngine.LogLevel.NOLOG);
					// On NullReturnedValueException, coreResult stays null, so no listener, result
					// or event follows.
					coreResult = calcEngine.calculate(ruleList.get(0).getRuleId(), ruleList, events, tCalcTime, HOSEventUtils.convertToEngineOffset(timeOffsetFromUTC), resetOptionFlags, first, currentOdometer, null, null);
				}
				catch (NullReturnedValueException e)
				{
					Logger.get().e(LOG_TAG, "calculate(): HOS Engine returned exception", e);
				}
				
				if (coreResult != null)
				{
					// Engine errors are grouped by integer code. Each message is logged on its own
					// with a new Exception so the log carries a stack trace, and errors do not
					// stop the result from being built.
					HashMap<Integer, ArrayList<String>> errors = coreResult.getOnNewEvents().getErrors();
					if (errors.size() > 0)
					{
						for (Map.Entry<Integer, ArrayList<String>> entry : errors.entrySet())
						{
							List<String> errorList = entry.getValue();
							if (errorList != null)
							{
								for (String errorMessage : errorList)
								{
									Logger.get().e(LOG_TAG, String.format(Locale.US,"calculate(): Engine error(%1$d): %2$s",entry.getKey(), errorMessage), new Exception(errorMessage));
								}
							}
						}
					}

					// Listeners run before the result object exists and before any pub/sub event,
					// so an exception thrown by a listener ends calculate early.
					this.executeCallBack(coreResult);
					result = new HOSRulesResults(mHosRule);
					result.setFromHosCoreData(coreResult);

					try
					{
						// A set posts each driver once. Entries from drivers A, A, B give two
						// events. A failure while publishing is only logged and does not change
						// the returned result.
						if(!driverLogEntries.isEmpty())
						{
							Set<String> driverIdSet = new HashSet<>();
							for(IDriverLogEntry entry : driverLogEntries)
							{
								driverIdSet.add(entry.getDriverId());
							}
							for(String driverId : driverIdSet)
							{
								Container.getInstance().resolve(IPubSub.class).post(new HosCalcResultsChanged(testCalc,driverId));
							}
						}
					}
					catch(Exception e)
					{
						Logger.get().e(LOG_TAG, String.format(Locale.US, "calculate(): Error getting driverId and publishing HosCalcResultsChanged event. %1$s", Log.getStackTraceString(e)));
					}
				}
			}
		}
		
		return result;
	}

    /**
     * Builds a throwaway engine. Returns null when the engine throws or reports an empty version.
     */
    public static String getHosEngineVersion()
    {
        CalcEngine calcEngine   = new CalcEngine();
        String     result       = null;

        try
        {
            result = calcEngine.getHosEngineVersion();
            if (!StringUtils.hasContent(result))
            {
                result = null;
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "getHosEngineVersion(): HOS Engine returned exception", e);
        }

        return result;
    }

	/**
	 * Turns the engine's date lists into listener callbacks. It returns quietly when the engine
	 * gave no event data or no date map.
	 */
	private void executeCallBack(HOSCalcResult result)
	{
		ArrayList<DateTime>		bigResetTime		= null;
		ArrayList<DateTime>		shiftResetTime		= null;
		ArrayList<DateTime>		bigResetListTime	= null;
		ArrayList<DateTime>		deferralDayTime		= null;
		ArrayList<DateTime>		cDefer13StartTime	= null;
		ArrayList<DateTime>		cDefer14StartTime	= null;
		ArrayList<DateTime>		cDefer11StartTime	= null;
		ArrayList<DateTime>		cDefer12StartTime	= null;
		HOSOnNewEvents			onNewEvents			= null;
		HashMap<Integer, ArrayList<DateTime>>	dateList	= null;
		
		onNewEvents = result.getOnNewEvents();
		if (onNewEvents == null) return;
		
		dateList = onNewEvents.getDate();
		if (dateList == null) return;
		
		// The map is read by fixed index: 0 feeds the single big-reset callback, 1 the big-reset
		// list, 3 the shift reset, and 4 to 7 the Canadian deferral checks. Index 2 is read but
		// not used here.
		bigResetTime		= dateList.get(0);
		shiftResetTime		= dateList.get(3);
		bigResetListTime	= dateList.get(1);
		deferralDayTime		= dateList.get(2);
		cDefer13StartTime	= dateList.get(4);
		cDefer14StartTime	= dateList.get(5);
		cDefer11StartTime	= dateList.get(6);
		cDefer12StartTime	= dateList.get(7);

		// A single-time callback fires only when its list holds exactly one time; empty or
		// multi-time lists are skipped.
		if (shiftResetTime != null && shiftResetTime.size() == 1)
		{
			this.onShiftResetEvent(HOSEventUtils.toDTDateTime(shiftResetTime.get(0)));											
		}
		
		if (bigResetTime != null && bigResetTime.size() == 1  && mHosRule.isAllowBigResetDecline())
		{
			this.onNewBigResetEvent(HOSEventUtils.toDTDateTime(bigResetTime.get(0)));															
		}
		
		if (cDefer13StartTime != null && cDefer13StartTime.size() == 1)
		{
			// The second argument goes to the listener as the deferral type; 14, 11 and 12 below
			// work the same way.
			this.onCanadianDeferralViolation(HOSEventUtils.toDTDateTime(cDefer13StartTime.get(0)), 13);															
		}
			
		if (cDefer14StartTime != null && cDefer14StartTime.size() == 1)
		{
			this.onCanadianDeferralViolation(HOSEventUtils.toDTDateTime(cDefer14StartTime.get(0)), 14);															
		}	
		
		if (cDefer11StartTime != null && cDefer11StartTime.size() == 1)
		{
			this.onCanadianDeferralViolation(HOSEventUtils.toDTDateTime(cDefer11StartTime.get(0)), 11);															
		}
			
		if (cDefer12StartTime != null && cDefer12StartTime.size() == 1)
		{
			this.onCanadianDeferralViolation(HOSEventUtils.toDTDateTime(cDefer12StartTime.get(0)), 12);															
		}		
		
		// The whole list goes out as one callback only when it is non-empty, the result is not
		// oilfield-eligible for a shorter reset, and the held rule allows declining a big reset.
		if (bigResetListTime != null && bigResetListTime.size() > 0 && !result.isOilfieldEligibleForShorterReset() && mHosRule.isAllowBigResetDecline())
		{
			ArrayList<DTDateTime> resetTimes = new ArrayList<DTDateTime>(); 
			
			for (DateTime tTime : bigResetListTime)
			{
				resetTimes.add(HOSEventUtils.toDTDateTime(tTime));
			}
			
			this.onBigResetsEvent(resetTimes);											
		}		
	}
	
	public IHosRule getCalcHosRule()
	{
		return mHosRule;
	}
	
	/**
	 * Clamps negative readings to 0 so the caller's zero check rejects them.
	 */
	private float validOdometer(float odometer)
	{
		if(odometer < 0.0f)
			return 0.0f;
		
		return odometer;
	}
}
