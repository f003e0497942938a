/*
 * Carries the values one calculation produces (second counters, limit settings, flags, timestamps,
 * nested result objects and lists) as private fields, each exposed through a plain getter and
 * setter with no logic linking one field to another. The constructor allocates only the two
 * fixed-size int arrays. Every other reference field starts null, every int and float at zero and
 * every boolean false until its setter runs. The two array setters copy element by element into
 * those preallocated arrays and ignore input of the wrong length. Every other reference setter
 * keeps the caller's object itself, so later changes made through either side are shared.
 */
package com.pelrarel.ignition.common.engine;

import com.pelrarel.ignition.common.engine.ruleresult.BreakPeriod;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;
import com.pelrarel.ignition.common.engine.ruleresult.DutyTourFlag;
import com.pelrarel.ignition.common.engine.ruleresult.EventDutyStatus;
import com.pelrarel.ignition.common.engine.ruleresult.ExtendDriveCondition;
import com.pelrarel.ignition.common.engine.ruleresult.HOSCANSpareTimeOff;
import com.pelrarel.ignition.common.engine.ruleresult.HOSOnNewEvents;
import com.pelrarel.ignition.common.engine.ruleresult.HOSViolations;
import com.pelrarel.ignition.common.engine.ruleresult.ShiftInfo;

import java.util.ArrayList;

/**
 * No equals, hashCode or toString is defined here, so two results compare by identity even when
 * every field holds the same value.
 */
public class HOSCalcResult {

    /**
     * Held as a raw int, while mSegmentDutyStatus below is an EventDutyStatus object; the two are
     * separate fields and setting one never updates the other.
     */
    private int mCalculationDutyStatus;
    private int mSegmentSeconds;

    private EventDutyStatus mSegmentDutyStatus;
    private DateTime mSegmentStartTime;
    private DateTime mLastDailyReset;

    /**
     * Whole-second totals with no clamping; the ForYesterday counters are independent fields, and
     * nothing here moves a current total into its ForYesterday counterpart.
     */
    private int mTotalDriveSeconds;
    private int mTotalLongOnDutySeconds;
    private int mTotalShortOnDutySeconds;
    private int mTotalLongDriveForYesterdaySeconds;
    private int mTotalLongOnDutyForYesterdaySeconds;

    /**
     * Each remaining-time value here has a NoSplitBerth twin stored as its own field; no setter
     * derives one from the other or checks that they agree.
     */
    private int mDriveSecondsLeftToViolation;
    private int mDriveSecondsLeftToViolationNoSplitBerth;
    /**
     * Always the 19-slot array made by the constructor; the reference never changes afterwards,
     * because the setter copies into it instead of replacing it.
     */
    private int[] mSecondsLeftToViolationType;
    private int mDriveSecondsRemaining;

    /**
     * Stored exactly as set, negative values included; nothing here compares these against the
     * limit fields further down.
     */
    private int mOnDutySecondsLeft;
    private int mOnDutySecondsLeftNoSplitBerth;
    private int mOnDutyLowSeconds;

    private int mAvailableWeeklyOnDutySecondsLeft;
    private int mRecapTomorrowSeconds;

    /**
     * Cumulative, excluded and effective short on-duty seconds are unrelated fields at this level;
     * any arithmetic tying them together happens in whatever code sets them.
     */
    private int mCumulativeShortOnDutySeconds;
    private int mExcludedShortOnDutySeconds;

    private int mEffectiveShortOnDutySeconds;
    private int mEffectiveShortOnDutySecondsNoSplitBerth;
    private int mEffectiveShortOnDutySecondsLeft;
    private int mEffectiveShortOnDutySecondsLeftNoSplitBerth;
    private int mEffectiveRuleBigResetSeconds;

    /**
     * A counter left at its default reads 0, the same as a real zero reading; there is no separate
     * marker for a value that was never set.
     */
    private int mConsecSecondsOff;
    private int mOffDutyInPassengerSeatSeconds;
    private boolean mOffDutyInPassengerSeat;
    private int mSecondsSinceLastBreak;

    /**
     * Limit values are floats, unlike the int second counters; no unit conversion is applied, so a
     * reader gets back exactly the number and unit the setter used.
     */
    private float mBigResetMinPeriod;
    private float mLongOnDutyTimeFrame;
    private float mMaxTotalDrive;
    private float mMaxTimeBeforeBreakRequired;
    private float mMaxTotalLongOnDuty;
    private float mMinBreakPeriod;

    /**
     * All three flags default to false, so a result never touched by the calculation reports not
     * in violation and not in split berth.
     */
    private boolean mInViolation;
    private boolean mInSplitBerth;
    private boolean mIsInSplitBerthPairingCycle;

    /**
     * Current and previous berth durations are independent; setting the current one does not shift
     * the old value into the previous one.
     */
    private int mCurrentBerthDurationSeconds;
    private int mPreviousBerthDurationSeconds;

    /**
     * A plain int with no range check; the setter accepts any value, negatives included.
     */
    private int mDeferralAvailability;

    /**
     * These object results start null and stay null unless set, so getViolations, getOnNewEvents
     * and getExtendDriveCondition can each return null.
     */
    private HOSViolations mViolations;
    private HOSOnNewEvents mOnNewEvents;
    private ExtendDriveCondition mExtendDriveCondition;

