/*
 * Holds the results of one hours-of-service calculation for a rule. setFromHosCoreData fills it
 * from an engine HOSCalcResult: it turns engine DateTime values into DTDateTime and wraps the
 * nested results (extend-drive condition, violations, break periods, shift info, Canadian spare
 * time off) in local types. After that, most getters simply read the stored seconds, flags and
 * timestamps. Some getters combine those flags with the IHosRule to choose an effective limit, and
 * detectOnDutyLowSeconds works out the required reset lengths. Getters that use mViolations,
 * mCanadianSpareTimeOff, the shift info or a null mExtendDriveCondition depend on
 * setFromHosCoreData having run first, because those fields are only set there.
 */
package com.pelrarel.ignition.application.hos.rule;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.common.engine.HOSCalcResult;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"javadoc", "ncss", "cyclomaticcomplexity", "unused", "checkstyle:magicnumber"})
public class HOSRulesResults
{
  // Deferral data availability constants
  //
  private static final int DEFERRAL_DENIED_SPLITTING_SLEEPERS = 1;
  private static final int DEFERRAL_DENIED_TWO_HOURS_SATISFIED = 2;
  private static final int DEFERRAL_DENIED_INSUFFICIENT_TIME_8HRS_OFF = 3;
  // DEFERRAL_AVAILABLE is the only value isDeferralAvailable reports as available, so any other
  // code stored from the engine counts as a refusal.
  private static final int DEFERRAL_AVAILABLE = 0;

  // Fixed at construction; it supplies every limit read through the getRule* methods and
  // detectOnDutyLowSeconds, and a nonzero getCalcId marks the results as Canadian.
  private final IHosRule mHosRule;

  // HOS calculation parameters
  //
  private DTDateTime mEndDateTime;

  // Built with 0 so that getSegmentDutyStatus has an object to read before loading;
  // setFromHosCoreData replaces it.
  private EventDutyStatus mSegmentDutyStatus = new EventDutyStatus(0);

  /** Accumulated hours of drive time within the current duty shift. */
  private int mTotalDriveSeconds;

  private int mCumulativeShortOnDutySeconds;

  private int mTotalShortOnDutySeconds;

  private int mEffectiveShortOnDutySeconds;

  private int mEffectiveShortOnDutySecondsNoSplitBerth;

  /**
   * Accumulated on-duty hours since the most recent qualifying rest period. */
  private int mTotalLongOnDutySeconds;

  private int mTotalLongOnDutyForYesterdaySeconds;

  /** Number of consecutive off-duty hours accrued at the current time. */
  private int mConsecSecondsOff;

  /** partial credit for Big reset */
  private int mBigResetOnDutySeconds;

  /**
   * Day flags for deferral calculation.
   * Example: {@link HOSRulesResults#CAN_DEFERRAL_DAY_1}.
   */
  private int mCanadianDeferralDay = 1;

  // Null until setFromHosCoreData builds it, and getBeforeBigResetTime checks for that null. The
  // list keeps the order the engine gives, and the backward search depends on that order.
  private ArrayList<DTDateTime> mBigResets;
  private boolean mAdverseConditionsOn;
  private DTDateTime mAdverseConditionsTimestamp;
  private DTDateTime mAdverseConditionsUsedTimestamp;
  private boolean mBigDayUsed;
  private boolean mIsBigDayToCalculate;
  private boolean mIsAdverseWeatherToCalculate;
  private boolean mIsRestBreakExistsAfterShiftReset;
  // Loaded from the same engine big-day timestamp as mBigDayTimestamp, so the two fields hold
  // equal values after loading.
  private DTDateTime mBigDayDateTime;
  private DTDateTime mBigDayTimestamp;
  private DTDateTime mBigDayUsedTimestamp;

  // Canadian specific results
  //
  private boolean mIsCanadianRule;
  // Set only from the engine result; toString and getDiagStrings print the Canadian fields only
  // when mIsCanadianRule is set.
  private int mCanadianAccumulatedWorkSeconds;

  private int mCanadianDeferralDay2MandatoryOffDutySeconds;
  private int mCanadianMaxDeferralSeconds;

  private int mCanadianFinalDayDriveSeconds;
  private int mCanadianPrevDayDriveSeconds;
  private int mCanadianPrev2DayDriveSeconds;

  private int mCanadianFinalDayWorkSeconds;
  private int mCanadianPrevDayWorkSeconds;
  private int mCanadianPrev2DayWorkSeconds;

  private DTDateTime mLastSmallResetDateTime;
  private DTDateTime mLastBigResetDateTime;

  // Null until setFromHosCoreData, so getViolations, getViolationTimes and getInViolationTimes
  // fail before loading.
  private HOSViolations mViolations;

  private boolean mInViolation;
  private int mDriveSecondsLeftToViolation;
  private int mDriveSecondsLeftToViolationNoSplitBerth;
  private int mDriveSecondsLeft;
  private int mOnDutySecondsLeft;

  private int mExcludedShortOnDutySeconds;

  private int mEffectiveShortOnDutySecondsLeft;

  private int mEffectiveShortOnDutySecondsLeftNoSplitBerth;

  private int mTotalLongOnDutySecondsLeft;

  private int mOffDutyInPassengerSeatSeconds;
  // Set by the second constructor and replaced by setFromHosCoreData with a new instance built
  // from the rule. All the getTimeRemaining* methods delegate to it.
  private ExtendDriveCondition mExtendDriveCondition;

  /** Seconds length of current user segment. */
  private int mSegmentSeconds;

