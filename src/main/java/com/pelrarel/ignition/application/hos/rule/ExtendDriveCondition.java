package com.pelrarel.ignition.application.hos.rule;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.utility.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the drive time left for each extend drive condition (type of break the driver needs)
 * and picks the condition that applies.
 */
public class ExtendDriveCondition
{
	public final static int EXTEND_DR_COND_REST_BREAK = 0;    // Need rest break
	public final static int EXTEND_DR_COND_SMALL_RESET = 1;   // Need small reset
	public final static int EXTEND_DR_COND_BIG_RESET = 2;     // Need big reset
	
	public final static int EXTEND_DR_COND_CAN_DAILY_RESTART = 3;  // Need Canadian Daily Restart
	
	// Need Canadian Big Break
	public final static int EXTEND_DR_COND_CAN_BIG_BREAK = 4;
	
	// Need Canadian Cycle2 Break
	public final static int EXTEND_DR_COND_CAN_CYCLE2_BREAK = 5;
	
	// Will need 24Hr Off Duty on Second Deferred Day
	public final static int EXTEND_DR_COND_CAN_DEFERRAL_DAY_2_MANDATORY_OFFDUTY = 6;
	
	/**
	 * Size of the per-condition arrays; a new condition constant must stay below this value.
	 */
	private final static int MAX_EXTEND_DR_COND = 7;                          

	// Drive time left per extend drive condition.
	private int[] mDriveTimeLeftForExtendDriveCondition = new int[MAX_EXTEND_DR_COND];

	// Time remaining to complete a given break.
	private int[] mTimesRemainingToCompleteBreak = new int[MAX_EXTEND_DR_COND];
	
	// Time remaining to complete a Split Sleeper Berth.
	private int mTimeRemainingToCompleteSplitBerth;

	// Whether spare time off was accommodated for a small reset.
	private boolean mIsSpareTimeAccommodatedForSmallReset;

	/**
	 * Break types ordered by ascending break time.
	 */
	private List<Integer> mOrderedExtendedDriveCondition;  // List of breaks ordered by time ascending.

	private IHosRule mHosRule;

	/**
	 * 
	 * @param hosRule
	 */
	public ExtendDriveCondition(IHosRule hosRule)
	{
		mHosRule = hosRule;
		// The order is fixed from the rule at construction and is not rebuilt when core data is
		// loaded later.
		mOrderedExtendedDriveCondition = getOrderedExtendDriveCondition();
	}

	/**
	 * Get ordered list of break types.
	 */
	private List<Integer> getOrderedExtendDriveCondition()
	{
		// Break times are scaled by 10 and given a distinct offset 0 to 6, so two conditions with
		// equal seconds still sort in a fixed order, e.g. 600 s rest break gives 6000 and a 600 s
		// small reset gives 6001.
		List<BreakTimeForExtendDriveCondition> breaks = new ArrayList<BreakTimeForExtendDriveCondition>();

		/**
		 *  Add one tenth of a second to avoid the possibility of having duplicate values
		 *  which can cause ties between break types. Breaks are inserted keeping
		 *  the list sorted by ascending break time.
		 */

		// Driver needs to take a rest break
		ListUtils.insertSorted(breaks, new BreakTimeForExtendDriveCondition(mHosRule.getMinBreakPeriodSeconds() * 10, EXTEND_DR_COND_REST_BREAK));

		// Driver needs to take a small reset
		ListUtils.insertSorted(breaks, new BreakTimeForExtendDriveCondition((mHosRule.getSmallResetSeconds() * 10) + 1, EXTEND_DR_COND_SMALL_RESET));

		// The Canadian conditions are only part of the order when the calc id is 1; otherwise
		// their drive time left is never picked.
		if (mHosRule.getCalcId() == 1) {
			// For CAN Rules

			// Driver needs to start a 24 Hour Off Duty period for Canadian Daily Restart
			ListUtils.insertSorted(breaks, new BreakTimeForExtendDriveCondition((mHosRule.getCanadianMinDailyOffDutySeconds() * 10) + 2, EXTEND_DR_COND_CAN_DAILY_RESTART));

			// Will need 24Hr Off Duty on Second Deferred Day
			ListUtils.insertSorted(breaks, new BreakTimeForExtendDriveCondition((mHosRule.getCanadianMinDailyOffDutySeconds() * 10) + 3, EXTEND_DR_COND_CAN_DEFERRAL_DAY_2_MANDATORY_OFFDUTY));

			// Driver needs to take a Canadian Big Break
			ListUtils.insertSorted(breaks, new BreakTimeForExtendDriveCondition((mHosRule.getCanadianMinReqConsecBreakTimeSeconds() * 10) + 4, EXTEND_DR_COND_CAN_BIG_BREAK));

			// Driver needs to take a Canadian Cycle2 Break
			ListUtils.insertSorted(breaks, new BreakTimeForExtendDriveCondition((mHosRule.getCanadianMinExtraCumulOffDutySeconds() * 10) + 5, EXTEND_DR_COND_CAN_CYCLE2_BREAK));
		} 

		// Driver needs to reset hours
		ListUtils.insertSorted(breaks, new BreakTimeForExtendDriveCondition((mHosRule.getBigResetSeconds() * 10) + 6, EXTEND_DR_COND_BIG_RESET));

		// Build ordered list.
		List<Integer> orderedBreaks = new ArrayList<Integer>();
		for (BreakTimeForExtendDriveCondition breakTime : breaks)
		{
			orderedBreaks.add(breakTime.getExtendDriveCondition());
		}

		return orderedBreaks;
	}