    /**
     * Each timestamp and its Used counterpart are separate fields, and mBigDayUsed is its own
     * boolean, not derived from whether mBigDayUsedTimestamp is non-null.
     */
    private DateTime mAdverseConditionsTimestamp;
    private DateTime mAdverseConditionsUsedTimestamp;
    private DateTime mBigDayTimestamp;
    private DateTime mBigDayUsedTimestamp;
    private boolean mBigDayUsed;

    private boolean mAdverseConditionsOn;
    private boolean mOilfieldWaitOn;

    private int mOilfieldCumulativeWaitSeconds;

    private DateTime mEndDateTime;

    /**
     * Timestamps are held by reference; each getter returns the same DateTime object that was
     * stored, not a copy.
     */
    private DateTime mBigResetStart;
    private int mBigResetOnDutySeconds;
    private DateTime mSmalResetStart;
    private DateTime mLastBigReset;

    /**
     * Lists here start null rather than empty; the getter hands out the stored ArrayList itself,
     * so adding to it changes what this result reports.
     */
    private DateTime mLastDeclinedBigReset;
    private ArrayList<DateTime> mInvalidOffDutiesInPassengerSeat;

    private boolean mCoDriverPresent;

    private boolean mOnDutyTooEarly;
    private DateTime mNextAvailableResetTime;
    private boolean mOilfieldEligibleForShorterReset;

    /**
     * Main and alternate shift info are independent references; either, both or neither may be
     * null.
     */
    private ShiftInfo mMainShiftInfo;
    private ShiftInfo mAlternateShiftInfo;
    private ArrayList<DateTime> mDeclinedBigResetRemarks;

    /**
     * This list is unrelated to the mBigReset boolean declared below; setting one leaves the other
     * as it was.
     */
    private ArrayList<DateTime> mBigResets;

    private DateTime mResetCompleteOnTime;

    private DateTime mLastWeeklyReset;
    private boolean mIsExistOnAfter10HourReset;

    /**
     * Distances are floats and times are ints; mPCTime and mPCTimeSeconds are two unrelated fields
     * with no conversion between them.
     */
    private float mPCDistance;
    private boolean mPCIsActive;
    private float mPCTotalDistance;
    private int mPCTime;
    private int mPCTimeSeconds;
    private int mPCTotalTimeSeconds;
    private DateTime mPCStartTime;
    private boolean mBigReset;


    /**
     * Starts null, not empty, so code that iterates getBreakPeriods before any setBreakPeriods
     * call receives null.
     */
    private ArrayList<BreakPeriod> mBreakPeriods;


    /**
     * Whole-second and day-count values stored as given, with no range or sign checks.
     */
    private int mCANAccumWorkSeconds;
    private int mCANMaxDeferralSeconds;
    private int mCANDeferralDay;
    private int mCANFinalDayDriveSeconds;
    private int mCANPrevDayDriveSeconds;
    private int  mCANDeferraIDay2MandatoryOffDuty;
    private int mCANFinalDayWorkSeconds;
    private ArrayList<DateTime> mOffDutiesInPassengerSeat;
    /**
     * Floats like the other limit fields, with no unit applied here.
     */
    private float mSBTotalBreakTimeRequired;
    private float mSBMinBreakPeriodLength;
    /**
     * Both indices default to 0, which is also a valid first index, so by value alone a reader
     * cannot tell an unset index from one pointing at the first element; nothing here
     * bounds-checks them.
     */
    private  int mCrrBPIdx;
    private int mPrvBPIdx;
    private boolean mRestBreakExistsAfterShiftReset;
    private  int mCANPrevDayWorkSeconds;
    private  int mCANPrev2DayWorkSeconds;
    /**
     * Default false, so each of these options reads as off until the calculation sets it.
     */
    private boolean mIsBigDayToCalculate;
    private boolean mIsAdverseWeatherToCalculate;
    /**
     * A different field from mOilfieldEligibleForShorterReset declared earlier; each has its own
     * accessor pair, and writing one leaves the other unchanged.
     */
    private boolean mIsOilfieldEligibleForShorterReset;
    private boolean mIsOilfieldAffectBigDay;
    private boolean mIsBigDayAffectOilfield;
    private ArrayList<DutyTourFlag> mDutyTourFlags;

    /**
     * Null until set, like the other nested result objects.
     */
    private HOSCANSpareTimeOff mCanSpareTimeOff;

    private int mCANPrev2DayDriveSeconds;
    private int mCANPrevDeferralDay;
    /**
     * Two slots allocated by the constructor and overwritten only by a two-element array.
     */
    private int[] mResetSecondsArray;



    /**
     * Allocates only the two arrays, so their getters never return null and their copying setters
     * always have a target; every other reference stays null.
     */
    public HOSCalcResult()
    {
        // The setter accepts only 19-element input and writes those indices into this array, so a
        // new length has to be applied in both places together.
        mSecondsLeftToViolationType = new int[19];
        // Paired with the length-2 check in setResetSecondsArray in the same way.
        mResetSecondsArray = new int[2];
    }

    public int getTotalDriveSeconds() {
        return mTotalDriveSeconds;
    }

    /**
     * No clamping or validation; a negative or very large value is stored as given.
     */
    public void setTotalDriveSeconds(int mTotalDriveSeconds) {
        this.mTotalDriveSeconds = mTotalDriveSeconds;
    }

    public int getTotalLongOnDutySeconds() {
        return mTotalLongOnDutySeconds;
    }

