/*
 * Holds one break period copied from the core rule-result data: its start and end times, the index
 * where it ends, accumulated total and sleeper-berth seconds, and the reset type.
 * setFromHosCoreData fills the fields, and the getters read them back. Duration is not stored but
 * computed on request from the two times.
 */
package com.pelrarel.ignition.application.hos.rule;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;

public class BreakPeriod
{
    public final static int NO_RESET_BREAK = 0;
    public final static int SMALL_RESET_BREAK = 1;
    /**
     * Reset-type codes that getResetType is compared against; the field defaults to 0, which
     * equals NO_RESET_BREAK.
     */
    public final static int LARGE_RESET_BREAK = - 1;

    /**
     * Stays -1 until core data is copied in.
     */
    private int mEndIndex = -1;
    private DTDateTime mStartTime = null;
    private DTDateTime mEndTime = null;
    private int mEndLongOnDutySeconds = 0;

    private int mBigResetOnDutySeconds;

    /**
     * Starts with status 0 for both actual and calculation, so getActualLastDutyStatus returns 0
     * before any copy.
     */
    private EventDutyStatus mLastDutyStatus = new EventDutyStatus(0);
    private int mTotalSeconds = 0;
    private int mSleeperBerthSeconds = 0;
    private int mLongestSleeperBerthSeconds = 0;

    private int mResetTypeFlag = 0;

    public BreakPeriod ()
    {
    }

    @Override
    public String toString ()
    {
        // Prints "null" for a missing time instead of throwing.
        return "start:" + (mStartTime == null ? "null" : mStartTime.toUniversalString())
            + ", end:" + (mEndTime == null ? "null" : mEndTime.toUniversalString())
            + ", end idx:" + String.valueOf(mEndIndex)
            + ", tot time:" + StringUtils.secondsToRoundedMinutesPretty(mTotalSeconds)
            + ", sleep time:" + StringUtils.secondsToRoundedMinutesPretty(mSleeperBerthSeconds);
    }

    public DTDateTime getStartTime ()
    {
        return mStartTime;
    }
    public DTDateTime getEndTime ()
    {
        return mEndTime;
    }

    public void setEndTime (DTDateTime endTime)
    {
        mEndTime = endTime;
    }

    public int getEndLongOnDutySeconds() {
    	return mEndLongOnDutySeconds;
    }

    public int getBigResetOnDutySeconds() {
    	return mBigResetOnDutySeconds;
    }

    public int getResetType() {
    	return(mResetTypeFlag);
    }

    public int getDurationSeconds() {
    	int seconds = 0;
        // Returns 0 unless both times are set; the int cast drops any fraction of a second.
        if (mStartTime != null && mEndTime != null) {
        	seconds = (int)(new DTTimeSpan(mEndTime, mStartTime).getTotalSeconds());
        }
    	return seconds;
    }

    public int getEndIndex () {
    	return mEndIndex;
    }

    public EventDutyStatus getLastDutyStatus() {
    	return mLastDutyStatus;
    }

    public int getActualLastDutyStatus() {
    	return mLastDutyStatus.getActualDutyStatus();
    }

    public int getTotalSeconds() {
    	return mTotalSeconds;
    }

    public int getSleeperBerthSeconds() {
    	return mSleeperBerthSeconds;
    }

    public int getLongestSleeperBerthSeconds() {
    	return mLongestSleeperBerthSeconds;
    }

    public void setFromHosCoreData(com.pelrarel.ignition.common.engine.ruleresult.BreakPeriod coreData) {
    	// A fresh status object is made on each copy, so earlier callers holding the old one are
    	// not changed.
    	mLastDutyStatus = new EventDutyStatus();
        mLastDutyStatus.setFromHosCoreData(coreData.getLastDutyStatus());
    	mEndIndex = coreData.getEndIndex();

        DateTime startTime = coreData.getStartTime();
        // A null start or end in the core data leaves the previous value in place rather than
        // clearing it.
        if (startTime != null)
        {
        	// Rebuilt from year through second fields only, so no finer unit is carried over.
        	mStartTime = new DTDateTime(startTime.getYear(), startTime.getMonth(), startTime.getDay(), startTime.getHour(), startTime.getMinute(), startTime.getSecond());
        }

        DateTime endTime = coreData.getEndTime();
        if (endTime != null)
        {
        	mEndTime = new DTDateTime(endTime.getYear(), endTime.getMonth(), endTime.getDay(), endTime.getHour(), endTime.getMinute(), endTime.getSecond());
        }

    	mEndLongOnDutySeconds = coreData.getEndLongOnDutySeconds();
    	mTotalSeconds = coreData.getTotalSeconds();
    	mSleeperBerthSeconds = coreData.getSleeperBerthSeconds();
    	mBigResetOnDutySeconds = coreData.getBigResetOnDutySeconds();
    	mResetTypeFlag = coreData.getResetTypeFlag();
    	mLongestSleeperBerthSeconds = coreData.getLongestSleeperBerthSeconds();
    }
}