	/**
	 * Setter method for the drive time left based on the type of break the driver needs to take.
	 * @param breakPeriod type of break
	 * @param timeLeft time left to take that break
	 */
	public void setDriveTimeLeftForExtendDriveCondition (int breakPeriod, int timeLeft)
	{
		// Out-of-range condition types are ignored.
		if (breakPeriod >= 0 && breakPeriod < mDriveTimeLeftForExtendDriveCondition.length)
		{
			// Use -1 flag when value is unlimited.

			// If value is negative, set it to minus one.
			if(timeLeft < 0)
				timeLeft = -1;

			// Only set the break when it's less.
			if (timeLeft <= mDriveTimeLeftForExtendDriveCondition[breakPeriod])
				mDriveTimeLeftForExtendDriveCondition[breakPeriod] = timeLeft;
		}
	}
	
	/**
	 * Getter method for locating the least amount of time left to take a break (e.g. minimum of several numbers)
	 * @return type of break
	 */
	public int getExtendDriveCondition ()
	{
		// Index 0 is never examined by the loop, so the shortest break is the default when no
		// longer one wins.
		int extendDriveCondition = 0;  // rest break when no other break is found

		// Iterate from the end of the list of ordered breaks towards the beginning and take the
		// first break whose drive time left is not greater than that of any break before it.
		for (int i = mOrderedExtendedDriveCondition.size() - 1; i > 0; i--) {
			// determine if the rule at index i delivers the lowest amount of drive time
			boolean isLowest = true;
			Integer rule = mOrderedExtendedDriveCondition.get(i);
			for (int j = i-1; j >= 0; j--) {
				Integer cmp_rule = mOrderedExtendedDriveCondition.get(j);
				// Compares raw values, so -1 counts as less than any real time.
				if (mDriveTimeLeftForExtendDriveCondition[rule] > mDriveTimeLeftForExtendDriveCondition[cmp_rule]) {
					isLowest = false;
					break;
				}
			}
			if (isLowest) {
				// we've found the rule with the least amount of time
				extendDriveCondition = rule;
				break;
			}
		}

		return extendDriveCondition;
	}

	/**
	 * Break time object to be used in selecting the extend drive condition. 
	 */
	private static class BreakTimeForExtendDriveCondition implements Comparable<BreakTimeForExtendDriveCondition> 
	{
		private final int mBreakTime;
		private final int mExtendDriveCondition;

		/**
		 * Getter method for break time.
		 * @return break time
		 */
		private int getBreakTime() { return mBreakTime; }

		/**
		 * Getter method for the given break type.
		 * @return break
		 */
		public int getExtendDriveCondition() { return mExtendDriveCondition; }

		/**
		 * Constructor.
		 * @param time break time.
		 * @param breakPeriod type of break.
		 */
		BreakTimeForExtendDriveCondition(int time, int breakPeriod)
		{
			mBreakTime = time;
			mExtendDriveCondition = breakPeriod;
		}
		