    public void setTotalLongOnDutySeconds(int mTotalLongOnDutySeconds) {
        this.mTotalLongOnDutySeconds = mTotalLongOnDutySeconds;
    }

    public int getConsecSecondsOff() {
        return mConsecSecondsOff;
    }

    public void setConsecSecondsOff(int mConsecSecondsOff) {
        this.mConsecSecondsOff = mConsecSecondsOff;
    }

    public int getOffDutyInPassengerSeatSeconds() {
        return mOffDutyInPassengerSeatSeconds;
    }

    public void setOffDutyInPassengerSeatSeconds(int mOffDutyInPassengerSeatSeconds) {
        this.mOffDutyInPassengerSeatSeconds = mOffDutyInPassengerSeatSeconds;
    }

    public int getSecondsSinceLastBreak() {
        return mSecondsSinceLastBreak;
    }

    public void setSecondsSinceLastBreak(int mSecondsSinceLastBreak) {
        this.mSecondsSinceLastBreak = mSecondsSinceLastBreak;
    }

    public int getDriveSecondsLeftToViolation() {
        return mDriveSecondsLeftToViolation;
    }

    /**
     * Stored as given, including negative values; no comparison with the NoSplitBerth twin happens
     * here.
     */
    public void setDriveSecondsLeftToViolation(int mDriveSecondsLeftToViolation) {
        this.mDriveSecondsLeftToViolation = mDriveSecondsLeftToViolation;
    }

    public int getDriveSecondsLeftToViolationNoSplitBerth() {
        return mDriveSecondsLeftToViolationNoSplitBerth;
    }

    public void setDriveSecondsLeftToViolationNoSplitBerth(int mDriveSecondsLeftToViolationNoSplitBerth) {
        this.mDriveSecondsLeftToViolationNoSplitBerth = mDriveSecondsLeftToViolationNoSplitBerth;
    }

    /**
     * Returns the live internal array, not a copy, so writing into the returned array changes this
     * result directly, unlike the setter, which copies.
     */
    public int[] getSecondsLeftToViolationType() {
        return mSecondsLeftToViolationType;
    }


    /**
     * Copies the values in rather than keeping the caller's array, so later changes to the
     * argument do not show up in this result.
     */
    public void setSecondsLeftToViolationType(int[] mSecondsLeftToViolationType)
    {
      // Null or any length other than 19 is ignored without an exception. For example, an
      // 18-element array leaves all 19 previous values, zeros at first, untouched, with no partial
      // copy.
      if(mSecondsLeftToViolationType !=null && mSecondsLeftToViolationType.length ==19)
      {
          // The loop bound is the argument's length, which the guard has fixed at 19, so each
          // index from 0 to 18 of the internal array is overwritten once.
          for(int i=0;i<mSecondsLeftToViolationType.length;++i) {
              this.mSecondsLeftToViolationType[i] = mSecondsLeftToViolationType[i];
          }
      }
    }

    /**
     * A separate field from the SecondsLeftToViolation values; neither is computed from the other
     * here.
     */
    public int getDriveSecondsRemaining() {
        return mDriveSecondsRemaining;
    }

    public void setDriveSecondsRemaining(int mDriveSecondsRemaining) {
        this.mDriveSecondsRemaining = mDriveSecondsRemaining;
    }

    public int getOilfieldCumulativeWaitSeconds() {
        return mOilfieldCumulativeWaitSeconds;
    }

    public void setOilfieldCumulativeWaitSeconds(int mOilfieldCumulativeWaitSeconds) {
        this.mOilfieldCumulativeWaitSeconds = mOilfieldCumulativeWaitSeconds;
    }

    public int getCANAccumWorkSeconds() {
        return mCANAccumWorkSeconds;
    }

    public void setCANAccumWorkSeconds(int mCANAccumWorkSeconds) {
        this.mCANAccumWorkSeconds = mCANAccumWorkSeconds;
    }

    public int getCANMaxDeferralSeconds() {
        return mCANMaxDeferralSeconds;
    }

    public void setCANMaxDeferralSeconds(int mCANMaxDeferralSeconds) {
        this.mCANMaxDeferralSeconds = mCANMaxDeferralSeconds;
    }

    public int getTotalShortOnDutySeconds() {
        return mTotalShortOnDutySeconds;
    }

    public void setTotalShortOnDutySeconds(int mTotalShortOnDutySeconds) {
        this.mTotalShortOnDutySeconds = mTotalShortOnDutySeconds;
    }


    public int getEffectiveShortOnDutySeconds() {
        return mEffectiveShortOnDutySeconds;
    }

    public void setEffectiveShortOnDutySeconds(int mEffectiveShortOnDutySeconds) {
        this.mEffectiveShortOnDutySeconds = mEffectiveShortOnDutySeconds;
    }

    public int getEffectiveShortOnDutySecondsNoSplitBerth() {
        return mEffectiveShortOnDutySecondsNoSplitBerth;
    }

    public void setEffectiveShortOnDutySecondsNoSplitBerth(int mEffectiveShortOnDutySecondsNoSplitBerth) {
        this.mEffectiveShortOnDutySecondsNoSplitBerth = mEffectiveShortOnDutySecondsNoSplitBerth;
    }

    public int getCurrentBerthDurationSeconds() {
        return mCurrentBerthDurationSeconds;
    }

