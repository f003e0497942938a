/*
 * Loads, off the UI thread, everything the log editor shows for one log day of either the primary
 * or the co-driver log. loadInBackground computes the day's UTC bounds from mCurrentDateUtc and
 * the day start hour and fetches that day's entries. It sorts each entry into "added", "deleted"
 * and "all" lists by its edit state, turns those lists into row symbols, and drops entries after a
 * paper-log cutoff. It then computes the four status times twice and packs it all into a cached
 * LogEditorData. selectPreviousDate and selectNextDate move mCurrentDateUtc by one log day and
 * call onContentChanged, which makes the loader framework run loadInBackground again. Symbol
 * generation keeps running state in mAddCount and mAddPosition across calls within one list, and
 * mLogDisplayDays is set by a load and read by selectPreviousDate.
 */
package com.dorderix.hos.ui.logeditor.presenter;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryModifyChecker;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;
import com.dorderix.hos.ui.logeditor.model.LogEditorData;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.performance.Histogram;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.hos.graphiclog.logic.GraphicLogUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Loader to load the daily information shown in the log editor.
 */
public class LogEditorDailyDataLoader extends AsyncTaskLoader<LogEditorData>
{
    private static final String LOG_TAG = LogEditorDailyDataLoader.class.getSimpleName();

    /**
     * Orders entries by timestamp, earliest first; equal timestamps compare as 0, so
     * Collections.sort, being stable, keeps their fetched order. getLogDetailSymbol also uses it
     * to place an added entry among the sorted deleted entries.
     */
    private static final Comparator<IDriverLogEntry> ENTRY_TIME_COMPARATOR = new Comparator<IDriverLogEntry>()
    {
        public int compare(IDriverLogEntry entry, IDriverLogEntry entry2)
        {
            DTDateTime dtime1 = entry.getTimestamp();
            DTDateTime dtime2 = entry2.getTimestamp();
            if (dtime1.isLess(dtime2))
            {
                return -1;
            }
            else if (dtime1.isGreater(dtime2))
            {
                return 1;
            }
            return 0;
        }
    };


    /**
     * Set from the HOS rule during each loadInBackground; until the first load finishes it holds
     * 0, which makes today the limit in selectPreviousDate.
     */
    private int mLogDisplayDays;

    /**
     * Static, so one histogram collects the total load time of every loader instance; the bucket
     * bounds run from 0 to 100 seconds in steps of ten.
     */
    private static Histogram mTimeHistogram;

    protected boolean mIsPrimaryDriver;

    /**
     * The log day being shown; select methods replace it, and loadInBackground reads it both at
     * its start and again when computing status times.
     */
    protected DTDateTime mCurrentDateUtc;

    /**
     * Picked once in the constructor from mIsPrimaryDriver and used by every query in this class.
     */
    protected IDriverLog mDriverLog;

    /**
     * Hour at which a log day begins; every day boundary and day step here is computed with it.
     */
    private final int mDayStartHour;

    /**
     * Last finished result, redelivered immediately by onStartLoading so a restart shows data
     * before the reload ends.
     */
    private LogEditorData mLogEditorData;

    static
    {
        mTimeHistogram = new Histogram();
        mTimeHistogram.addHistogramElement(0.00);
        mTimeHistogram.addHistogramElement(0.001);
        mTimeHistogram.addHistogramElement(0.01);
        mTimeHistogram.addHistogramElement(0.1);
        mTimeHistogram.addHistogramElement(1.00);
        mTimeHistogram.addHistogramElement(10.00);
        mTimeHistogram.addHistogramElement(100.00);
    }

    /**
     * Running counters for getLogDetailSymbol: mAddPosition is the deleted-list index that added
     * entries are grouped under, mAddCount how many added entries have been numbered at that
     * index.
     */
    private int mAddCount;
    private int mAddPosition;
    /**
     * When true, loadInBackground skips every entry the modify checker says cannot be edited;
     * setting it does not trigger a reload.
     */
    private boolean hideNotEditableEvents;

    /**
     * LogEditorDailyDataLoader constructor.
     *
     * @param context - The current application context.
     * @param isPrimaryDriver - true if the loader should load primary driver logs, false for secondary driver.
     * @param currentDateUtc - The current date in UTC for which logs should be loaded.
     */
    LogEditorDailyDataLoader (Context context, boolean isPrimaryDriver, DTDateTime currentDateUtc)
    {
        super(context);

        mIsPrimaryDriver = isPrimaryDriver;
        mCurrentDateUtc = currentDateUtc;

        // The container supplies the manager; the driver log and its day start hour are read once,
        // so later changes to that hour are not picked up by this instance.
        IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        mDriverLog = driverLogManager.getDriverLog(mIsPrimaryDriver);
        mDayStartHour = mDriverLog.getDayStartHour();
    }