  /** Deferral availability status, one of the DEFERRAL_* constants. */
  private int mDeferralAvailability;

  private boolean mIsExistOnAfter10HourReset;

  /** in a Split Berth sleeper pair */
  private boolean mInSplitBerth;

  /** in a Split Berth pairing cycle */
  private boolean mIsInSplitBerthPairingCycle;

  // Engine break periods are appended here in order, so the two indices below point into this
  // list; -1 means there is no such period.
  private final ArrayList<BreakPeriod> mBreakPeriods = new ArrayList<BreakPeriod>();
  private int mPrevBreakPeriodIndex = -1;
  private int mCurrBreakPeriodIndex = -1;

  private boolean mIsOnDutyTooEarly;

  // Oilfield WAIT On properties.
  private boolean mOilfieldWaitOn;
  private int mOilfieldCumulativeWaitSeconds;

  // Oilfield reset properties
  private boolean mIsOilfieldEligibleForShorterReset;
  private boolean mIsOilfieldAffectBigDay;
  private boolean mIsBigDayAffectOilfield;

  // Personal Conveyance Status
  private boolean mIsPersonalConveyanceActive;
  // The PC distance fields hold the engine's distance values as floats; the time is kept both in
  // minutes and in seconds, as the engine reports them separately.
  private float mPersonalConveyanceMiles;
  private float mPersonalConveyanceTotalMiles;
  private int mPersonalConveyanceMinutes;
  private int mPersonalConveyanceSeconds;
  private int mPersonalConveyanceTotalSeconds;
  private DTDateTime mPersonalConveyanceStartDateTime;

  // Canadian specific results
  //
  private CANSpareTimeOff mCanadianSpareTimeOff;

  private int mSecondsSinceLastBreak;
  // Both shift infos are always non-null after loading, even when the engine sends none;
  // getDiagStrings reads their fields without null checks.
  private ShiftInfo mMainShiftInfo;
  private ShiftInfo mAlternateShiftInfo;

  // Sets only the rule. The Canadian flag stays false and mExtendDriveCondition stays null until
  // setFromHosCoreData.
  public HOSRulesResults(final IHosRule rule)
  {
    mHosRule = rule;
  }

  // Unlike the one-argument constructor, this one decides mIsCanadianRule at once from the rule's
  // calc id, so rule must not be null.
  public HOSRulesResults(final IHosRule rule, final ExtendDriveCondition extendDriveCondition,
                         final DTDateTime endDateTime)
  {
    mHosRule = rule;
    mExtendDriveCondition = extendDriveCondition;
    mEndDateTime = endDateTime;
    mIsCanadianRule = rule.getCalcId() != 0;
  }

  // Same lookup as getViolationTimes; both delegate to the loaded HOSViolations.
  public List<DTDateTime> getInViolationTimes(int violationType)
  {
    return mViolations.getViolationTimes(violationType);
  }

  // Returns the first entry of the list for the type, or null when the list is null or empty.
  public DTDateTime getFirstViolationTime(int violationType)
  {
    List<DTDateTime> list = getViolationTimes(violationType);
    if (list == null)
      return null;
    if (list.size() > 0)
      return list.get(0);
    return null;
  }

  public List<DTDateTime> getViolationTimes(int violationType)
  {
    return mViolations.getViolationTimes(violationType);
  }

  public IHosRule getHosRules()
  {
    return mHosRule;
  }

  public DTDateTime getCalculationDateTime()
  {
    return mEndDateTime;
  }

  public HOSViolations getViolations()
  {
    return mViolations;
  }

  // Unwraps the code from the ExtendDriveCondition; it fails if the one-argument constructor was
  // used and nothing has been loaded.
  public int getExtendDriveCondition()
  {
    return mExtendDriveCondition.getExtendDriveCondition();
  }

  public int getRuleMaxTotalLongOnDutySeconds()
  {
    return mHosRule.getMaxTotalLongOnDutySeconds();
  }

  public int getRuleMaxTimeBeforeBreakRequiredSeconds()
  {
    return mHosRule.getMaxTimeBeforeBreakRequiredSeconds();
  }

  // The rule's drive limit depends only on whether adverse weather is to be calculated.
  public int getRuleEffectiveMaxTotalDriveSeconds()
  {
    return mHosRule.getMaxTotalDriveSeconds(isAdverseWeatherToCalculate());
  }

  // The shift limit is chosen by three stored flags: big day to calculate, split berth, and
  // adverse conditions currently on (not the adverse-weather-to-calculate flag used for the drive
  // limit).
  public int getRuleEffectiveMaxShortOnDutySeconds()
  {
    return mHosRule.getMaxShortOnDutySeconds(isBigDayToCalculate(), isInSplitBerth(), areAdverseConditionsOn());
  }

  public int getTotalDriveSeconds()
  {
    return mTotalDriveSeconds;
  }

  public int getTotalShortOnDutySeconds()
  {
    return mTotalShortOnDutySeconds;
  }

  public int getEffectiveShortOnDutySeconds()
  {
    return mEffectiveShortOnDutySeconds;
  }

  public int getEffectiveShortOnDutySecondsNoSplitBerth()
  {
    return mEffectiveShortOnDutySecondsNoSplitBerth;
  }

  public int getTotalLongOnDutySeconds()
  {
    return mTotalLongOnDutySeconds;
  }

  public int getTotalLongOnDutyForYesterdaySeconds()
  {
    return mTotalLongOnDutyForYesterdaySeconds;
  }

  public int getConsecSecondsOff()
  {
    return mConsecSecondsOff;
  }