    public void setCurrentBerthDurationSeconds(int mCurrentBerthDurationSeconds) {
        this.mCurrentBerthDurationSeconds = mCurrentBerthDurationSeconds;
    }

    public int getPreviousBerthDurationSeconds() {
        return mPreviousBerthDurationSeconds;
    }

    public void setPreviousBerthDurationSeconds(int mPreviousBerthDurationSeconds) {
        this.mPreviousBerthDurationSeconds = mPreviousBerthDurationSeconds;
    }

    public float getBigResetMinPeriod() {
        return mBigResetMinPeriod;
    }

    /**
     * Setting a limit does not recompute any remaining-time field; those keep whatever values were
     * last set.
     */
    public void setBigResetMinPeriod(float mBigResetMinPeriod) {
        this.mBigResetMinPeriod = mBigResetMinPeriod;
    }

    public float getLongOnDutyTimeFrame() {
        return mLongOnDutyTimeFrame;
    }

    public void setLongOnDutyTimeFrame(float mLongOnDutyTimeFrame) {
        this.mLongOnDutyTimeFrame = mLongOnDutyTimeFrame;
    }

    public float getMaxTotalDrive() {
        return mMaxTotalDrive;
    }

    public void setMaxTotalDrive(float mMaxTotalDrive) {
        this.mMaxTotalDrive = mMaxTotalDrive;
    }

    public float getMaxTimeBeforeBreakRequired() {
        return mMaxTimeBeforeBreakRequired;
    }

    public void setMaxTimeBeforeBreakRequired(float mMaxTimeBeforeBreakRequired) {
        this.mMaxTimeBeforeBreakRequired = mMaxTimeBeforeBreakRequired;
    }

    public float getMaxTotalLongOnDuty() {
        return mMaxTotalLongOnDuty;
    }

    public void setMaxTotalLongOnDuty(float mMaxTotalLongOnDuty) {
        this.mMaxTotalLongOnDuty = mMaxTotalLongOnDuty;
    }

    public float getMinBreakPeriod() {
        return mMinBreakPeriod;
    }

    public void setMinBreakPeriod(float mMinBreakPeriod) {
        this.mMinBreakPeriod = mMinBreakPeriod;
    }



    public float getSBTotalBreakTimeRequired() {
        return mSBTotalBreakTimeRequired;
    }

    public void setSBTotalBreakTimeRequired(float mSBTotalBreakTimeRequired) {
        this.mSBTotalBreakTimeRequired = mSBTotalBreakTimeRequired;
    }

    public float getSBMinBreakPeriodLength() {
        return mSBMinBreakPeriodLength;
    }

    public void setSBMinBreakPeriodLength(float mSBMinBreakPeriodLength) {
        this.mSBMinBreakPeriodLength = mSBMinBreakPeriodLength;
    }

    /**
     * Returns the raw int as set; zero is both the default and a possible real value.
     */
    public int getDeferralAvailability() {
        return mDeferralAvailability;
    }

    public void setDeferralAvailability(int mDeferralAvailability) {
        this.mDeferralAvailability = mDeferralAvailability;
    }

    public boolean isRestBreakExistsAfterShiftReset() {
        return mRestBreakExistsAfterShiftReset;
    }

    public void setRestBreakExistsAfterShiftReset(boolean mRestBreakExistsAfterShiftReset) {
        this.mRestBreakExistsAfterShiftReset = mRestBreakExistsAfterShiftReset;
    }

    public HOSViolations getViolations() {
        return mViolations;
    }

    public void setViolations(HOSViolations mViolations) {
        this.mViolations = mViolations;
    }

    public boolean isInViolation() {
        return mInViolation;
    }

    /**
     * Only stores the flag; it is not derived from getViolations, which may be null while this
     * reads true or false.
     */
    public void setInViolation(boolean mInViolation) {
        this.mInViolation = mInViolation;
    }

    public boolean isInSplitBerth() {
        return mInSplitBerth;
    }

    public void setInSplitBerth(boolean mInSplitBerth) {
        this.mInSplitBerth = mInSplitBerth;
    }

    /**
     * This boolean getter uses the get prefix, unlike the is prefix on the other booleans, so
     * callers must use this exact name.
     */
    public boolean getIsInSplitBerthPairingCycle() {
        return mIsInSplitBerthPairingCycle;
    }

    public void setIsInSplitBerthPairingCycle(boolean aIsInSplitBerthPairingCycle) {
        mIsInSplitBerthPairingCycle = aIsInSplitBerthPairingCycle;
    }

    public ExtendDriveCondition getExtendDriveCondition() {
        return mExtendDriveCondition;
    }

    public void setExtendDriveCondition(ExtendDriveCondition mExtendDriveCondition) {
        this.mExtendDriveCondition = mExtendDriveCondition;
    }

    /**
     * Null until set; nothing here checks it against mSegmentStartTime or any other timestamp.
     */
    public DateTime getEndDateTime() {
        return mEndDateTime;
    }

    public void setEndDateTime(DateTime mEndDateTime) {
        this.mEndDateTime = mEndDateTime;
    }

    public boolean isAdverseConditionsOn() {
        return mAdverseConditionsOn;
    }

    public void setAdverseConditionsOn(boolean mAdverseConditionsOn) {
        this.mAdverseConditionsOn = mAdverseConditionsOn;
    }

    public boolean isBigDayUsed() {
        return mBigDayUsed;
    }