    @Override
    public void deliverResult(LogEditorData data)
    {
        // A reset loader discards results; a stopped one doesn't deliver, but the result stays
        // cached in mLogEditorData for the next start.
        if (isReset())
        {
            return;
        }

        if (isStarted())
        {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (mLogEditorData != null)
        {
            // If we currently have a result available, deliver it immediately.
            deliverResult(mLogEditorData);
        }

        // If the data has changed since the last time it was loaded or is not currently available, start a loading.
        if (takeContentChanged() || (mLogEditorData == null))
        {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        // Ensure the loader is stopped.
        onStopLoading();
    }

    /**
     * Steps one log day back unless the shown local date is already no later than today minus
     * mLogDisplayDays; with 14 days and the shown date exactly 14 days back the date stays put.
     * onContentChanged is called either way, so a reload happens even when the date did not move.
     */
    public void selectPreviousDate()
    {
        DTDateTime todayLocal = DTUtils.toLocal(DTDateTime.now());
        DTDateTime daySince14daysLocal = todayLocal.getDateOffsetByDays(-mLogDisplayDays);
        DTDateTime currentDateLocal = DTUtils.toLocal(mCurrentDateUtc);
        if (currentDateLocal.isGreaterDate(daySince14daysLocal, mDayStartHour))
        {
            // Offset -1 gives the UTC instant at which the previous log day starts, measured with
            // mDayStartHour.
            mCurrentDateUtc = DTUtils.getDayStartInUtc(mCurrentDateUtc, -1, mDayStartHour);
        }

        onContentChanged();
    }

    /**
     * Steps one log day forward only while the shown local date is before today, so the editor
     * never moves past today; a reload is triggered either way.
     */
    public void selectNextDate()
    {
        DTDateTime todayLocal = DTUtils.toLocal(DTDateTime.now());

        DTDateTime currentDateLocal = DTUtils.toLocal(mCurrentDateUtc);
        if (currentDateLocal.isLessDate(todayLocal, mDayStartHour))
        {
            mCurrentDateUtc = DTUtils.getDayStartInUtc(mCurrentDateUtc, 1, mDayStartHour);
        }

        onContentChanged();
    }

    @Override
    public LogEditorData loadInBackground()
    {
        // Timer for the step timings logged below and for the total recorded in the shared
        // histogram.
        PerformanceTimer loadPerformanceTimer = new PerformanceTimer();
        loadPerformanceTimer.start();

        Logger.get().i(LOG_TAG, String.format(Locale.US, "FirstLoad=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        // Calculate current date
        DTDateTime currentDateUtc = mCurrentDateUtc;
        DTDateTime currentDateLocal = DTUtils.toLocal(currentDateUtc);
        Logger.get().i(LOG_TAG, String.format("current local date %1$s", currentDateLocal.toString()));
        // The day start and end are found in local time and then converted, so the fetch window is
        // the local log day expressed in UTC.
        DTDateTime startTime = DTUtils.fromLocal(currentDateLocal.getDayStart(mDayStartHour)); // UTC
        DTDateTime endTime = DTUtils.fromLocal(currentDateLocal.getDayEnd(mDayStartHour)); // UTC

        LoginApplication application = LoginApplication.getInstance();
        DriverSession driverSession = application.getDriverSession();

        // The primary session is used when its driver matches this log; otherwise the co-driver
        // session supplies the paper log mode state.
        if (!driverSession.getDriverId().equals(mDriverLog.getDriverId()))
        {
            driverSession = application.getCoDriverSession();
        }

        Logger.get().i(LOG_TAG, String.format(Locale.US, "Point1=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        // In paper log mode the timestamp of the last paper-log remark becomes lastRemarkTime;
        // entries later than it are dropped further down.
        boolean inPaperLogMode = driverSession.getPaperLogMode().isInPaperLogMode();
        DTDateTime lastRemarkTime = null;
        if (inPaperLogMode)
        {
            // It's in paper log mode.  find out the latest remark of paper log mode
            IDriverLogEntry paperLogLastRemark = mDriverLog.getLastPaperLogRemark(DTDateTime.now());
            if (paperLogLastRemark != null)
            {
                lastRemarkTime = paperLogLastRemark.getTimestamp();
            }
        }

        Logger.get().i(LOG_TAG, String.format(Locale.US, "Point2=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        List<IDriverLogEntry> currentORIGEntries;
        // A cutoff before the day start means every entry of this day is after it, so nothing is
        // fetched and all lists stay empty.
        if ((lastRemarkTime != null) && lastRemarkTime.isLess(startTime))
        {
            // lastRemarkTime earlier than the start of today
            currentORIGEntries = new ArrayList<IDriverLogEntry>();
        }
        else
        {
            currentORIGEntries = mDriverLog.getHosGraphicLogEntriesInclusive(startTime, endTime, -3);
        }

        Logger.get().z(LOG_TAG, String.format(Locale.US, "Point3=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        // Split the data log entry into added, deleted and all groups.
        List<IDriverLogEntry> currentDriverLogAdded = new ArrayList<IDriverLogEntry>();
        List<IDriverLogEntry> currentLogDetailAdded = new ArrayList<IDriverLogEntry>();

        List<IDriverLogEntry> currentDriverLogDeleted = new ArrayList<IDriverLogEntry>();
        List<IDriverLogEntry> currentLogDetailDeleted = new ArrayList<IDriverLogEntry>();

        boolean hiddenEvents = false;
        IDriverLogEntryModifyChecker checker = Container.getInstance().resolve(IDriverLogEntryModifyChecker.class);
        List<IDriverLogEntry> currentLogDetailAll = new ArrayList<IDriverLogEntry>();

        for (int i = 0; i < currentORIGEntries.size(); i++)
        {
            IDriverLogEntry entry = currentORIGEntries.get(i);

            // Remarks of types 99 and 12 are skipped before classification, so they appear in no
            // list and get no symbol.
            if ((entry instanceof IRemarkDriverLogEntry) && (
                    (((IRemarkDriverLogEntry) entry).getRemarkType() == 99) || (((IRemarkDriverLogEntry) entry).getRemarkType() == 12)))
            {
                continue;
            }

            if (hideNotEditableEvents && !checker.canEdit(entry))
            {
                continue;
            }

            // OR-accumulates, so hiddenEvents ends true if any single entry's classification
            // returned true.
            hiddenEvents |= addDriverLogEntryToDriverLogEntries(entry, currentDriverLogAdded, currentDriverLogDeleted);

            // The same entry is classified again for the detail lists, which accept only entries
            // that implement IDisplayInfo.
            addDriverLogEntryToLogDetailNormalList(entry, currentLogDetailAdded, currentLogDetailDeleted, currentLogDetailAll);
        }

        Logger.get().z(LOG_TAG, String.format(Locale.US, "AddedLogDetail=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        // Both calls look for the latest event type 41 entry before the day start and cast it to a
        // duty status entry; the first passes the extra arguments 4 and true, the second uses the
        // plain lookup.
        IDutyStatusDriverLogEntry currentDayDutyStatusDriverLogEntry = (IDutyStatusDriverLogEntry) mDriverLog
                .getLastDriverLogEntryBeforeCertainTime(41, startTime, 4, true);
        IDutyStatusDriverLogEntry originalDayDutyStatusDriverLogEntry = (IDutyStatusDriverLogEntry) mDriverLog
                .getLastDriverLogEntryBeforeCertainTime(41, startTime);

        Logger.get().i(LOG_TAG, String.format(Locale.US, "lastDutyStatusFind=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        IDutyStatusDriverLogEntry compareLastDutyStatusEntry = null;
        // Picks the starting duty status entry: null when neither lookup found one, the plain
        // result when only it exists, and otherwise the later of the two, the first lookup's
        // result winning ties.
        if ((currentDayDutyStatusDriverLogEntry == null) && (originalDayDutyStatusDriverLogEntry == null))
        {
            Logger.get().i(LOG_TAG, "no duty status entry was found before current date");
        }
        else if (currentDayDutyStatusDriverLogEntry == null)
        {
            // calculate duty status time from snapshot
            compareLastDutyStatusEntry = originalDayDutyStatusDriverLogEntry;
        }
        else
        {
            // compare timestamp
            if ((originalDayDutyStatusDriverLogEntry != null) && (currentDayDutyStatusDriverLogEntry.getTimestamp()
                    .isLess(originalDayDutyStatusDriverLogEntry.getTimestamp())))
            {
                // current day duty status entry is before snapshot
                compareLastDutyStatusEntry = originalDayDutyStatusDriverLogEntry;
            }
            else
            {
                compareLastDutyStatusEntry = currentDayDutyStatusDriverLogEntry;
            }
        }

        // Calculate the daily off duty, on duty, sleeper Berth and drive hours
        int currentDailyCalc = 0;
        int currentDayDutyStatus = 0;
        if (compareLastDutyStatusEntry != null)
        {
            currentDayDutyStatus = compareLastDutyStatusEntry.getDutyStatus();
            // The calculation status from this entry is the starting state handed to
            // calculateFourStatusTime for the added-side lists below.
            currentDailyCalc = mDriverLog.getCalculationDutyStatus(compareLastDutyStatusEntry);
        }

        Logger.get().i(LOG_TAG, String.format(Locale.US, "currentDailyInit=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        int originalDailyCalc = 0;
        int originalDayDutyStatus = 0;
        if (originalDayDutyStatusDriverLogEntry == null)
        {
            Logger.get().i(LOG_TAG, "no original duty status entry was found before current date");
        }
        else
        {
            originalDayDutyStatus = originalDayDutyStatusDriverLogEntry.getDutyStatus();
            originalDailyCalc = mDriverLog.getCalculationDutyStatus(originalDayDutyStatusDriverLogEntry);
        }

        Logger.get().i(LOG_TAG, String.format(Locale.US, "originalDailyInit=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        // false selects the current log view and true the view before modifications; the two
        // results feed the two Daily objects.
        boolean currentDayInvalidCerification = checkPreviousDayInvalidCoDriverInPassengerEntryEnd(startTime, false);

        Logger.get().i(LOG_TAG, String.format(Locale.US, "currentPreviousDayInvalid=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        boolean originalDayInvalidCerification = checkPreviousDayInvalidCoDriverInPassengerEntryEnd(startTime, true);

        Logger.get().i(LOG_TAG, String.format(Locale.US, "originalPreviousDayInvalid=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        // Gets the value of checkPreviousDayViolationEntryEnd, true unless the previous day is
        // found to end in a violation.
        boolean showDownwardArrow = checkPreviousDayViolationEntryEnd(startTime);

        mAddCount = 0;
        mAddPosition = 0;

        Logger.get().i(LOG_TAG, String.format(Locale.US, "violationEnd=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        // The deleted and all lists are sorted by time before symbol generation, because symbols
        // are indices into the deleted list and placement uses time comparison.
        Collections.sort(currentDriverLogDeleted, ENTRY_TIME_COMPARATOR);
        Collections.sort(currentLogDetailDeleted, ENTRY_TIME_COMPARATOR);
        Collections.sort(currentLogDetailAll, ENTRY_TIME_COMPARATOR);

        Logger.get().i(LOG_TAG, String.format(Locale.US, "AfterSort=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        // Symbols for the added entries and for all entries, both numbered against the same
        // deleted list; either result is null when its source list is empty.
        List<String> originalDailyLogDetailSymbols = getLogDetailSymbolList(currentLogDetailAdded, currentLogDetailDeleted);

        List<String> currentDailyLogDetailSymbols = getLogDetailSymbolList(currentLogDetailAll, currentLogDetailDeleted);

        // Entries dropped for paper log mode are collected here.
        List<IDriverLogEntry> originalDailyRemovedLogs = new ArrayList<IDriverLogEntry>();
        List<IDriverLogEntry> currentDailyRemovedLogs = new ArrayList<IDriverLogEntry>();

        // Added-side lists are filtered with hiddenEvents as hiddenInfo, so edited remarks of sub
        // types 102 and 103 are dropped only when hiddenEvents is false; the detail variant also
        // records what it dropped.
        List<IDriverLogEntry> originalDailyDriverLogs = removeLogsInPaperLogMode(currentDriverLogAdded, inPaperLogMode, lastRemarkTime, hiddenEvents);
        List<IDriverLogEntry> originalDailyLogs = removeLogsInPaperLogMode(currentLogDetailAdded, inPaperLogMode, lastRemarkTime, hiddenEvents, originalDailyRemovedLogs);

        // Deleted-side lists pass true for hiddenInfo, so only the paper-log cutoff removes
        // entries from them.
        List<IDriverLogEntry> currentDailyDriverLogs = removeLogsInPaperLogMode(currentDriverLogDeleted, inPaperLogMode, lastRemarkTime, true);
        List<IDriverLogEntry> currentDailyLogs = removeLogsInPaperLogMode(currentLogDetailDeleted, inPaperLogMode, lastRemarkTime, true, currentDailyRemovedLogs);

        // Remove the dropped entries from the full log detail list.
        List<IDriverLogEntry> dailyLogDetails = removeInPaperLogMode(currentLogDetailAll, originalDailyRemovedLogs, currentDailyRemovedLogs);

        Logger.get().i(LOG_TAG, String.format(Locale.US, "removePaperLogs=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        // HOS Graphic Log is final duty status - Duty status snapshot
        GraphicLogUtils.calculateFourStatusTime(currentDailyDriverLogs, mCurrentDateUtc, originalDailyCalc, mDayStartHour);
        int currentDailyOffDutySeconds = GraphicLogUtils.getDailyOffDutySeconds();
        int currentDailySleeperBerthSeconds = GraphicLogUtils.getDailySleeperBerthSeconds();
        int currentDailyDriveSeconds = GraphicLogUtils.getDailyDriveSeconds();
        int currentDailyOnDutySeconds = GraphicLogUtils.getDailyOnDutySeconds();

        Logger.get().i(LOG_TAG, String.format(Locale.US, "originalDailyCalc=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        // HOS Graphic Log - Current duty status
        GraphicLogUtils.calculateFourStatusTime(originalDailyDriverLogs, mCurrentDateUtc, currentDailyCalc, mDayStartHour);
        int originalDailyOffDutySeconds = GraphicLogUtils.getDailyOffDutySeconds();
        int originalDailySleeperBerthSeconds = GraphicLogUtils.getDailySleeperBerthSeconds();
        int originalDailyDriveSeconds = GraphicLogUtils.getDailyDriveSeconds();
        int originalDailyOnDutySeconds = GraphicLogUtils.getDailyOnDutySeconds();

        Logger.get().i(LOG_TAG, String.format(Locale.US, "currentDailyCalc=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        int curCycleHosRuleId = mDriverLog.getLastHosRuleId();
        // The display day count comes from the most recent rule, while the cycle text below comes
        // from the rule in force at the day's end.
        mLogDisplayDays = Config.getInstance().getHosRules().getRule(curCycleHosRuleId).getLogDisplayDays();
        int hosRuleIdToday = mDriverLog.getLastHosRuleIdByTime(endTime);

        String cycleInformation = Config.getInstance().getHosRules().getRule(hosRuleIdToday).getRuleAbbreviation();

        Logger.get().z(LOG_TAG, String.format(Locale.US, "ruleInfo=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        String driverInfo = GraphicLogUtils.getDriverInfo(mIsPrimaryDriver);
        String vehicleName = GraphicLogUtils.getLinkedVehicleName();

        Logger.get().i(LOG_TAG, String.format(Locale.US, "vehicle=%1$.6fs", loadPerformanceTimer.getElapsedTimeAtThisPointFromStart()));

        // Edited-remark info is shown whenever the log holds at least one entry of type 4, on any
        // day.
        boolean showLogDetailEditedRemarkInfo = mDriverLog.getDriveLogEntriesCount(4) > 0;

        mLogEditorData = new LogEditorData(
                currentDateUtc,
                driverInfo,
                vehicleName,
                hiddenEvents,
                showDownwardArrow,
                lastRemarkTime,
                originalDailyLogDetailSymbols,
                currentDailyLogDetailSymbols,
                dailyLogDetails,
                new ArrayList<IDriverLogEntry>(),
                showLogDetailEditedRemarkInfo);

        // addCurrentDaily receives the values built from the added-side lists and
        // currentDayDutyStatus; addOriginalDaily below receives those from the deleted-side lists
        // and originalDayDutyStatus.
        mLogEditorData.addCurrentDaily(mLogEditorData.new Daily(cycleInformation, mLogDisplayDays, originalDailyOffDutySeconds, originalDailySleeperBerthSeconds, originalDailyDriveSeconds,
                originalDailyOnDutySeconds, originalDailyDriverLogs, originalDailyLogs, currentDayDutyStatus, currentDayInvalidCerification));

        mLogEditorData.addOriginalDaily(mLogEditorData.new Daily(cycleInformation, mLogDisplayDays, currentDailyOffDutySeconds, currentDailySleeperBerthSeconds,
                currentDailyDriveSeconds, currentDailyOnDutySeconds, currentDailyDriverLogs,
                currentDailyLogs, originalDayDutyStatus, originalDayInvalidCerification));

        Logger.get().i(LOG_TAG, "daily log details count = " + originalDailyLogs.size());
        Logger.get().i(LOG_TAG, "daily driver log entries count = " + originalDailyDriverLogs.size());

        // The total goes into the shared static histogram, so the logged distribution spans all
        // loads of all instances.
        double totalTime = loadPerformanceTimer.getElapsedTimeAtThisPointFromStart();
        Logger.get().i(LOG_TAG, String.format(Locale.US, "total=%1$.6fs", totalTime));
        mTimeHistogram.addValue(totalTime);
        Logger.get().i(LOG_TAG, String.format(Locale.US, "DailyDataLoad=%1$s", mTimeHistogram.toString()));

        return mLogEditorData;
    }

    /**
     * Sorts one entry for the status-time lists and returns true when the entry has edit history
     * that matters. Only record statuses 1 and 3 are considered. The entry is cast without a
     * check, so it must implement IDriverLogEntryEdit.
     */
    private boolean addDriverLogEntryToDriverLogEntries(IDriverLogEntry entry, List<IDriverLogEntry> addList, List<IDriverLogEntry> deleteList)
    {
        IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit) entry;
        if (!((editEntry.getRecordStatus() == 1) || (editEntry.getRecordStatus() == 3)))
        {
            return false;
        }

        // Edited entries return true even when none of added, updated or deleted is set; in that
        // case they go into neither list.
        if (editEntry.isEdited())
        {
            if (editEntry.isAdded())
            {
                addList.add(entry);
            }
            else if (editEntry.isUpdated())
            {
                addList.add(entry);
            }
            else if (editEntry.isDeleted())
            {
                deleteList.add(entry);
            }
            return true;
        }
        else if (editEntry.getRecordStatus() == 1)
        {
            int originalEntryType = mDriverLog.getOriginalDriverLogEntryType(entry);
            switch (originalEntryType)
            {
                case 0:
                    addList.add(entry);
                    deleteList.add(entry);
                    break;
                case 1:
                    deleteList.add(entry);
                    return true;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Same classification as addDriverLogEntryToDriverLogEntries, but only for IDisplayInfo
     * entries, and allList gets every entry put in either other list. Entries without edit
     * information go into all three lists.
     */
    private void addDriverLogEntryToLogDetailNormalList(IDriverLogEntry entry, List<IDriverLogEntry> addList, List<IDriverLogEntry> deleteList, List<IDriverLogEntry> allList)
    {
        if (!(entry instanceof IDisplayInfo))
        {
            return;
        }

        // editable
        if (entry instanceof IDriverLogEntryEdit)
        {
            IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit) entry;
            if (!((editEntry.getRecordStatus() == 1) || (editEntry.getRecordStatus() == 3)))
            {
                return;
            }

            if (editEntry.isEdited())
            {
                if (editEntry.isAdded())
                {
                    addList.add(entry);
                    allList.add(entry);
                }
                else if (editEntry.isUpdated())
                {
                    addList.add(entry);
                    allList.add(entry);
                }
                else if (editEntry.isDeleted())
                {
                    deleteList.add(entry);
                    allList.add(entry);
                }
            }
            else if (editEntry.getRecordStatus() == 1)
            {
                int originalEntryType = mDriverLog.getOriginalDriverLogEntryType(entry);
                switch (originalEntryType)
                {
                    case 0:
                        addList.add(entry);
                        deleteList.add(entry);
                        allList.add(entry);
                        break;
                    case 1:
                        deleteList.add(entry);
                        allList.add(entry);
                        break;
                    default:
                        break;
                }
            }
        }
        else
        {
            addList.add(entry);
            deleteList.add(entry);
            allList.add(entry);
        }
    }

    /**
     * Copies logs without the entries removed for display and appends each removed entry to
     * delList when it is non-null; the input list is not changed. With a cutoff of 10:00, an entry
     * at 10:05 is removed and one at exactly 10:00 is kept, since the test is strictly greater.
     */
    private List<IDriverLogEntry> removeLogsInPaperLogMode(List<IDriverLogEntry> logs, boolean bIsPaperLogMode, DTDateTime lastRemarkTime, boolean hiddenInfo, List<IDriverLogEntry> delList)
    {
        List<IDriverLogEntry> normalLogs = new ArrayList<IDriverLogEntry>();
        for (IDriverLogEntry entry : logs)
        {
            if (bIsPaperLogMode && (lastRemarkTime != null) && entry.getTimestamp().isGreater(lastRemarkTime))
            {
                if (delList != null)
                {
                    delList.add(entry);
                }

                continue;
            }

            // Edited remarks of sub types 102 and 103 are dropped unless hiddenInfo is set.
            if (!hiddenInfo && (entry instanceof IRemarkDriverLogEntry) && (entry instanceof IDriverLogEntryEdit) && ((IDriverLogEntryEdit) entry).isEdited())
            {
                int remarkSubType = ((IRemarkDriverLogEntry) entry).getRemarkSubType();
                if ((remarkSubType == 103) || (remarkSubType == 102))
                {
                    if (delList != null)
                    {
                        delList.add(entry);
                    }

                    continue;
                }
            }
            normalLogs.add(entry);
        }
        return normalLogs;
    }

    /**
     * Same filter when the caller does not need the removed entries.
     */
    private List<IDriverLogEntry> removeLogsInPaperLogMode(List<IDriverLogEntry> logs, boolean bIsPaperLogMode, DTDateTime lastRemarkTime, boolean hiddenInfo)
    {
        return removeLogsInPaperLogMode(logs, bIsPaperLogMode, lastRemarkTime, hiddenInfo, null);
    }


    /**
     * Called with the full detail list and the entries removed from the added-side and
     * deleted-side detail lists, in that order. An added-side removal also leaves the full list
     * when it was removed on the deleted side too, when it is an added edit, or when its original
     * entry was removed on the deleted side. Removal uses List.remove(Object), so entries are
     * matched by equals, not by record UUID.
     */
    private List<IDriverLogEntry> removeInPaperLogMode(List<IDriverLogEntry> currentLogs, List<IDriverLogEntry> originalDriverLogs, List<IDriverLogEntry> originalLogs)
    {
        for (IDriverLogEntry entry : originalDriverLogs)
        {
            if (entry instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit) entry;

                int originalNormalIndex = findOriginalLogDetailNormalIndex(entry, originalLogs);
                if (originalNormalIndex != -1)
                {
                    currentLogs.remove(entry);
                }
                else if (editEntry.isEdited())
                {
                    if (editEntry.isAdded())
                    {
                        currentLogs.remove(entry);
                    }
                    else
                    {
                        // Remove the entry when its original entry is found in the original logs.
                        IDriverLogEntry findEditEntry = mDriverLog.getOriginalDriverLogEntry(entry);
                        if (findEditEntry != null)
                        {
                            originalNormalIndex = findOriginalLogDetailNormalIndex(findEditEntry, originalLogs);
                            if (originalNormalIndex != -1)
                            {
                                currentLogs.remove(entry);
                            }
                        }
                    }
                }
            }
        }
        return currentLogs;
    }

    /**
     * Returns null for a null or empty list, otherwise one symbol per entry in addList order. The
     * shared counters are reset so each list is numbered from scratch.
     */
    private List<String> getLogDetailSymbolList(List<IDriverLogEntry> addList, List<IDriverLogEntry> deleteList)
    {
        if ((addList == null) || (addList.size() == 0))
        {
            return null;
        }

        mAddCount = 0;
        mAddPosition = 0;
        List<String> symbolList = new ArrayList<String>();

        int addCount = addList.size();
        for (int i = 0; i < addCount; i++)
        {
            String sTemp = getLogDetailSymbol(addList.get(i), deleteList);
            symbolList.add(sTemp);
        }
        return symbolList;
    }

    /**
     * Builds the row symbol for one entry. Entries without edit information get an empty string.
     * With no deleted entries, each call takes the next sequential id plus "+", so three calls
     * give id(0)+, id(1)+, id(2)+. Otherwise the symbol is built from the entry's position in
     * deleteList, which must be sorted by time.
     */
    private String getLogDetailSymbol(IDriverLogEntry entry, List<IDriverLogEntry> deleteList)
    {
        ILogEntryIdGenerator logEntryIdGenerator = Container.getInstance().resolve(ILogEntryIdGenerator.class);

        String temp = "";
        if ((entry == null) || !(entry instanceof IDriverLogEntryEdit))
        {
            return temp;
        }

        // Without a delete list, entries are numbered in order as added ones.
        if ((deleteList == null) || (deleteList.size() == 0))
        {
            // Returning from the delete-list mode with a nonzero position restarts the sequential
            // numbering at 0.
            if (mAddPosition != 0)
            {
                mAddPosition = 0;
                mAddCount = 0;
            }

            temp = logEntryIdGenerator.generateLogEntryId(mAddCount) + "+";
            mAddCount = mAddCount + 1;
        }

        int count = (deleteList == null) ? 0 : deleteList.size();
        IDriverLogEntryEdit origEntry = (IDriverLogEntryEdit) entry;
        for (int i = 0; i < count; i++)
        {
            // An unedited entry gets the id of its record UUID's index in deleteList; a missing
            // UUID gives -1, which is passed to the generator as is.
            if (!origEntry.isEdited())
            {
                return logEntryIdGenerator.generateLogEntryId(findOriginalLogDetailNormalIndex(entry, deleteList));
            }
            else
            {
                if (origEntry.isAdded())
                {
                    IDriverLogEntry deleteEntry = deleteList.get(i);
                    int nCompare = ENTRY_TIME_COMPARATOR.compare(entry, deleteEntry);
                    // This amounts to continuing while the added entry is later than deleteList[i]
                    // and i is not the last index. The scan therefore stops at the first deleted
                    // entry at or after it, or at the last one.
                    if ((nCompare > 0) && ((nCompare <= 0) || (i != (count - 1))))
                    {
                        continue;
                    }

                    // Strictly earlier moves back one row, never below 0. With deleted times 8:00,
                    // 9:00 and 10:00, an added entry at 9:30 stops at i=2 and becomes row 1, one
                    // at 11:00 stays at row 2, and one at 7:00 stays at row 0.
                    if (nCompare < 0)
                    {
                        if (i == 0)
                        {
                            i = 0;
                        }
                        else
                        {
                            i = i - 1;
                        }
                    }
                    // find added current grid row
                    if (mAddPosition != i)
                    {
                        mAddPosition = i;
                        mAddCount = 0;
                    }

                    temp = logEntryIdGenerator.generateLogEntryId(i);
                    // The first added entry at a position has no counter suffix.
                    if (mAddCount == 0)
                    {
                        mAddCount = mAddCount + 1;
                    }
                    else
                    {
                        mAddCount = mAddCount + 1;
                        String s = temp;
                        temp = s + mAddCount;
                    }

                    temp = temp + "+";
                    return temp;
                }
                else if (origEntry.isUpdated())
                {
                    // find deleted log for the updated one
                    temp = logEntryIdGenerator.generateLogEntryId(findOriginalLogDetailNormalIndex(entry, deleteList));
                    if (StringUtils.hasContent(temp))
                    {
                        temp = temp + "*";
                    }

                    return temp;
                }
                else if (origEntry.isDeleted())
                {
                    temp = logEntryIdGenerator.generateLogEntryId(findOriginalLogDetailNormalIndex(entry, deleteList));
                    if (StringUtils.hasContent(temp))
                    {
                        temp = temp + "-";
                    }

                    return temp;
                }
            }
        }
        // Reached when the delete list is empty, giving the sequential symbol. It is also reached
        // when an edited entry is none of added, updated or deleted, giving an empty string.
        return temp;
    }

    /**
     * Linear search by record UUID using compareTo; returns the first matching index and skips
     * list items without edit information. Returns -1 when nothing matches or when the entry
     * itself has no edit information.
     */
    private int findOriginalLogDetailNormalIndex(IDriverLogEntry entry, List<IDriverLogEntry> originalLogs)
    {
        int index = -1;
        if (entry instanceof IDriverLogEntryEdit)
        {
            IDriverLogEntryEdit compareEntry = (IDriverLogEntryEdit) entry;
            for (int i = 0; (i < originalLogs.size()) && (index == -1); i++)
            {
                IDriverLogEntry comparedEntry = originalLogs.get(i);
                if (comparedEntry instanceof IDriverLogEntryEdit)
                {
                    IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit) comparedEntry;
                    if (compareEntry.getRecordUuid().compareTo(editEntry.getRecordUuid()) == 0)
                    {
                        index = i;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Checks the entries before the specified time at the end of the previous day.
     *
     * @param entryTime - The entry time to use to locate entries before.
     * @param originalLog - 'true' to use the log values before modifications; 'false' to use current log values.
     *
     * @return 'false' if the previous day ended in an invalid co-driver passenger period; otherwise 'true'.
     */
    private boolean checkPreviousDayInvalidCoDriverInPassengerEntryEnd(DTDateTime entryTime, boolean originalLog)
    {
        // Previous-day entries are scanned newest first; event types 40 and 41 and co-driver
        // entries with type flag 1 or 2 give true, a co-driver passenger remark (type 5) false.
        Integer[] eventTypes = {40, 43, 41, 45};
        boolean useCurrentLog = !originalLog;
        // The original view uses range -2 and the current view uses range -3; the current view is
        // additionally passed through the log's current-entry filter.
        int entryRangeType = originalLog ? -2 : -3;
        List<IDriverLogEntry> previousDayEntries = mDriverLog.getDriverLogEntriesBeforeCertainTime(eventTypes, entryTime, entryRangeType, useCurrentLog);
        if (!originalLog)
        {
            previousDayEntries = mDriverLog.filterCurrentDriverLogEntries(previousDayEntries);
        }

        // Scanning from the end, the newest decisive entry decides. For example, a type 5 remark
        // newer than the last type 41 entry gives false, while the reverse order gives true; when
        // nothing decides, the result is true.
        for (int nIndex = previousDayEntries.size() - 1; nIndex >= 0; nIndex--)
        {
            IDriverLogEntry entry = previousDayEntries.get(nIndex);
            switch (entry.getEventType())
            {
                case 41:
                    return true;
                case 43:
                    ICoDriverDriverLogEntry coDriverLogEntry = (ICoDriverDriverLogEntry) entry;
                    if ((coDriverLogEntry.getTypeFlag() == 2)
                            || (coDriverLogEntry.getTypeFlag() == 1))
                    {
                        return true;
                    }
                    break;
                case 40:
                    return true;
                case 45:
                    if (((IRemarkDriverLogEntry) entry).getRemarkType() == 5)
                    {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Checks to see if previous day ended in violation.
     *
     * @param entryTime - The entry time to use to locate entries before.
     *
     * @return 'false' if a violation entry is found before any duty status entry other than status 2; otherwise 'true'.
     */
    private boolean checkPreviousDayViolationEntryEnd(DTDateTime entryTime)
    {
        // Only event types 48 and 41 are fetched, with range -2 and the flag false.
        Integer[] eventTypes = {48, 41};
        List<IDriverLogEntry> previousDayEntries = mDriverLog.getDriverLogEntriesBeforeCertainTime(eventTypes, entryTime, -2, false);
        if (!previousDayEntries.isEmpty())
        {
            // Newest first, type 41 entries with duty status 2 are passed over. For example, [type
            // 48, then a newer type 41 with status 2] gives false, and a newest type 41 with
            // status 3 gives true.
            for (int nIndex = previousDayEntries.size() - 1; nIndex >= 0; nIndex--)
            {
                IDriverLogEntry entry = previousDayEntries.get(nIndex);
                switch (entry.getEventType())
                {
                    case 41:
                        if (((IDutyStatusDriverLogEntry) entry).getDutyStatus() != 2)
                        {
                            return true;
                        }
                        break;
                    case 48:
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Affects only the next loadInBackground; call onContentChanged or restart the loader to apply
     * it.
     */
    public void setHideNotEditableEvents(boolean hideNotEditableEvents)
    {
        this.hideNotEditableEvents = hideNotEditableEvents;
    }
}