  public int getBigResetOnDutySeconds()
  {
    return mBigResetOnDutySeconds;
  }

  public int getOffDutyInPassengerSeatSeconds()
  {
    return mOffDutyInPassengerSeatSeconds;
  }

  public int getDriveSecondsLeftToViolation()
  {
    return mDriveSecondsLeftToViolation;
  }

  public int getDriveSecondsLeftToViolationNoSplitBerth()
  {
    return mDriveSecondsLeftToViolationNoSplitBerth;
  }

  public int getOnDutySecondsLeft()
  {
    return mOnDutySecondsLeft;
  }

  // Reads the field declared just below, which setFromHosCoreData fills.
  public int getOnDutySecondsLeftNoSplitBerth()
  {
    return mOnDutySecondsLeftNoSplitBerth;
  }

  private int mOnDutySecondsLeftNoSplitBerth;

  public int getDriveSecondsLeft()
  {
    return mDriveSecondsLeft;
  }

  public int getEffectiveShortOnDutySecondsLeft()
  {
    return mEffectiveShortOnDutySecondsLeft;
  }

  public int getEffectiveShortOnDutySecondsLeftNoSplitBerth()
  {
    return mEffectiveShortOnDutySecondsLeftNoSplitBerth;
  }

  public int getSegmentSeconds()
  {
    return mSegmentSeconds;
  }

  public int getCumulativeShortOnDutySeconds()
  {
    return mCumulativeShortOnDutySeconds;
  }

  public int getExcludedShortOnDutySeconds()
  {
    return mExcludedShortOnDutySeconds;
  }

  public boolean isInViolation()
  {
    return mInViolation;
  }

  public boolean isInSplitBerth()
  {
    return mInSplitBerth;
  }

  // True only when the stored engine code equals DEFERRAL_AVAILABLE (0).
  public boolean isDeferralAvailable()
  {
    return mDeferralAvailability == DEFERRAL_AVAILABLE;
  }

  public boolean isInSplitBerthPairingCycle()
  {
    return mIsInSplitBerthPairingCycle;
  }

  // Returns the calculation duty status; before loading this is the status built from 0.
  public int getSegmentDutyStatus()
  {
    return mSegmentDutyStatus.getCalculationDutyStatus();
  }

  // Returns the stored list itself, so a caller that changes it also changes what
  // getBeforeBigResetTime searches.
  public ArrayList<DTDateTime> getBigResets()
  {
    return mBigResets;
  }

  public boolean areAdverseConditionsOn()
  {
    return mAdverseConditionsOn;
  }

  public boolean isBigDayUsed()
  {
    return mBigDayUsed;
  }

  public boolean isBigDayToCalculate()
  {
    return mIsBigDayToCalculate;
  }

  public boolean isAdverseWeatherToCalculate()
  {
    return mIsAdverseWeatherToCalculate;
  }

  public boolean isRestBreakExistsAfterShiftReset()
  {
    return mIsRestBreakExistsAfterShiftReset;
  }

  public DTDateTime getLastBigDayDateTime()
  {
    return mBigDayDateTime;
  }

  // Canadian specific results
  //
  public int getCanadianAccumulatedWorkSeconds()
  {
    return mCanadianAccumulatedWorkSeconds;
  }

  public int getCanadianMaxDeferralSeconds()
  {
    return mCanadianMaxDeferralSeconds;
  }

  public int getCanadianDeferralDay2MandatoryOffDutySeconds()
  {
    return mCanadianDeferralDay2MandatoryOffDutySeconds;
  }

  public int getCanadianFinalDayDriveSeconds()
  {
    return mCanadianFinalDayDriveSeconds;
  }

  public int getCanadianPrevDayDriveSeconds()
  {
    return mCanadianPrevDayDriveSeconds;
  }

  public int getCanadianPrev2DayDriveSeconds()
  {
    return mCanadianPrev2DayDriveSeconds;
  }

  public int getCanadianFinalDayWorkSeconds()
  {
    return mCanadianFinalDayWorkSeconds;
  }

  public int getCanadianPrevDayWorkSeconds()
  {
    return mCanadianPrevDayWorkSeconds;
  }

  public int getCanadianPrev2DayWorkSeconds()
  {
    return mCanadianPrev2DayWorkSeconds;
  }

  public boolean isOilfieldWaitOn()
  {
    return mOilfieldWaitOn;
  }

  public int getOilfieldCumulatedWaitSeconds()
  {
    return mOilfieldCumulativeWaitSeconds;
  }

  // The engine's shorter-reset flag counts only for an oilfield rule; for other rules this is
  // always false.
  public boolean isOilfieldEligibleForShorterReset()
  {
    return mHosRule.isOilfieldRule() && mIsOilfieldEligibleForShorterReset;
  }

  // Bit flags for mCanadianDeferralDay, whose default is CAN_NO_DEFERRAL. The value 9 is 8 | 1,
  // meaning the day after deferral day 2 with no deferral; it lacks bit 4, so
  // detectOnDutyLowSeconds does not treat it as deferral day 2.
  public static final int CAN_NO_DEFERRAL = 1;
  public static final int CAN_DEFERRAL_DAY_1 = 2;
  public static final int CAN_DEFERRAL_DAY_2 = 4;
  public static final int CAN_DEFERRAL_DAY_AFTER_DEFERRAL_DAY_2 = 8;
  public static final int CAN_DEFERRAL_DAY_AFTER_DEFERRAL_DAY_2_NO_DEFERRAL = 9;