    public void setBigDayUsed(boolean mBigDayUsed) {
        this.mBigDayUsed = mBigDayUsed;
    }

    public boolean isCoDriverPresent() {
        return mCoDriverPresent;
    }

    public void setCoDriverPresent(boolean mCoDriverPresent) {
        this.mCoDriverPresent = mCoDriverPresent;
    }

    public boolean isOilfieldWaitOn() {
        return mOilfieldWaitOn;
    }

    public void setOilfieldWaitOn(boolean mOilfieldWaitOn) {
        this.mOilfieldWaitOn = mOilfieldWaitOn;
    }

    public boolean isOnDutyTooEarly() {
        return mOnDutyTooEarly;
    }

    public void setOnDutyTooEarly(boolean mOnDutyTooEarly) {
        this.mOnDutyTooEarly = mOnDutyTooEarly;
    }

    public boolean isOilfieldEligibleForShorterReset() {
        return mOilfieldEligibleForShorterReset;
    }

    public void setOilfieldEligibleForShorterReset(boolean mOilfieldEligibleForShorterReset) {
        this.mOilfieldEligibleForShorterReset = mOilfieldEligibleForShorterReset;
    }

    public DateTime getLastDailyReset() {
        return mLastDailyReset;
    }

    public void setLastDailyReset(DateTime mLastDailyReset) {
        this.mLastDailyReset = mLastDailyReset;
    }

    public DateTime getBigResetStart() {
        return mBigResetStart;
    }

    public void setBigResetStart(DateTime mBigResetStart) {
        this.mBigResetStart = mBigResetStart;
    }

    public DateTime getLastBigReset() {
        return mLastBigReset;
    }

    public void setLastBigReset(DateTime mLastBigReset) {
        this.mLastBigReset = mLastBigReset;
    }

    public DateTime getLastDeclinedBigReset() {
        return mLastDeclinedBigReset;
    }

    public void setLastDeclinedBigReset(DateTime mLastDeclinedBigReset) {
        this.mLastDeclinedBigReset = mLastDeclinedBigReset;
    }

    /**
     * May return null if the list was never set; otherwise returns the stored ArrayList itself.
     */
    public ArrayList<DateTime> getInvalidOffDutiesInPassengerSeat() {
        return mInvalidOffDutiesInPassengerSeat;
    }

    /**
     * Keeps the caller's list itself; passing null is accepted and makes the getter return null.
     */
    public void setInvalidOffDutiesInPassengerSeat(ArrayList<DateTime> mInvalidOffDutiesInPassengerSeat) {
        this.mInvalidOffDutiesInPassengerSeat = mInvalidOffDutiesInPassengerSeat;
    }

    public DateTime getNextAvailableResetTime() {
        return mNextAvailableResetTime;
    }

    public void setNextAvailableResetTime(DateTime mNextAvailableResetTime) {
        this.mNextAvailableResetTime = mNextAvailableResetTime;
    }

    public DateTime getResetCompleteOnTime() {
        return mResetCompleteOnTime;
    }

    public void setResetCompleteOnTime(DateTime mResetCompleteOnTime) {
        this.mResetCompleteOnTime = mResetCompleteOnTime;
    }

    public int getRecapTomorrowSeconds() {
        return mRecapTomorrowSeconds;
    }

    public void setRecapTomorrowSeconds(int mRecapTomorrowSeconds) {
        this.mRecapTomorrowSeconds = mRecapTomorrowSeconds;
    }

    /**
     * Reads the single boolean only; it is not derived from whether getBigResets is empty.
     */
    public boolean isBigReset() {
        return mBigReset;
    }

    public void setBigReset(boolean mBigReset) {
        this.mBigReset = mBigReset;
    }

    public int getSegmentSeconds() {
        return mSegmentSeconds;
    }

    public void setSegmentSeconds(int mSegmentSeconds) {
        this.mSegmentSeconds = mSegmentSeconds;
    }

    public DateTime getSegmentStartTime() {
        return mSegmentStartTime;
    }

    public void setSegmentStartTime(DateTime mSegmentStartTime) {
        this.mSegmentStartTime = mSegmentStartTime;
    }

    public EventDutyStatus getSegmentDutyStatus() {
        return mSegmentDutyStatus;
    }

    public void setSegmentDutyStatus(EventDutyStatus mSegmentDutyStatus) {
        this.mSegmentDutyStatus = mSegmentDutyStatus;
    }

    public int getCalculationDutyStatus() {
        return mCalculationDutyStatus;
    }

    /**
     * Overwrites the int only; mSegmentDutyStatus keeps its own value.
     */
    public void setCalculationDutyStatus(int mCalculationDutyStatus) {
        this.mCalculationDutyStatus = mCalculationDutyStatus;
    }

    public boolean isOffDutyInPassengerSeat() {
        return mOffDutyInPassengerSeat;
    }

    public void setOffDutyInPassengerSeat(boolean mOffDutyInPassengerSeat) {
        this.mOffDutyInPassengerSeat = mOffDutyInPassengerSeat;
    }

    public DateTime getBigDayTimestamp() {
        return mBigDayTimestamp;
    }



    public void setBigDayTimestamp(DateTime mBigDayTimestamp) {
        this.mBigDayTimestamp = mBigDayTimestamp;
    }

    public int getCANDeferralDay() {
        return mCANDeferralDay;
    }