		@Override 
		public int compareTo(BreakTimeForExtendDriveCondition other) 
		{
			// Subtraction is safe here because the scaled times are far below int overflow for
			// hour-range rules.
			return this.getBreakTime() - other.getBreakTime();
		}
	}

	/**
	 * Getter method for the time remaining to complete a rest break.
	 * @return time in seconds
	 */
	int getTimeRemainingToCompleteRestBreak() 
	{ 
		return mTimesRemainingToCompleteBreak[EXTEND_DR_COND_REST_BREAK]; 
	}

	/**
	 * Getter method for the time remaining to complete a small reset.
	 * @return time in seconds
	 */
	int getTimeRemainingToCompleteSmallReset() 
	{ 
		return mTimesRemainingToCompleteBreak[EXTEND_DR_COND_SMALL_RESET]; 
	}

	/**
	 * Getter method for the time remaining to complete a big reset.
	 * @return time in seconds
	 */
	int getTimeRemainingToCompleteBigReset() 
	{ 
		return mTimesRemainingToCompleteBreak[EXTEND_DR_COND_BIG_RESET]; 
	}

	/**
	 * Getter method for the time remaining to complete a Canadian Daily Restart.
	 * @return time in seconds
	 */
	int getTimeRemainingToCompleteCanDailyRestart() 
	{ 
		return mTimesRemainingToCompleteBreak[EXTEND_DR_COND_CAN_DAILY_RESTART]; 
	}

	/**
	 * Getter method for the time remaining to complete a Canadian Big Break.
	 * @return time in seconds
	 */
	int getTimeRemainingToCompleteCanBigBreak() 
	{ 
		return mTimesRemainingToCompleteBreak[EXTEND_DR_COND_CAN_BIG_BREAK]; 
	}

	/**
	 * Getter method for the time remaining to complete a Canadian Cycle2 Break.
	 * @return time in seconds
	 */
	int getTimeRemainingToCompleteCanCycle2Break() 
	{ 
		return mTimesRemainingToCompleteBreak[EXTEND_DR_COND_CAN_CYCLE2_BREAK]; 
	}

	/**
	 * Getter method for will need 24Hr Off Duty on Second Deferred Day
	 * @return time in seconds
	 */
	int getTimeRemainingToCompleteCanDeferralDay2MandatoryOffDuty() 
	{ 
		return mTimesRemainingToCompleteBreak[EXTEND_DR_COND_CAN_DEFERRAL_DAY_2_MANDATORY_OFFDUTY]; 
	}

	/**
	 * Getter method for the time remaining to complete a Split Sleeper Berth.
	 * @return time in seconds
	 */
	int getTimeRemainingToCompleteSplitBerth() 
	{ 
		return mTimeRemainingToCompleteSplitBerth; 
	}

	/**
	 * Getter method for whether enough Cycle2 Spare Time Off was available to enable a small reset.
	 * @return boolean on whether enough Cycle2 Spare Time Off was available to enable a small reset.
	 */
	boolean isSpareTimeAccommodatedForSmallReset() 
	{ 
		return mIsSpareTimeAccommodatedForSmallReset; 
	}

	/**
	 * Getter method for hos rules.
	 * @return hos rules
	 */
	public IHosRule getHosRules() 
	{ 
		return mHosRule; 
	}

	/**
	 * Setter function for the core data for the Extend Drive Condition class.
	 * @param coreData the core data for the Extend Drive Condition class
	 */
    void setFromHosCoreData(com.pelrarel.ignition.common.engine.ruleresult.ExtendDriveCondition coreData)
    {
    	// Takes the core arrays as given; their lengths are not checked against
    	// MAX_EXTEND_DR_COND, and the getters index them by condition constant.
    	mDriveTimeLeftForExtendDriveCondition = coreData.getDriveTimeLeftForExtendDriveCondition();

    	mTimesRemainingToCompleteBreak = coreData.getTimesRemainingToCompleteBreak();
    	mTimeRemainingToCompleteSplitBerth = coreData.getTimeRemainingToCompleteSplitBerth();
    	mIsSpareTimeAccommodatedForSmallReset = coreData.isSpareTimeAccommodatedForSmallReset();
    }
}