  // A compact key=value line joined with semicolons. The Canadian keys and the calculation time
  // are added only for Canadian rules.
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("hrri=");
    builder.append(getHosRules().getRuleId());
    builder.append(";ttv=");
    builder.append(getDriveSecondsLeftToViolation());
    builder.append(";odl=");
    builder.append(getOnDutySecondsLeft());
    builder.append(";cto=");
    builder.append(getConsecSecondsOff());
    builder.append(";tdt=");
    builder.append(getTotalDriveSeconds());
    builder.append(";sod=");
    builder.append(getEffectiveShortOnDutySeconds());
    builder.append(";lod=");
    builder.append(getTotalLongOnDutySeconds());
    builder.append(";ext=");
    builder.append(getExcludedShortOnDutySeconds());
    if (mIsCanadianRule)
    {
      builder.append(";twt=");
      builder.append(getCanadianAccumulatedWorkSeconds());
      builder.append(";ddt=");
      builder.append(getCanadianFinalDayDriveSeconds());
      builder.append(";dwt=");
      builder.append(getCanadianFinalDayWorkSeconds());
      builder.append(";cmd=");
      builder.append(getCanadianMaxDeferralSeconds());
      builder.append(";cddmos=");
      builder.append(getCanadianDeferralDay2MandatoryOffDutySeconds());

      builder.append(";cdt=");
      builder.append(getCalculationDateTime());
    }
    return builder.toString();
  }

  // Shows one value three ways: raw seconds, the pretty seconds text, and the pretty text of the
  // rounded minutes from DTUtils, for example "3600 secs  (...)  [...]".
  private static String diagSeconds(int sec)
  {
    int minutes = DTUtils.getRoundedMinutes(sec);
    String secondsFormatted = StringUtils.secondsToPretty(sec);
    String minutesFormatted = StringUtils.minutesToPretty(minutes, true);
    return sec + " secs  (" + secondsFormatted + ")  [" + minutesFormatted + "]";
  }

  /** find the latest big reset not after the given time
   * @param calculationDateTime calculation date time
   * @return latest big reset at or before the given time, or null */
  public DTDateTime getBeforeBigResetTime(DTDateTime calculationDateTime)
  {
    // Stays null when there are no resets or every reset is later than the given time.
    DTDateTime result = null;
    int idx;
    if (mBigResets != null)
    {
      // Walks from the last entry back to the first. Entries later than the time are skipped, and
      // an equal time qualifies because the test is strictly greater. Example: with resets at
      // 10:00, 14:00 and 18:00 and a time of 15:00, 18:00 is skipped and 14:00 is returned.
      for (idx = mBigResets.size() - 1; (idx >= 0); idx--)
      {
        DTDateTime dtTime = mBigResets.get(idx);
        if (dtTime.getTime() > calculationDateTime.getTime())
          continue;
        result = dtTime;
        break;
      }
    }
    return result;
  }

  // Builds readable lines for diagnostics. It reads mEndDateTime, mViolations and both shift infos
  // directly, so it needs setFromHosCoreData to have run.
  public List<String> getDiagStrings()
  {
    List<String> parsedResults = new ArrayList<String>();

    parsedResults.add("HOS at: " + mEndDateTime.toUniversalString() + " (local)");
    parsedResults.add("Rules: " + getHosRules().getRuleId() + " (" + getHosRules().getRuleName() + ", " +
                      getHosRules().getRuleAbbreviation() + ")");
    parsedResults.add("In violation: " + isInViolation());
    // Adds one indented line per violation type, with its name and an explanation built from these
    // results.
    for (int vt : getViolations().getViolationTypes())
    {
      String violationName = HOSViolations.getViolationName(vt);
      String violationExplanation = HOSViolations.getViolationExplanation(vt, this);
      parsedResults.add("  " + violationName + " - " + violationExplanation);
    }
    parsedResults.add("Time to violation: " + diagSeconds(getDriveSecondsLeftToViolation()));
    parsedResults.add("Accum. drive time: " + diagSeconds(getTotalDriveSeconds()));
    parsedResults.add("Short on duty time: " + diagSeconds(getTotalShortOnDutySeconds()));
    parsedResults.add("Excl. short on duty: " + diagSeconds(getExcludedShortOnDutySeconds()));
    parsedResults.add("Cumul. short on duty: " + diagSeconds(getCumulativeShortOnDutySeconds()));
    parsedResults.add("Effective short on duty: " + diagSeconds(getEffectiveShortOnDutySeconds()));
    parsedResults.add("Accum. long on duty: " + diagSeconds(getTotalLongOnDutySeconds()));
    parsedResults.add("Accum. long on duty (Yesterday): " + diagSeconds(getTotalLongOnDutyForYesterdaySeconds()));
    parsedResults.add("Consec. time OFF: " + diagSeconds(getConsecSecondsOff()));
    parsedResults.add("In split berth: " + isInSplitBerth());

    parsedResults.add("Adv. conditions: " + areAdverseConditionsOn());
    parsedResults.add("Big day used: " + isBigDayUsed());
    parsedResults.add("Big day to calculate: " + isBigDayToCalculate());
    parsedResults.add("Is Oilfield rule: " + getHosRules().isOilfieldRule());
    parsedResults.add("Oilfield wait ON: " + isOilfieldWaitOn());
    parsedResults.add("Oilfield cumulated wait: " + getOilfieldCumulatedWaitSeconds());
    parsedResults.add("Oilfield shorter reset: " + isOilfieldEligibleForShorterReset());

    // The Canadian block adds day totals, the end-of-day spare text when spare data exists, and
    // the drive, work, excluded and start values of each shift.
    if (mIsCanadianRule)
    {
      parsedResults.add("CAN Final Day drive time: " + diagSeconds(getCanadianFinalDayDriveSeconds()));
      parsedResults.add("CAN Final Day work time: " + diagSeconds(getCanadianFinalDayWorkSeconds()));
      parsedResults.add("CAN Prev Day drive time: " + diagSeconds(getCanadianPrevDayDriveSeconds()));
      parsedResults.add("CAN Accum. work time: " + diagSeconds(getCanadianAccumulatedWorkSeconds()));
      if(mCanadianSpareTimeOff != null)
        parsedResults.add("CAN End of day spare needed: " + mCanadianSpareTimeOff.toString());
      parsedResults.add("CAN Main Shift: ");
      parsedResults.add("  drive: " + diagSeconds(mMainShiftInfo.mTotalDriveSeconds));
      parsedResults.add("  work: " + diagSeconds(mMainShiftInfo.mCanadianAccumulatedWorkSeconds));
      parsedResults.add("  excluded: " + diagSeconds(mMainShiftInfo.mExcludedShortOnDutySeconds));
      parsedResults.add("  shift start: " + (mMainShiftInfo.mLastShortOnDuty == null ? "null" :
          mMainShiftInfo.mLastShortOnDuty.toUniversalString()));
      parsedResults.add("CAN Alternate Shift: ");
      parsedResults.add("  drive: " + diagSeconds(mAlternateShiftInfo.mTotalDriveSeconds));
      parsedResults.add("  work: " + diagSeconds(mAlternateShiftInfo.mCanadianAccumulatedWorkSeconds));
      parsedResults.add("  excluded: " + diagSeconds(mAlternateShiftInfo.mExcludedShortOnDutySeconds));
      parsedResults.add("  shift start: " + (mAlternateShiftInfo.mLastShortOnDuty == null ? "null" :
          mAlternateShiftInfo.mLastShortOnDuty.toUniversalString()));
    }

    // Ends with the compact toString line so both formats show in one dump.
    parsedResults.add("Results: " + this.toString());
    return parsedResults;
  }

  /**
   * Return values of detectOnDutyLowSeconds:
   * result[0] = required reset seconds
   * result[1] = required reset seconds including any end-of-day spare time
   *
   * @return reset pair
   */
  public int[] detectOnDutyLowSeconds()
  {
    // Both entries start at zero, and {0, 0} is returned when no branch below applies, meaning no
    // reset is currently required.
    int[] result = new int[2];
    final int totalLongOnDuty = getTotalLongOnDutySeconds();
    final int onDutySecondsLeft = getOnDutySecondsLeft();
    final int consecSecondsOff = getConsecSecondsOff();
    final int requiredSmallReset = mHosRule.getSmallResetSeconds();
    final int requiredBigReset = mHosRule.getBigResetSeconds();
    // Equals the plain small reset unless the Canadian day-2 adjustment below adds spare time.
    int requiredSmallResetWithOptionalEODSpare = requiredSmallReset;

    if (mIsCanadianRule)
    {
      // on deferral day 2, add the previous day's end-of-day spare time
      if ((mCanadianDeferralDay & CAN_DEFERRAL_DAY_2) == CAN_DEFERRAL_DAY_2)
      {
        // The spare time is added only when the current day has an entry that has not yet used a
        // small reset, and the previous day also has an entry. Example: small reset 28800 plus a
        // previous-day spare need of 3600 gives 32400.
        CANSpareTimeOff.SpareTimeForDay std = mCanadianSpareTimeOff.getSpareTimeForDay(mEndDateTime);
        if (std != null && !std.isSmallResetUsedThisDay())
        {
          CANSpareTimeOff.SpareTimeForDay stdPre = mCanadianSpareTimeOff.getSpareTimeForDay(mEndDateTime.getPreviousDay());
          if (stdPre != null)
          {
            int spare = stdPre.getEndOfDaySpareSecondsNeeded();
            requiredSmallResetWithOptionalEODSpare = requiredSmallReset + spare;
          }
        }
      }
    }

    // With no long on-duty time accumulated, no reset is needed.
    if (totalLongOnDuty <= 0)
    {
      result[0] = 0;
      result[1] = 0;
    }
    else if (consecSecondsOff < requiredSmallResetWithOptionalEODSpare)
    {
      result[0] = requiredSmallReset;
      result[1] = requiredSmallResetWithOptionalEODSpare;
    }
    else if (onDutySecondsLeft <= 0 && consecSecondsOff < requiredBigReset)
    {
      result[0] = requiredBigReset;
      result[1] = requiredBigReset;
    }
    return result;
  }

  public boolean isOnDutyTooEarly()
  {
    return mIsOnDutyTooEarly;
  }


  public DTDateTime getLastSmallResetDateTime()
  {
    return mLastSmallResetDateTime;
  }

  public DTDateTime getLastBigResetDateTime()
  {
    return mLastBigResetDateTime;
  }

  public BreakPeriod getPrevBreakPeriod()
  {
    // An index of -1 (no previous period) gives null; otherwise the period is taken from the
    // loaded list at the engine's index.
    return mPrevBreakPeriodIndex >= 0 ? mBreakPeriods.get(mPrevBreakPeriodIndex) : null;
  }

  public BreakPeriod getCurrBreakPeriod()
  {
    return mCurrBreakPeriodIndex >= 0 ? mBreakPeriods.get(mCurrBreakPeriodIndex) : null;
  }

  public final ArrayList<BreakPeriod> getAllBreakPeriods()
  {
    // Returns the stored list itself, not a copy.
    return mBreakPeriods;
  }

  public int getTotalLongOnDutySecondsLeft()
  {
    return mTotalLongOnDutySecondsLeft;
  }

  public int getSbMinimalBreakPeriodSeconds()
  {
    return mHosRule.getSbMinimalBreakPeriodLengthSeconds();
  }

  public int getSbLongerSleeperBerthSeconds()
  {
    return mHosRule.getSbLongerSleeperPeriodLengthSeconds();
  }

  public int getEffectiveRuleBigResetSeconds()
  {
    final int ruleBigResetSeconds = mHosRule.getBigResetSeconds();
    // An eligible oilfield rule uses its shorter oilfield big reset; every other case uses the
    // rule's normal big reset.
    return this.isOilfieldEligibleForShorterReset() ? mHosRule.getOilBigResetSeconds() : ruleBigResetSeconds;
  }

  public int getRuleSmallResetSeconds()
  {
    return mHosRule.getSmallResetSeconds();
  }

  public boolean isOilfieldAffectBigDay()
  {
    return mIsOilfieldAffectBigDay;
  }

  public boolean isBigDayAffectOilfield()
  {
    return mIsBigDayAffectOilfield;
  }

  public boolean isPersonalConveyanceActive()
  {
    return mIsPersonalConveyanceActive;
  }

  public float getPersonalConveyanceMiles()
  {
    return mPersonalConveyanceMiles;
  }

  public float getPersonalConveyanceTotalMiles()
  {
    return mPersonalConveyanceTotalMiles;
  }

  public int getPersonalConveyanceMinutes()
  {
    return mPersonalConveyanceMinutes;
  }

  public int getPersonalConveyanceSeconds()
  {
    return mPersonalConveyanceSeconds;
  }

  public int getPersonalConveyanceTotalSeconds()
  {
    return mPersonalConveyanceTotalSeconds;
  }

  public DTDateTime getPersonalConveyanceStartDateTime()
  {
    return mPersonalConveyanceStartDateTime;
  }

  public void setPersonalConveyanceActive(boolean isPersonalConveyanceActive)
  {
    mIsPersonalConveyanceActive = isPersonalConveyanceActive;
  }

  public void setPersonalConveyanceStartDateTime(DTDateTime personalConveyanceStartDateTime)
  {
    mPersonalConveyanceStartDateTime = personalConveyanceStartDateTime;
  }

  public void setPersonalConveyanceMiles(float personalConveyanceMiles)
  {
    mPersonalConveyanceMiles = personalConveyanceMiles;
  }

  public void setPersonalConveyanceMinutes(int personalConveyanceMinutes)
  {
    mPersonalConveyanceMinutes = personalConveyanceMinutes;
  }

  public void setOilfieldWaitOn(boolean oilfieldWaitOn)
  {
    mOilfieldWaitOn = oilfieldWaitOn;
  }

  public boolean isExistOnAfter10HourReset()
  {
    return mIsExistOnAfter10HourReset;
  }

  public boolean isCanadianRule()
  {
    return mIsCanadianRule;
  }

  public int getCanadianDeferralDay()
  {
    return mCanadianDeferralDay;
  }

  public boolean isSmallResetUsedToday()
  {
    // Looks up the spare-time entry for the calculation day and returns false when there is none.
    // It needs mCanadianSpareTimeOff, which only setFromHosCoreData creates.
    CANSpareTimeOff.SpareTimeForDay std = mCanadianSpareTimeOff.getSpareTimeForDay(mEndDateTime);
    if (std != null)
      return std.isSmallResetUsedThisDay();
    return false;
  }

  public int getSecondsSinceLastBreak()
  {
    return mSecondsSinceLastBreak;
  }

  public int getTimeRemainingToCompleteRestBreak()
  {
    // These remaining-time getters all delegate to the ExtendDriveCondition, so they follow its
    // loaded state.
    return mExtendDriveCondition.getTimeRemainingToCompleteRestBreak();
  }

  public int getTimeRemainingToCompleteSmallReset()
  {
    return mExtendDriveCondition.getTimeRemainingToCompleteSmallReset();
  }

  public int getTimeRemainingToCompleteBigReset()
  {
    return mExtendDriveCondition.getTimeRemainingToCompleteBigReset();
  }

  public int getTimeRemainingToCompleteCanDailyRestart()
  {
    return mExtendDriveCondition.getTimeRemainingToCompleteCanDailyRestart();
  }

  public int getTimeRemainingToCompleteCanBigBreak()
  {
    return mExtendDriveCondition.getTimeRemainingToCompleteCanBigBreak();
  }

  public int getTimeRemainingToCompleteCanCycle2Break()
  {
    return mExtendDriveCondition.getTimeRemainingToCompleteCanCycle2Break();
  }

  public int getTimeRemainingToCompleteCanDeferralDay2MandatoryOffDuty()
  {
    return mExtendDriveCondition.getTimeRemainingToCompleteCanDeferralDay2MandatoryOffDuty();
  }

  public int getTimeRemainingToCompleteSplitBerth()
  {
    return mExtendDriveCondition.getTimeRemainingToCompleteSplitBerth();
  }

  public boolean isSpareTimeAccommodatedForSmallReset()
  {
    return mExtendDriveCondition.isSpareTimeAccommodatedForSmallReset();
  }

  public DTDateTime getAdverseConditionsTimestamp()
  {
    return mAdverseConditionsTimestamp;
  }

  public DTDateTime getAdverseConditionsUsedTimestamp()
  {
    return mAdverseConditionsUsedTimestamp;
  }

  public DTDateTime getBigDayTimestamp()
  {
    return mBigDayTimestamp;
  }

  public DTDateTime getBigDayUsedTimestamp()
  {
    return mBigDayUsedTimestamp;
  }

  private DTDateTime convertDateTime(DateTime dateTime)
  {
    // Copies year, month, day, hour, minute and second field by field; a null input gives null, so
    // every converted timestamp field may be null.
    if(dateTime!=null)
      return new DTDateTime(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
    return null;
  }

  // Loads every result field from the engine result. It is the only place that creates the
  // violations, spare time off, shift infos and big-reset list.
  public void setFromHosCoreData(HOSCalcResult coreDataResult)
  {
    mEndDateTime = convertDateTime(coreDataResult.getEndDateTime());

    // A new ExtendDriveCondition built from the rule replaces any one passed to the constructor.
    mExtendDriveCondition = new ExtendDriveCondition(mHosRule);
    mExtendDriveCondition.setFromHosCoreData(coreDataResult.getExtendDriveCondition());

    // Decided again here, so results built with the one-argument constructor also get the Canadian
    // flag.
    mIsCanadianRule = mHosRule.getCalcId() != 0;
    mIsBigDayToCalculate = coreDataResult.isBigDayToCalculate();
    mBigDayUsed = coreDataResult.isBigDayUsed();
    mBigDayDateTime = convertDateTime(coreDataResult.getBigDayTimestamp());
    mIsAdverseWeatherToCalculate = coreDataResult.isAdverseWeatherToCalculate();
    mAdverseConditionsOn = coreDataResult.isAdverseConditionsOn();
    mIsRestBreakExistsAfterShiftReset = coreDataResult.isRestBreakExistsAfterShiftReset();
    mSecondsSinceLastBreak = coreDataResult.getSecondsSinceLastBreak();
    mInSplitBerth = coreDataResult.isInSplitBerth();
    mIsInSplitBerthPairingCycle = coreDataResult.getIsInSplitBerthPairingCycle();
    mDeferralAvailability = coreDataResult.getDeferralAvailability();

    // Break periods
    ArrayList<com.pelrarel.ignition.common.engine.ruleresult.BreakPeriod> breakPeriods = coreDataResult.getBreakPeriods();
    // Periods are converted in engine order so that the current and previous indices read next
    // point at the matching entries. The list is appended to, not cleared.
    for (int i = 0; i < breakPeriods.size(); i++)
    {
      BreakPeriod breakPeriod = new BreakPeriod();
      breakPeriod.setFromHosCoreData(breakPeriods.get(i));
      mBreakPeriods.add(breakPeriod);
    }
    mCurrBreakPeriodIndex = coreDataResult.getCrrBPIdx();
    mPrevBreakPeriodIndex = coreDataResult.getPrvBPIdx();

    // Created even when the engine sends no shift info, leaving zero counts and a null start time.
    mMainShiftInfo = new ShiftInfo();
    if(coreDataResult.getMainShiftInfo() != null)
      mMainShiftInfo.setFromHosCoreData(coreDataResult.getMainShiftInfo());

    mAlternateShiftInfo = new ShiftInfo();
    if(coreDataResult.getAlternateShiftInfo() != null)
      mAlternateShiftInfo.setFromHosCoreData(coreDataResult.getAlternateShiftInfo());

    mTotalDriveSeconds = coreDataResult.getTotalDriveSeconds();
    mExcludedShortOnDutySeconds = coreDataResult.getExcludedShortOnDutySeconds();
    mCanadianAccumulatedWorkSeconds = coreDataResult.getCANAccumWorkSeconds();
    mCumulativeShortOnDutySeconds = coreDataResult.getCumulativeShortOnDutySeconds();
    mTotalShortOnDutySeconds = coreDataResult.getTotalShortOnDutySeconds();
    mEffectiveShortOnDutySeconds = coreDataResult.getEffectiveShortOnDutySeconds();
    mEffectiveShortOnDutySecondsNoSplitBerth = coreDataResult.getEffectiveShortOnDutySecondsNoSplitBerth();
    mTotalLongOnDutySeconds = coreDataResult.getTotalLongOnDutySeconds();
    mTotalLongOnDutyForYesterdaySeconds = coreDataResult.getTotalLongOnDutyForYesterdaySeconds();
    mConsecSecondsOff = coreDataResult.getConsecSecondsOff();
    mDriveSecondsLeftToViolation = coreDataResult.getDriveSecondsLeftToViolation();
    mDriveSecondsLeftToViolationNoSplitBerth = coreDataResult.getDriveSecondsLeftToViolationNoSplitBerth();
    mDriveSecondsLeft = coreDataResult.getDriveSecondsRemaining();
    mOnDutySecondsLeft = coreDataResult.getOnDutySecondsLeft();
    mOnDutySecondsLeftNoSplitBerth = coreDataResult.getOnDutySecondsLeftNoSplitBerth();
    mEffectiveShortOnDutySecondsLeft = coreDataResult.getEffectiveShortOnDutySecondsLeft();
    mEffectiveShortOnDutySecondsLeftNoSplitBerth = coreDataResult.getEffectiveShortOnDutySecondsLeftNoSplitBerth();
    // The engine's available weekly on-duty time left is stored as the long on-duty time left.
    mTotalLongOnDutySecondsLeft = coreDataResult.getAvailableWeeklyOnDutySecondsLeft();
    mOffDutyInPassengerSeatSeconds = coreDataResult.getOffDutyInPassengerSeatSeconds();
    mOilfieldCumulativeWaitSeconds = coreDataResult.getOilfieldCumulativeWaitSeconds();
    mOilfieldWaitOn = coreDataResult.isOilfieldWaitOn();
    mIsOilfieldEligibleForShorterReset = coreDataResult.isOilfieldEligibleForShorterReset();
    mIsOilfieldAffectBigDay = coreDataResult.isOilfieldAffectBigDay();
    mIsBigDayAffectOilfield = coreDataResult.isBigDayAffectOilfield();

    // Violations are loaded together with the seconds-left-to-violation-by-type data.
    mViolations = new HOSViolations();
    mViolations.setFromHosCoreData(coreDataResult.getViolations(), coreDataResult.getSecondsLeftToViolationType());
    mInViolation = coreDataResult.isInViolation();

    mLastSmallResetDateTime = convertDateTime(coreDataResult.getLastDailyReset());

    ArrayList<DateTime> bigResets = coreDataResult.getBigResets();
    // A fresh list each call, so earlier big resets are replaced rather than added to.
    mBigResets = new ArrayList<DTDateTime>();
    for (int i = 0; i < bigResets.size(); i++)
    {
      DateTime coreBigReset = bigResets.get(i);
      DTDateTime bigReset = convertDateTime(coreBigReset);
      mBigResets.add(bigReset);
    }

    mLastBigResetDateTime = convertDateTime(coreDataResult.getLastWeeklyReset());
    mBigResetOnDutySeconds = coreDataResult.getBigResetOnDutySeconds();
    mSegmentSeconds = coreDataResult.getSegmentSeconds();
    mSegmentDutyStatus = new EventDutyStatus();
    mSegmentDutyStatus.setFromHosCoreData(coreDataResult.getSegmentDutyStatus());

    // Personal Conveyance Status
    mIsPersonalConveyanceActive = coreDataResult.isPCIsActive();
    mPersonalConveyanceMiles = coreDataResult.getPCDistance();
    mPersonalConveyanceTotalMiles = coreDataResult.getPCTotalDistance();

    mPersonalConveyanceMinutes = coreDataResult.getPCTime();
    mPersonalConveyanceSeconds = coreDataResult.getPCTimeSeconds();
    mPersonalConveyanceTotalSeconds = coreDataResult.getPCTotalTimeSeconds();

    mPersonalConveyanceStartDateTime = convertDateTime(coreDataResult.getPCStartTime());

    // Always created here, which isSmallResetUsedToday and the Canadian branch of
    // detectOnDutyLowSeconds need.
    mCanadianSpareTimeOff = new CANSpareTimeOff();
    mCanadianSpareTimeOff.setFromHosCoreData(coreDataResult.getCanSpareTimeOff());

    // Overwrites the default CAN_NO_DEFERRAL with the engine's deferral-day bit flags.
    mCanadianDeferralDay = coreDataResult.getCANDeferralDay();
    mCanadianFinalDayDriveSeconds = coreDataResult.getCANFinalDayDriveSeconds();
    mCanadianPrevDayDriveSeconds = coreDataResult.getCANPrevDayDriveSeconds();
    mCanadianPrev2DayDriveSeconds = coreDataResult.getCANPrev2DayDriveSeconds();
    mCanadianDeferralDay2MandatoryOffDutySeconds = coreDataResult.getCANDeferraIDay2MandatoryOffDuty();
    mCanadianMaxDeferralSeconds = coreDataResult.getCANMaxDeferralSeconds();
    mCanadianFinalDayWorkSeconds = coreDataResult.getCANFinalDayWorkSeconds();
    mCanadianPrevDayWorkSeconds = coreDataResult.getCANPrevDayWorkSeconds();
    mCanadianPrev2DayWorkSeconds = coreDataResult.getCANPrev2DayWorkSeconds();
    mIsOnDutyTooEarly = coreDataResult.isOnDutyTooEarly();
    mIsExistOnAfter10HourReset = coreDataResult.isExistOnAfter10HourReset();

    mAdverseConditionsTimestamp = convertDateTime(coreDataResult.getAdverseConditionsTimestamp());
    mAdverseConditionsUsedTimestamp = convertDateTime(coreDataResult.getAdverseConditionsUsedTimestamp());
    mBigDayTimestamp = convertDateTime(coreDataResult.getBigDayTimestamp());
    mBigDayUsedTimestamp = convertDateTime(coreDataResult.getBigDayUsedTimestamp());
  }

  // An inner (non-static) class so that it can use the enclosing convertDateTime; it holds one
  // shift's totals for getDiagStrings.
  private class ShiftInfo
  {
    int mCanadianAccumulatedWorkSeconds;
    int mExcludedShortOnDutySeconds;
    int mTotalDriveSeconds;
    DTDateTime mLastShortOnDuty;

    /**
     * Copies the shift's work, excluded and drive seconds, and converts its start time, which may
     * come out null.
     */
    void setFromHosCoreData(com.pelrarel.ignition.common.engine.ruleresult.ShiftInfo shiftInfo)
    {
      mCanadianAccumulatedWorkSeconds = shiftInfo.getCANAccumWorkSeconds();
      mExcludedShortOnDutySeconds = shiftInfo.getExcludedShortOnDutySeconds();
      mTotalDriveSeconds = shiftInfo.getTotalDriveSeconds();
      mLastShortOnDuty = convertDateTime(shiftInfo.getLastShortOnDuty());
    }
  }
}