    public void setCANDeferralDay(int mCANDeferralDay) {
        this.mCANDeferralDay = mCANDeferralDay;
    }

    public boolean isPCIsActive() {
        return mPCIsActive;
    }

    public void setPCIsActive(boolean mPCIsActive) {
        this.mPCIsActive = mPCIsActive;
    }

    public float getPCTotalDistance() {
        return mPCTotalDistance;
    }

    public void setPCTotalDistance(float mPCTotalDistance) {
        this.mPCTotalDistance = mPCTotalDistance;
    }

    public int getPCTime() {
        return mPCTime;
    }

    /**
     * Setting this leaves mPCTimeSeconds and mPCTotalTimeSeconds unchanged.
     */
    public void setPCTime(int mPCTime) {
        this.mPCTime = mPCTime;
    }

    public int getPCTimeSeconds() {
        return mPCTimeSeconds;
    }

    public void setPCTimeSeconds(int mPCTimeSeconds) {
        this.mPCTimeSeconds = mPCTimeSeconds;
    }

    public int getPCTotalTimeSeconds() {
        return mPCTotalTimeSeconds;
    }

    public void setPCTotalTimeSeconds(int mPCTotalTimeSeconds) {
        this.mPCTotalTimeSeconds = mPCTotalTimeSeconds;
    }

    public DateTime getPCStartTime() {
        return mPCStartTime;
    }

    public void setPCStartTime(DateTime mPCStartTime) {
        this.mPCStartTime = mPCStartTime;
    }

    public ShiftInfo getMainShiftInfo() {
        return mMainShiftInfo;
    }

    public void setMainShiftInfo(ShiftInfo mMainShiftInfo) {
        this.mMainShiftInfo = mMainShiftInfo;
    }

    public ShiftInfo getAlternateShiftInfo() {
        return mAlternateShiftInfo;
    }

    public void setAlternateShiftInfo(ShiftInfo mAlternateShiftInfo) {
        this.mAlternateShiftInfo = mAlternateShiftInfo;
    }

    public DateTime getSmalResetStart() {
        return mSmalResetStart;
    }

    public void setSmalResetStart(DateTime mSmalResetStart) {
        this.mSmalResetStart = mSmalResetStart;
    }

    public ArrayList<DateTime> getDeclinedBigResetRemarks() {
        return mDeclinedBigResetRemarks;
    }

    public void setDeclinedBigResetRemarks(ArrayList<DateTime> mDeclinedBigResetRemarks) {
        this.mDeclinedBigResetRemarks = mDeclinedBigResetRemarks;
    }

    /**
     * Returns the stored list itself, possibly null, not a snapshot.
     */
    public ArrayList<DateTime> getBigResets() {
        return mBigResets;
    }

    public void setBigResets(ArrayList<DateTime> mBigResets) {
        this.mBigResets = mBigResets;
    }

    public DateTime getLastWeeklyReset() {
        return mLastWeeklyReset;
    }

    public void setLastWeeklyReset(DateTime mLastWeeklyReset) {
        this.mLastWeeklyReset = mLastWeeklyReset;
    }

    public boolean isExistOnAfter10HourReset() {
        return mIsExistOnAfter10HourReset;
    }

    public void setIsExistOnAfter10HourReset(boolean mIsExistOnAfter10HourReset) {
        this.mIsExistOnAfter10HourReset = mIsExistOnAfter10HourReset;
    }

    public float getPCDistance() {
        return mPCDistance;
    }

    public void setPCDistance(float aDistance) {
        mPCDistance = aDistance;
    }

    public int getBigResetOnDutySeconds() {
        return mBigResetOnDutySeconds;
    }

    public void setBigResetOnDutySeconds(int aBigResetOnDutySeconds) {
        mBigResetOnDutySeconds = aBigResetOnDutySeconds;
    }

    public ArrayList<BreakPeriod> getBreakPeriods() {
        return mBreakPeriods;
    }

    /**
     * Shares the given list with the caller; later additions by either side appear in both.
     */
    public void setBreakPeriods(ArrayList<BreakPeriod> breakPeriods) {
        mBreakPeriods = breakPeriods;
    }

    public int getCANFinalDayDriveSeconds() {
        return mCANFinalDayDriveSeconds;
    }

    public void setCANFinalDayDriveSeconds(int mCANFinalDayDriveSeconds) {
        this.mCANFinalDayDriveSeconds = mCANFinalDayDriveSeconds;
    }

    public int getCANPrevDayDriveSeconds() {
        return mCANPrevDayDriveSeconds;
    }

    public void setCANPrevDayDriveSeconds(int mCANPrevDayDriveSeconds) {
        this.mCANPrevDayDriveSeconds = mCANPrevDayDriveSeconds;
    }

    public int getCANDeferraIDay2MandatoryOffDuty() {
        return mCANDeferraIDay2MandatoryOffDuty;
    }

    public void setCANDeferraIDay2MandatoryOffDuty(int mCANDeferraIDay2MandatoryOffDuty) {
        this.mCANDeferraIDay2MandatoryOffDuty = mCANDeferraIDay2MandatoryOffDuty;
    }

    public int getCANFinalDayWorkSeconds() {
        return mCANFinalDayWorkSeconds;
    }

    public void setCANFinalDayWorkSeconds(int mCANFinalDayWorkSeconds) {
        this.mCANFinalDayWorkSeconds = mCANFinalDayWorkSeconds;
    }

