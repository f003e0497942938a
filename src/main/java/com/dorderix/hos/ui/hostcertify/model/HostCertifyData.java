/*
 * Immutable-by-reference holder for one day's certification screen data, created by the loader in
 * loadInBackground and read by the activity and presenter.
 */
package com.dorderix.hos.ui.hostcertify.model;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

/**
 * Holds the data for the log certification screen.
 */
public class HostCertifyData {

    private final String mDriverInfo;
    private final DTDateTime mCurrentDateUtc;
    private String mRuleAbbreviation;
    /**
     * This list holds the day's entries that are not deleted (final edit action other than 5) and
     * that implement IDisplayInfo. The activity treats null as empty.
     */
    private List<IDriverLogEntry> mLogDetailNormalList;
    /**
     * The loader sets this to -1 when there are no certification records in the display window and
     * the day starts before that window.
     */
    private final int mCurrentDayCertifiedEntriesCount;

    public HostCertifyData(DTDateTime currentDateUtc, String driverInfo, String ruleAbbreviation,
                           List<IDriverLogEntry> logDetailNormalList, int currentDayCertifiedEntriesCount) {
        mDriverInfo = driverInfo;
        mCurrentDateUtc = currentDateUtc;
        mRuleAbbreviation = ruleAbbreviation;
        mLogDetailNormalList = logDetailNormalList;
        mCurrentDayCertifiedEntriesCount = currentDayCertifiedEntriesCount;
    }

    public int getCurrentDayCertifiedEntriesCount() {
        return mCurrentDayCertifiedEntriesCount;
    }

    public DTDateTime getCurrentDateUtc() {
        return mCurrentDateUtc;
    }

    public String getDriverInfo() {
        return mDriverInfo;
    }

    public String getRuleAbbreviation() {
        return mRuleAbbreviation;
    }

    public List<IDriverLogEntry> getLogDetailNormalList() {
        return mLogDetailNormalList;
    }
}
