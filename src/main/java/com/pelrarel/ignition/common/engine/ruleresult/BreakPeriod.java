/*
 * Holds the figures for one break period found in a list of duty events: its start and end times,
 * end indexes into that list, second totals for the break and its sleeper berth part, on-duty and
 * drive seconds around it, and a reset type flag. The class has only getters and setters, so each
 * value is whatever a caller last stored. Int fields start at 0 and object fields at null. Nothing
 * checks that the fields agree with each other, for example that the start time comes before the
 * end time.
 */
package com.pelrarel.ignition.common.engine.ruleresult;

/**
 * This class represents an individual break period.
 */
public class BreakPeriod
{
	/**
	 * Candidate values for the reset type flag. The class never reads them itself, and because
	 * mResetTypeFlag defaults to 0, a new object reports NO_RESET_BREAK until a caller sets
	 * another value.
	 */
	public static final int LARGE_RESET_BREAK = -1;
	public static final int NO_RESET_BREAK = 0;
	public static final int SMALL_RESET_BREAK = 1;

	/**
	 * Index in the duty event list where the break ends. Its default of 0 is also a valid index,
	 * so a fresh object cannot be told apart from one whose break ends at the first event.
	 */
	private int mEndIndex; 
	private int mEndIndexOfLongestSleeperBerth;
	private int mBigResetOnDutySeconds;
	private EventDutyStatus mLastDutyStatus;	
	
	/**
	 * Seconds of short on duty time excluded before the break
	 */
	private int mExcludedShortOnDutySecondsBeforeBreak;
	
	private int mEndLongOnDutySeconds;
	/**
	 * End time for a break period
	 */
	private DateTime mEndTime;
	/**
	 * Start time for the break period
	 */
	private DateTime mStartTime;
	private int mTotalSeconds;
	private int mSleeperBerthSeconds;
	/**
	 * Plain int with no range check, so values other than -1, 0 and 1 are stored as given.
	 */
	private int mResetTypeFlag;
	private int mLongestSleeperBerthSeconds;
	private int mEndLongOnDutyForYesterdaySeconds;
	private int mEndLongDriveForYesterdaySeconds;

	public EventDutyStatus getLastDutyStatus() {
		return mLastDutyStatus;
	}
	
	/**
	 * Stores the reference passed in, so later changes made through that EventDutyStatus object's
	 * setters show through this break period.
	 */
	public void setLastDutyStatus(EventDutyStatus pLastDutyStatus) {
		mLastDutyStatus = pLastDutyStatus;
	}
	
	/**
	 * @return seconds of excluded short on-duty time before break
	 */
	public int getExcludedShortOnDutySecondsBeforeBreak() {
		return mExcludedShortOnDutySecondsBeforeBreak;
	}
	public void setExcludedShortOnDutySecondsBeforeBreak(int pExcludedShortOnDutySecondsBeforeBreak) {
		mExcludedShortOnDutySecondsBeforeBreak = pExcludedShortOnDutySecondsBeforeBreak;
	}
	public int getEndIndex() {
		return mEndIndex;
	}

	public void setEndIndex(int pEndIndex) {
		mEndIndex = pEndIndex;
	}
	/**
	 * @return index in duty event list
	 */
	public int getEndIndexOfLongestSleeperBerth() {
		return mEndIndexOfLongestSleeperBerth;
	}
	
	public void setEndIndexOfLongestSleeperBerth(int pEndIndexOfLongestSleeperBerth) {
		mEndIndexOfLongestSleeperBerth = pEndIndexOfLongestSleeperBerth;
	}
	public DateTime getStartTime() {
		return mStartTime;
	}
	public void setStartTime(DateTime pStartTime) {
		mStartTime = pStartTime;
	}
	public DateTime getEndTime() {
		return mEndTime;
	}
	public void setEndTime(DateTime pEndTime) {
		mEndTime = pEndTime;
	}
	public int getEndLongOnDutySeconds() {
		return mEndLongOnDutySeconds;
	}
	public void setEndLongOnDutySeconds(int pEndLongOnDutySeconds) {
		mEndLongOnDutySeconds = pEndLongOnDutySeconds;
	}
	public int getTotalSeconds() {
		return mTotalSeconds;
	}
	public void setTotalSeconds(int pTotalSeconds) {
		mTotalSeconds = pTotalSeconds;
	}
	public int getSleeperBerthSeconds() {
		return mSleeperBerthSeconds;
	}
	public void setSleeperBerthSeconds(int pSleeperBerthSeconds) {
		mSleeperBerthSeconds = pSleeperBerthSeconds;
	}
	public int getBigResetOnDutySeconds() {
		return mBigResetOnDutySeconds;
	}
	public void setBigResetOnDutySeconds(int pBigResetOnDutySeconds) {
		mBigResetOnDutySeconds = pBigResetOnDutySeconds;
	}
	public int getResetTypeFlag() {
		return mResetTypeFlag;
	}
	public void setResetTypeFlag(int pResetTypeFlag) {
		mResetTypeFlag = pResetTypeFlag;
	}
	public int getLongestSleeperBerthSeconds() {
		return mLongestSleeperBerthSeconds;
	}
	public void setLongestSleeperBerthSeconds(int pLongestSleeperBerthSeconds) {
		mLongestSleeperBerthSeconds = pLongestSleeperBerthSeconds;
	}
	public int getEndLongOnDutyForYesterdaySeconds() {
		return mEndLongOnDutyForYesterdaySeconds;
	}
	public void setEndLongOnDutyForYesterdaySeconds(int pEndLongOnDutyForYesterdaySeconds) {
		mEndLongOnDutyForYesterdaySeconds = pEndLongOnDutyForYesterdaySeconds;
	}
	public int getEndLongDriveForYesterdaySeconds() {
		return mEndLongDriveForYesterdaySeconds;
	}
	public void setEndLongDriveForYesterdaySeconds(int pEndLongDriveForYesterdaySeconds) {
		mEndLongDriveForYesterdaySeconds = pEndLongDriveForYesterdaySeconds;
	}

}