    public ArrayList<DateTime> getOffDutiesInPassengerSeat() {
        return mOffDutiesInPassengerSeat;
    }

    public void setOffDutiesInPassengerSeat(ArrayList<DateTime> mOffDutiesInPassengerSeat) {
        this.mOffDutiesInPassengerSeat = mOffDutiesInPassengerSeat;
    }

    /**
     * Stored as given; negative values are accepted and are not compared with
     * mOnDutySecondsLeftNoSplitBerth.
     */
    public int getOnDutySecondsLeft() {
        return mOnDutySecondsLeft;
    }

    public void setOnDutySecondsLeft(int mOnDutySecondsLeft) {
        this.mOnDutySecondsLeft = mOnDutySecondsLeft;
    }

    public int getOnDutySecondsLeftNoSplitBerth() {
        return mOnDutySecondsLeftNoSplitBerth;
    }

    public void setOnDutySecondsLeftNoSplitBerth(int mOnDutySecondsLeftNoSplitBerth) {
        this.mOnDutySecondsLeftNoSplitBerth = mOnDutySecondsLeftNoSplitBerth;
    }

    public int getCumulativeShortOnDutySeconds() {
        return mCumulativeShortOnDutySeconds;
    }

    public void setCumulativeShortOnDutySeconds(int mCumulativeShortOnDutySeconds) {
        this.mCumulativeShortOnDutySeconds = mCumulativeShortOnDutySeconds;
    }

    public int getExcludedShortOnDutySeconds() {
        return mExcludedShortOnDutySeconds;
    }

    public void setExcludedShortOnDutySeconds(int mExcludedShortOnDutySeconds) {
        this.mExcludedShortOnDutySeconds = mExcludedShortOnDutySeconds;
    }

    public boolean isBigDayToCalculate() {
        return mIsBigDayToCalculate;
    }


    public void setIsBigDayToCalculate(boolean mIsBigDayToCalculate) {
        this.mIsBigDayToCalculate = mIsBigDayToCalculate;
    }

    public boolean isAdverseWeatherToCalculate() {
        return mIsAdverseWeatherToCalculate;
    }

    public void setIsAdverseWeatherToCalculate(boolean mIsAdverseWeatherToCalculate) {
        this.mIsAdverseWeatherToCalculate = mIsAdverseWeatherToCalculate;
    }

    /**
     * No relation to the other on-duty fields is enforced here.
     */
    public int getOnDutyLowSeconds() {
        return mOnDutyLowSeconds;
    }

    public void setOnDutyLowSeconds(int mOnDutyLowSeconds) {
        this.mOnDutyLowSeconds = mOnDutyLowSeconds;
    }

    public int getAvailableWeeklyOnDutySecondsLeft() {
        return mAvailableWeeklyOnDutySecondsLeft;
    }

    public void setAvailableWeeklyOnDutySecondsLeft(int mAvailableWeeklyOnDutySecondsLeft) {
        this.mAvailableWeeklyOnDutySecondsLeft = mAvailableWeeklyOnDutySecondsLeft;
    }

    public boolean isOilfieldAffectBigDay() {
        return mIsOilfieldAffectBigDay;
    }

    public void setIsOilfieldAffectBigDay(boolean mIsOilfieldAffectBigDay) {
        this.mIsOilfieldAffectBigDay = mIsOilfieldAffectBigDay;
    }

    public boolean isBigDayAffectOilfield() {
        return mIsBigDayAffectOilfield;
    }

    public void setIsBigDayAffectOilfield(boolean mIsBigDayAffectOilfield) {
        this.mIsBigDayAffectOilfield = mIsBigDayAffectOilfield;
    }

    public HOSOnNewEvents getOnNewEvents() {
        return mOnNewEvents;
    }

    public void setOnNewEvents(HOSOnNewEvents aOnNewEvents) {
        mOnNewEvents = aOnNewEvents;
    }

    /**
     * Null until set, like the other nested result objects.
     */
    public HOSCANSpareTimeOff getCanSpareTimeOff() {
        return mCanSpareTimeOff;
    }

    public void setCanSpareTimeOff(HOSCANSpareTimeOff mCanSpareTimeOff) {
        this.mCanSpareTimeOff = mCanSpareTimeOff;
    }

    public DateTime getAdverseConditionsTimestamp() {
        return mAdverseConditionsTimestamp;
    }

    public void setAdverseConditionsTimestamp(DateTime mAdverseConditionsTimestamp) {
        this.mAdverseConditionsTimestamp = mAdverseConditionsTimestamp;
    }

    public int getPrvBPIdx() {
        return mPrvBPIdx;
    }

    public void setPrvBPIdx(int mPrvBPIdx) {
        this.mPrvBPIdx = mPrvBPIdx;
    }

    public int getCrrBPIdx() {
        return mCrrBPIdx;
    }

    public void setCrrBPIdx(int mCrrBPIdx) {
        this.mCrrBPIdx = mCrrBPIdx;
    }

    /**
     * Changes only this yesterday total; the current-day total is not touched.
     */
    public int getTotalLongOnDutyForYesterdaySeconds() {
        return mTotalLongOnDutyForYesterdaySeconds;
    }

    public void setTotalLongOnDutyForYesterdaySeconds(int mTotalLongOnDutyForYesterdaySeconds) {
        this.mTotalLongOnDutyForYesterdaySeconds = mTotalLongOnDutyForYesterdaySeconds;
    }

