/*
 * Holds one day's graph data for the log view. It has fixed values set in the constructor, plus
 * two Daily snapshots added later through addCurrentDaily and addOriginalDaily. Daily is an inner,
 * non-static class, so each instance needs an enclosing HosGraphData and is created as
 * graphData.new Daily(...). getCurrentDaily returns the current snapshot only when log edit screen
 * mode is on and otherwise returns the original, so callers must set the mode before reading.
 * Lists are stored by reference, not copied, so later changes made by the caller show through the
 * getters.
 */
package com.dorderix.hos.contract.logview.model;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.logview.IHosGraphData;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public class HosGraphData implements IHosGraphData
{
    /**
     * Per-day values for the graph, immutable once built. The duration fields are stored as
     * passed, with no check that they are nonnegative or that they add up to a day.
     */
    public class Daily
    {
        private final String mRuleAbbreviation;
        private final int mLogDisplayDays;
        private final int mOffDutySeconds;
        private final int mSleeperBerthSeconds;
        private final int mDriveSeconds;
        private final int mOnDutySeconds;
        private final List<IDriverLogEntry> mDriverLogEntries;
        private final List<IDriverLogEntry> mLogDetailNormalList;
        private final int mInitialDutyStatus;
        private final boolean mIsPreviousDayInvalidCoDriverInPassengerEventEnd;

        public Daily(String ruleAbbreviation, int logDisplayDays, int offDutySeconds, int sleeperBerthSeconds,
                     int driveSeconds, int onDutySeconds, List<IDriverLogEntry> driverLogEntries,
                     List<IDriverLogEntry> logDetailNormalList, int initialDutyStatus,
                     boolean isPreviousDayInvalidCoDriverInPassengerEventEnd)
        {
            mRuleAbbreviation = ruleAbbreviation;
            mLogDisplayDays = logDisplayDays;
            mOffDutySeconds = offDutySeconds;
            mSleeperBerthSeconds = sleeperBerthSeconds;
            mDriveSeconds = driveSeconds;
            mOnDutySeconds = onDutySeconds;
            mDriverLogEntries = driverLogEntries;
            mLogDetailNormalList = logDetailNormalList;
            mInitialDutyStatus = initialDutyStatus;
            mIsPreviousDayInvalidCoDriverInPassengerEventEnd = isPreviousDayInvalidCoDriverInPassengerEventEnd;
        }

        public String getRuleAbbreviation()
        {
            return mRuleAbbreviation;
        }

        public int getLogDisplayDays()
        {
            return mLogDisplayDays;
        }

        public int getOffDutySeconds()
        {
            return mOffDutySeconds;
        }

        public int getSleeperBerthSeconds()
        {
            return mSleeperBerthSeconds;
        }

        public int getDriveSeconds()
        {
            return mDriveSeconds;
        }

        public int getOnDutySeconds()
        {
            return mOnDutySeconds;
        }

        public List<IDriverLogEntry> getDriverLogEntries()
        {
            return mDriverLogEntries;
        }

        public List<IDriverLogEntry> getLogDetailNormalList()
        {
            return mLogDetailNormalList;
        }

        public int getInitialDutyStatus()
        {
            return mInitialDutyStatus;
        }

        public boolean isPreviousDayInvalidCoDriverInPassengerEventEnd()
        {
            return mIsPreviousDayInvalidCoDriverInPassengerEventEnd;
        }
    }

    /**
     * Only stored and returned; nothing here checks that it is the start of a UTC day.
     */
    private final DTDateTime mDateUtc;
    private final boolean mIsPreviousDayViolationEventEnd;
    private final DTDateTime mPaperLogModeStartTime;
    private final List<String> mCurrentLogDetailSymbolList;
    private final List<String> mAllLogDetailSymbolList;
    private final List<IDriverLogEntry> mAllDailyLogDetailList;
    private final List<IDriverLogEntry> mDailyLogDetailInspectorList;
    private final boolean mIsEditedForThisDay;

    /**
     * Defaults to false, so getCurrentDaily returns the original snapshot until
     * setLogEditScreenMode(true) is called.
     */
    private boolean mIsLogEditScreenMode;
    /**
     * Both snapshots stay null until the matching add method is called, and each add call replaces
     * the previous snapshot rather than appending to it.
     */
    private Daily mCurrentDaily;
    private Daily mOriginalDaily;

    /**
     * Only changes which snapshot getCurrentDaily returns, and can be switched at any time after
     * construction.
     */
    public void setLogEditScreenMode(boolean isLogEditScreenMode)
    {
        mIsLogEditScreenMode = isLogEditScreenMode;
    }

    /**
     * Snapshots are not part of construction; callers add them afterwards. The lists passed here
     * are kept as they are.
     */
    public HosGraphData(DTDateTime dateUtc, boolean isEditedForThisDay, boolean isPreviousDayViolationEventEnd,
                        DTDateTime paperLogModeStartTime, List<String> currentLogDetailSymbolList,
                        List<String> allLogDetailSymbolList, List<IDriverLogEntry> allDailyLogDetailList,
                        List<IDriverLogEntry> dailyLogDetailInspectorList)
    {
        mDateUtc = dateUtc;
        mIsEditedForThisDay = isEditedForThisDay;
        mIsPreviousDayViolationEventEnd = isPreviousDayViolationEventEnd;
        mPaperLogModeStartTime = paperLogModeStartTime;
        mCurrentLogDetailSymbolList = currentLogDetailSymbolList;
        mAllLogDetailSymbolList = allLogDetailSymbolList;
        mAllDailyLogDetailList = allDailyLogDetailList;
        mDailyLogDetailInspectorList = dailyLogDetailInspectorList;
    }

    @Override
    public DTDateTime getDateUtc() {
        return mDateUtc;
    }

    @Override
    public boolean isPreviousDayViolationEventEnd() {
        return mIsPreviousDayViolationEventEnd;
    }

    @Override
    public DTDateTime getPaperLogModeStartTime() {
        return mPaperLogModeStartTime;
    }

    @Override
    public boolean isEditedForThisDay()
    {
        return mIsEditedForThisDay;
    }

    @Override
    public List<String> getCurrentLogDetailSymbolList() {
        return mCurrentLogDetailSymbolList;
    }

    @Override
    public List<String> getAllLogDetailSymbolList() {
        return mAllLogDetailSymbolList;
    }

    @Override
    public List<IDriverLogEntry> getAllDailyLogDetailList() {
        return mAllDailyLogDetailList;
    }

    @Override
    public List<IDriverLogEntry> getDailyLogDetailInspectorList() {
        return mDailyLogDetailInspectorList;
    }

    /**
     * Replaces any earlier current snapshot, so only the last one passed is kept.
     */
    @Override
    public void addCurrentDaily(Daily currentDaily)
    {
        mCurrentDaily = currentDaily;
    }

    @Override
    public void addOriginalDaily(Daily originalDaily)
    {
        mOriginalDaily = originalDaily;
    }

    /**
     * Example: after addCurrentDaily(a) and addOriginalDaily(b), this returns a with edit mode on
     * and b with it off. With edit mode on and no current snapshot added, it returns null even
     * when an original exists.
     */
    @Override
    public Daily getCurrentDaily()
    {
        if (mIsLogEditScreenMode == true)
        {
            return mCurrentDaily;
        }
        else
        {
            return mOriginalDaily;
        }
    }

    /**
     * Unlike getCurrentDaily, this always returns the original snapshot, whatever the edit mode.
     */
    @Override
    public Daily getOriginalDaily()
    {
        return mOriginalDaily;
    }
}
