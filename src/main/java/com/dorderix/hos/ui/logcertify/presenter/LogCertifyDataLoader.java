/*
 * Loads, off the main thread, the view data for certifying one day of a driver's log.
 * loadInBackground resolves the driver log, derives the day's UTC bounds from the session's
 * start-of-day setting, filters that day's graphic-log entries, counts certification records
 * falling in the day, and works out the duty status at the day's start, then packs it all into a
 * LogCertifyViewData. The result is cached, and onStartLoading redelivers the cache and reloads
 * only when there is none or content changed. deliverResult drops results after reset or while
 * stopped.
 */
package com.dorderix.hos.ui.logcertify.presenter;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.ui.logcertify.model.LogCertifyViewData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.hos.graphiclog.logic.GraphicLogUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class LogCertifyDataLoader extends AsyncTaskLoader<LogCertifyViewData> {

    protected final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    protected final IDriverLogManager mDriverLogManager;
    private final static String LOG_TAG = "LogCertifyDataLoader";

    /**
     * Last built result; while it is null, onStartLoading always forces a load.
     */
    private LogCertifyViewData mLogCertifyViewData;
    private int mCurrentDayCertifiedEntriesCount = 0;
    private DTDateTime mCurrentDateUtc;
    private boolean mIsPrimaryDriver;
    private IDriverLog mDriverLog;
    /**
     * Stays true until getDriverLog returns non-null, so a failed lookup is retried on the next
     * load instead of leaving the loader stuck with a null log.
     */
    private boolean mFirstLoad = true;

    LogCertifyDataLoader(Context context, boolean isPrimaryDriver, DTDateTime currentDateUtc) {
        super(context);
        mIsPrimaryDriver = isPrimaryDriver;
        mCurrentDateUtc = currentDateUtc;
        mDriverLogDatabaseManager = Container.getInstance().resolve(IDriverLogDatabaseManager.class);
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
    }

    @Override
    public void deliverResult(LogCertifyViewData data) {
        // After reset no consumer remains, so the result is discarded; while stopped it is also
        // withheld.
        if (isReset()) {
            return;
        }

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // The cached data is handed over at once so the view is filled even when a reload is
        // started right after.
        if (mLogCertifyViewData != null) {
            deliverResult(mLogCertifyViewData);
        }

        if (takeContentChanged() || mLogCertifyViewData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }

    @Override
    public LogCertifyViewData loadInBackground() {
        PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();
        Logger.get().i(LOG_TAG, String.format(Locale.US, "loadInBackground() Start=%1$.6fs", performanceTimer.getElapsedTimeAtThisPointFromStart()));
        if (mFirstLoad) {
            mDriverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
            if (mDriverLog != null) {
                mFirstLoad = false;
            }
        }
        if (mDriverLog == null) {
            Logger.get().w(LOG_TAG, "loadInBackground() mDriverLog is null, aborting");
            return null;
        }
        DTDateTime date = mCurrentDateUtc;
        DTDateTime localDate = DTUtils.toLocal(date);
        // This rule is the log's last one overall and only supplies logDisplayDays; the rule
        // abbreviation is looked up again below for the rule in force at the day's end.
        int ruleId = mDriverLog.getLastHosRuleId();
        IHosRule hosRule = Config.getInstance().getHosRules().getRule(ruleId);
        if (hosRule == null) {
            return null;
        }
        int logDisplayDays = hosRule.getLogDisplayDays();
        Logger.get().i(LOG_TAG, String.format("current local date %1$s", localDate.toString()));

        // The session's start-of-day shifts where the local day begins and ends; both bounds are
        // then converted to UTC so they can be compared with UTC timestamps of log entries.
        int startOfDay = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getActiveStartOfDay();
        DTDateTime localStartOfDay = localDate.getDayStart(startOfDay);
        DTDateTime startOfDayUtc = DTUtils.fromLocal(localStartOfDay);
        DTDateTime localEndOfDay = localDate.getDayEnd(startOfDay);
        DTDateTime endOfDayUtc = DTUtils.fromLocal(localEndOfDay);
        List<IDriverLogEntry> previousAndCurrentEvents = mDriverLog.getHosGraphicLogEntriesInclusive(
                startOfDayUtc,
                endOfDayUtc,
                -2);
        ArrayList<IDriverLogEntry> logDetailNormalList = new ArrayList<>();
        ArrayList<IDriverLogEntry> logDetailCertifyList = new ArrayList<>();
        for (int i = 0; i < previousAndCurrentEvents.size(); i++) {
            IDriverLogEntry logEntry = previousAndCurrentEvents.get(i);
            // Remarks of the two excluded types are skipped before the display filter; every other
            // entry goes on to addDriverLogEntryToLogDetailNormalList.
            if (logEntry instanceof IRemarkDriverLogEntry) {
                IRemarkDriverLogEntry remarkEntry = (IRemarkDriverLogEntry) logEntry;
                // remarks of these two types are not shown
                if((remarkEntry.getRemarkType() == 99) || (remarkEntry.getRemarkType() == 12)){
                    continue;
                }
            }
            addDriverLogEntryToLogDetailNormalList(logEntry, logDetailNormalList, logDetailCertifyList);
        }

        // Picks the rule in force at the end of the selected day, which may differ from the log's
        // latest rule used above.
        ruleId = mDriverLog.getLastHosRuleIdByTime(endOfDayUtc);
        hosRule = Config.getInstance().getHosRules().getRule(ruleId);
        if (hosRule == null) {
            return null;
        }
        String ruleAbbreviation = hosRule.getRuleAbbreviation();

        String driverInfo = GraphicLogUtils.getDriverInfo(mIsPrimaryDriver);

        DTDateTime currentDate = DTDateTime.now();
        // The search window reaches back logDisplayDays from now, not from the selected date; with
        // 8 days, records of the last eight days are fetched and then only those certified within
        // the selected day are counted.
        DTDateTime startDate = currentDate.getDateOffsetByDays(-logDisplayDays);
        // record type 69: certification of records entries
        List<IDriverLogEntry> certifiedEntries = mDriverLog.getDriverLogEntriesBetweenTimes(69, startDate, currentDate);
        List<ICertificationOfRecordsDriverLogEntry> certifiedRecordEntries = new ArrayList<>();
        for (IDriverLogEntry certifiedEntry : certifiedEntries) {
            // The cast requires every entry of that record type to implement
            // ICertificationOfRecordsDriverLogEntry, otherwise a ClassCastException ends the load.
            certifiedRecordEntries.add((ICertificationOfRecordsDriverLogEntry) certifiedEntry);
        }

        // Reset on each load because the count is a field kept between loads.
        mCurrentDayCertifiedEntriesCount = 0;
        if (certifiedRecordEntries.size() > 0) {
            for (int i = 0; i < certifiedRecordEntries.size(); i++) {
                // The local certification date is converted to UTC to match the UTC day bounds,
                // and both bounds are inclusive; two certifications of the same day count as 2.
                DTDateTime certificationDate = DTUtils.fromLocal(certifiedRecordEntries.get(i).getLocalCertificationDate());
                if (certificationDate.isBetweenPeriodInclusive(startOfDayUtc, endOfDayUtc)) {
                    mCurrentDayCertifiedEntriesCount++;
                }
            }
        }
        int displayCertifyListSize = mCurrentDayCertifiedEntriesCount;
        int initialDutyStatus = calculateInitialDutyStatus(startOfDayUtc);

        // The stored date is the one passed to the constructor, not the computed day bounds.
        mLogCertifyViewData = new LogCertifyViewData(mCurrentDateUtc, driverInfo, displayCertifyListSize);
        mLogCertifyViewData.addCurrentDaily(mLogCertifyViewData.new Daily(ruleAbbreviation, logDetailNormalList, initialDutyStatus));

        return mLogCertifyViewData;
    }

    /**
     * Finds the duty status in effect at lowerLimit by querying the last duty-status entry before
     * it twice, once with extra filter arguments and once without, and keeping the later one; for
     * example, a filtered entry at 06:00 and an unfiltered one at 07:00 yield the 07:00 entry's
     * status. Returns 0 when neither query finds an entry.
     */
    private int calculateInitialDutyStatus(DTDateTime lowerLimit) {
        // record type 41: duty status entries
        IDutyStatusDriverLogEntry dutyStatusEntry = (IDutyStatusDriverLogEntry) mDriverLog.getLastDriverLogEntryBeforeCertainTime(41,
                lowerLimit,
                4,
                true);
        IDutyStatusDriverLogEntry unconfirmedDutyStatusEntry = (IDutyStatusDriverLogEntry) mDriverLog.getLastDriverLogEntryBeforeCertainTime(41,
                lowerLimit);

        if (dutyStatusEntry == null && unconfirmedDutyStatusEntry == null) {
            Logger.get().i(LOG_TAG, "no duty status entry was found before current date");
            dutyStatusEntry = null;
        } else if (dutyStatusEntry == null) {
            dutyStatusEntry = unconfirmedDutyStatusEntry;
        } else {
            // Only a strictly later unfiltered entry replaces the filtered one, so on equal
            // timestamps the filtered entry wins.
            if (unconfirmedDutyStatusEntry != null && dutyStatusEntry.getTimestamp().isLess(unconfirmedDutyStatusEntry.getTimestamp())) {
                dutyStatusEntry = unconfirmedDutyStatusEntry;
            }
        }
        return (dutyStatusEntry != null) ? dutyStatusEntry.getDutyStatus() : 0;
    }

    /**
     * Only IDisplayInfo entries are collected; each one goes into displayCertifyList, and only
     * those with record status 1 also go into the normal list.
     */
    private void addDriverLogEntryToLogDetailNormalList(IDriverLogEntry logEntry, List<IDriverLogEntry> logDetailNormalList, List<IDriverLogEntry> displayCertifyList){
        if (logEntry instanceof IDisplayInfo) {
            if (logEntry.getRecordStatus() == 1) {
                logDetailNormalList.add(logEntry);
            }
            displayCertifyList.add(logEntry);
        }
    }
}