    public int getCANPrev2DayDriveSeconds() {
        return mCANPrev2DayDriveSeconds;
    }

    public void setCANPrev2DayDriveSeconds(int mCANPrev2DayDriveSeconds) {
        this.mCANPrev2DayDriveSeconds = mCANPrev2DayDriveSeconds;
    }

    public int getCANPrevDayWorkSeconds() {
        return mCANPrevDayWorkSeconds;
    }

    public void setCANPrevDayWorkSeconds(int mCANPrevDayWorkSeconds) {
        this.mCANPrevDayWorkSeconds = mCANPrevDayWorkSeconds;
    }

    public int getCANPrev2DayWorkSeconds() {
        return mCANPrev2DayWorkSeconds;
    }

    public void setCANPrev2DayWorkSeconds(int mCANPrev2DayWorkSeconds) {
        this.mCANPrev2DayWorkSeconds = mCANPrev2DayWorkSeconds;
    }

    public int getCANPrevDeferralDay() {
        return mCANPrevDeferralDay;
    }

    public void setCANPrevDeferralDay(int mCANPrevDeferralDay) {
        this.mCANPrevDeferralDay = mCANPrevDeferralDay;
    }

    public int getTotalLongDriveForYesterdaySeconds() {
        return mTotalLongDriveForYesterdaySeconds;
    }

    public void setTotalLongDriveForYesterdaySeconds(int mTotalLongDriveForYesterdaySeconds) {
        this.mTotalLongDriveForYesterdaySeconds = mTotalLongDriveForYesterdaySeconds;
    }

    /**
     * Reads mIsOilfieldEligibleForShorterReset, not the field behind
     * isOilfieldEligibleForShorterReset, so the two getters can return different values.
     */
    public boolean isIsOilfieldEligibleForShorterReset() {
        return mIsOilfieldEligibleForShorterReset;
    }

    public void setIsOilfieldEligibleForShorterReset(boolean mIsOilfieldEligibleForShorterReset) {
        this.mIsOilfieldEligibleForShorterReset = mIsOilfieldEligibleForShorterReset;
    }

    public int getEffectiveShortOnDutySecondsLeft() {
        return mEffectiveShortOnDutySecondsLeft;
    }

    public void setEffectiveShortOnDutySecondsLeft(int mEffectiveShortOnDutySecondsLeft) {
        this.mEffectiveShortOnDutySecondsLeft = mEffectiveShortOnDutySecondsLeft;
    }

    public int getEffectiveShortOnDutySecondsLeftNoSplitBerth() {
        return mEffectiveShortOnDutySecondsLeftNoSplitBerth;
    }

    public void setEffectiveShortOnDutySecondsLeftNoSplitBerth(int mEffectiveShortOnDutySecondsLeftNoSplitBerth) {
        this.mEffectiveShortOnDutySecondsLeftNoSplitBerth = mEffectiveShortOnDutySecondsLeftNoSplitBerth;
    }

    /**
     * Stored as given, with no link to mResetSecondsArray or to the big-reset timestamps.
     */
    public int getEffectiveRuleBigResetSeconds() {
        return mEffectiveRuleBigResetSeconds;
    }

    public void setEffectiveRuleBigResetSeconds(int mEffectiveRuleBigResetSeconds) {
        this.mEffectiveRuleBigResetSeconds = mEffectiveRuleBigResetSeconds;
    }

    /**
     * Live internal two-slot array, never null; writing into it changes this result directly.
     */
    public int[] getResetSecondsArray() {
        return mResetSecondsArray;
    }

    /**
     * Same copy-in rule as setSecondsLeftToViolationType, but for exactly two elements: passing
     * {a, b} overwrites slots 0 and 1, while null, {a} or a three-element array changes nothing.
     */
    public void setResetSecondsArray(int[] mResetSecondsArray)
    {
        if(mResetSecondsArray !=null && mResetSecondsArray.length ==2)
        {
          // Runs exactly twice once the guard passes, writing index 0 and then index 1.
          for(int i=0;i<mResetSecondsArray.length;++i) {
              this.mResetSecondsArray[i] = mResetSecondsArray[i];
          }
        }
    }

    /**
     * Null until set; returns the stored list itself.
     */
    public ArrayList<DutyTourFlag> getDutyTourFlags() {
        return mDutyTourFlags;
    }

    /**
     * Keeps the caller's list rather than a copy, and accepts null.
     */
    public void setDutyTourFlags(ArrayList<DutyTourFlag> aDutyTourFlags) {
        mDutyTourFlags = aDutyTourFlags;
    }

    public DateTime getAdverseConditionsUsedTimestamp() {
        return mAdverseConditionsUsedTimestamp;
    }

    public void setAdverseConditionsUsedTimestamp(DateTime aAdverseConditionsUsedTimestamp) {
        mAdverseConditionsUsedTimestamp = aAdverseConditionsUsedTimestamp;
    }

    public DateTime getBigDayUsedTimestamp() {
        return mBigDayUsedTimestamp;
    }

    /**
     * Setting this timestamp does not set mBigDayUsed; code that relies on both has to set each
     * one.
     */
    public void setBigDayUsedTimestamp(DateTime aBigDayUsedTimestamp) {
        mBigDayUsedTimestamp = aBigDayUsedTimestamp;
    }
}
