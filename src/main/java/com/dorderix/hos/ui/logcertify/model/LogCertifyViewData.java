/*
 * Holds what the log certification screen shows for one day: the UTC date, a driver info string,
 * the count of certification records for that day, and one nested Daily with the rule
 * abbreviation, the visible log entries and the duty status at the day's start. The outer object
 * is built first and the Daily is attached later through addCurrentDaily, so getCurrentDaily
 * returns null until that call.
 */
package com.dorderix.hos.ui.logcertify.model;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public class LogCertifyViewData {
    private DTDateTime mDateUtc;
    private String mDriverInfo;
    private Daily mCurrentDaily;
    private int mCurrentDayCertifiedEntriesCount;

    public LogCertifyViewData(DTDateTime date, String driverInfo, int currentDayCertifiedEntriesCount) {
        mDateUtc = date;
        mDriverInfo = driverInfo;
        mCurrentDayCertifiedEntriesCount = currentDayCertifiedEntriesCount;
    }

    public DTDateTime getDateUtc() {
        return mDateUtc;
    }

    public String getDriverInfo() {
        return mDriverInfo;
    }

    /**
     * Daily is a non-static inner class, so it can only be created through an existing outer
     * instance (outer.new Daily(...)), as the loader does.
     */
    public class Daily {
        private String mRuleAbbreviation;
        private List<IDriverLogEntry> mLogDetailNormalList;
        private int mInitialDutyStatus;

        public Daily(String ruleAbbrev, List<IDriverLogEntry> logDetailNormalList, int initialDutyStatus) {
            mRuleAbbreviation = ruleAbbrev;
            mLogDetailNormalList = logDetailNormalList;
            mInitialDutyStatus = initialDutyStatus;
        }

        public String getRuleAbbreviation() {
            return mRuleAbbreviation;
        }

        public List<IDriverLogEntry> getLogDetailNormalList() {
            return mLogDetailNormalList;
        }

        public int getInitialDutyStatus() {
            return mInitialDutyStatus;
        }
    }

    /**
     * Replaces rather than appends; a second call discards the earlier Daily.
     */
    public void addCurrentDaily(Daily daily) {
        mCurrentDaily = daily;
    }

    public int getCurrentDayCertifiedEntriesCount() {
        return mCurrentDayCertifiedEntriesCount;
    }

    public Daily getCurrentDaily() {
        return mCurrentDaily;
    }
}
