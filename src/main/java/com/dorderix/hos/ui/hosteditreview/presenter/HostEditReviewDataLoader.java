/*
 * Loads one driver's log entries in the background and turns them into the data for a log-edit
 * review screen. Entries are grouped by log day. Each day gets a date header row, followed by rows
 * that mark each edited entry as added, updated or deleted. Days inside the rule's display window
 * also get graph data built by getHostEditReviewGraphData, holding current and original daily
 * totals and detail symbols. The symbol helpers share the mAddCount and mAddPosition counters, so
 * the order of calls to them sets the numbering. The loader lifecycle methods cache the last
 * result and start a new load only when content changed or nothing is cached.
 */
package com.dorderix.hos.ui.hosteditreview.presenter;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReview;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewAdd;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewData;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewDate;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewDelete;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewGraphData;
import com.dorderix.hos.ui.hosteditreview.model.HostEditReviewUpdate;
import com.dorderix.portableioc.contract.IPortableIoC;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loader whose result is one HostEditReviewData snapshot; loadInBackground runs off the main
 * thread, while the lifecycle overrides decide when that result is cached, redelivered or
 * reloaded.
 */
public class HostEditReviewDataLoader extends AsyncTaskLoader<HostEditReviewData>
{
    private final static String LOG_TAG = "HostEditReviewDataLoader";
    /**
     * A special-condition entry (yard move or personal conveyance) matches a duty status only when
     * the two timestamps differ by exactly this many seconds; a gap of 0 or 2 seconds does not
     * match.
     */
    public final static int SPECIAL_CONDITION_MATCHING_TIME_SEC = 1;

    /**
     * Last built result; loadInBackground stores it and onStartLoading redelivers it, so a
     * restarted loader shows old data at once while a reload runs.
     */
    protected HostEditReviewData mHostEditReviewData;
    /**
     * Starts as the constructor's date, but loadInBackground overwrites it with the timestamp of
     * each edit entry it visits, so the result carries the last visited entry's time, or the
     * constructor date if none was visited.
     */
    protected DTDateTime mCurrentDateUtc;
    protected boolean mIsPrimaryDriver;
    /**
     * Stays 0 until loadInBackground reads it from the HOS rule, so an early result built with no
     * driver log carries 0 unless an earlier load set it.
     */
    protected int mLogDisplayDays;
    /**
     * Hour at which this driver's log day starts; every day bucket, day start and day end in this
     * class is computed with it.
     */
    protected int mDayStartHour;
    /**
     * May be null when the manager has no log for this driver; every method that uses it either
     * checks for null or falls back to empty lists.
     */
    protected final IDriverLog mDriverLog;
    private final IPortableIoC mContainer;
    private final LoginApplication mLoginApplication;
    /**
     * mAddCount and mAddPosition carry state between calls to getLogDetailSymbol, so that several
     * added entries at the same position get numbered symbols; getLogDetailSymbolList resets both
     * before each list.
     */
    protected int mAddCount;
    protected int mAddPosition;
    private final Config mConfig;

    /**
     * One static histogram shared by every loader instance; it collects the elapsed seconds of
     * each getHostEditReviewGraphData call, with bucket bounds from 0 up to 100 seconds set in the
     * static block.
     */
    protected static Histogram mTimeHistogram = new Histogram();

    static
    {
        mTimeHistogram.addHistogramElement(0);
        mTimeHistogram.addHistogramElement(0.001);
        mTimeHistogram.addHistogramElement(0.01);
        mTimeHistogram.addHistogramElement(0.1);
        mTimeHistogram.addHistogramElement(1);
        mTimeHistogram.addHistogramElement(10);
        mTimeHistogram.addHistogramElement(100);
    }

    /**
     * Picks the primary or co-driver log and reads that same driver's session start-of-day hour,
     * so day bounds match the log being reviewed.
     */
    public HostEditReviewDataLoader(Context context, boolean isPrimaryDriver, DTDateTime date)
    {
        super(context);

        mIsPrimaryDriver = isPrimaryDriver;
        mCurrentDateUtc = date;

        mContainer = Container.getInstance();
        final IDriverLogManager driverLogManager = mContainer.resolve(IDriverLogManager.class);
        mDriverLog = driverLogManager.getDriverLog(mIsPrimaryDriver);

        mLoginApplication = LoginApplication.getInstance();
        mDayStartHour = mLoginApplication.getDriverSession(mIsPrimaryDriver).getActiveStartOfDay();
        mConfig = Config.getInstance();
    }

    @Override
    public void deliverResult(HostEditReviewData data)
    {
        // After a reset the result is dropped; while stopped it is not delivered, but it stays in
        // mHostEditReviewData for the next start.
        if(isReset())
        {
            return;
        }

        if(isStarted())
        {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (mHostEditReviewData != null)
        {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mHostEditReviewData);
        }

        // takeContentChanged is called first on every start, so a pending change flag is always
        // consumed, even when no cached data exists.
        if (takeContentChanged() || mHostEditReviewData == null)
        {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        // Stopping only cancels a pending load; the cached result is kept for the next start.
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        // Reset cancels the load but does not clear mHostEditReviewData, so a later start still
        // redelivers the previous result.
        onStopLoading();
    }



    /**
     * Buckets the entries by log day and adds a date header for each day. Days within the display
     * window get graph data and rows built from that day's detail list. Older days get rows built
     * straight from their bucket with generated symbols. The two passes then annotate the rows
     * before the result is cached and returned.
     */
    @Override
    public HostEditReviewData loadInBackground()
    {
        // With no driver log the result is empty: no graph data, no rows, no dates.
        if (mDriverLog == null)
        {
            mHostEditReviewData = new HostEditReviewData(mCurrentDateUtc, new HashMap<Long, HostEditReviewGraphData>(),
                                                            new ArrayList<HostEditReview>(), new ArrayList<DTDateTime>(), mLogDisplayDays);
            return mHostEditReviewData;
        }

        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        int driverLastRuleId = mDriverLog.getLastHosRuleId();
        IHosRule rule = mConfig.getHosRules().getRule(driverLastRuleId);
        // When the last rule id has no configured rule, a 7-day window is used.
        mLogDisplayDays = rule != null ? rule.getLogDisplayDays() : 7;
        // Start of the log day mLogDisplayDays days back from now, in local time; days starting on
        // or after it get full graph data, and earlier days fall into the plain branch.
        DTDateTime oldHistoryDay = DTUtils.toLocal(DTUtils.getDayStartInUtc(DTDateTime.now(), -mLogDisplayDays, mDayStartHour));

        Map<Long, HostEditReviewGraphData> unfinishedEntriesList = new HashMap<Long, HostEditReviewGraphData>();
        List<HostEditReview> hostEditReviewList = new ArrayList<HostEditReview>();
        List<DTDateTime> logDateList = new ArrayList<DTDateTime>();

        // Reload the list of IDriverLogEntries from the database.
        List<IDriverLogEntry> aLogList = mDriverLog.getDriverLogEntries(null, 5, true);
        // Sorting by entry time first makes each day's bucket list chronological, which the
        // older-day branch relies on when it numbers symbols by position.
        Collections.sort(aLogList, IDriverLogEntry.ENTRY_TIME_COMPARATOR);

        Map<Long, List<IDriverLogEntry>> unfinishedEntries = new HashMap<Long, List<IDriverLogEntry>>();
        for (IDriverLogEntry logEntry : aLogList)
        {
            DTDateTime entryTimestamp = logEntry.getTimestamp();
            DTDateTime entryTimeStampLocal = DTUtils.toLocal(entryTimestamp);
            // The key is the millisecond value of the local log-day start for mDayStartHour, so
            // every entry of one log day lands in one bucket.
            Long entryDay = entryTimeStampLocal.getDayStart(mDayStartHour).getTime();
            if (!unfinishedEntries.containsKey(entryDay))
            {
                unfinishedEntries.put(entryDay, new ArrayList<IDriverLogEntry>());
            }

            List<IDriverLogEntry> unfinishedEntryList = unfinishedEntries.get(entryDay);
            if (unfinishedEntryList != null)
            {
                unfinishedEntryList.add(logEntry);
            }
        }

        // HashMap keys have no order, so the day keys are copied and sorted; headers and rows then
        // run from the oldest day to the newest.
        List<Long> summaryInfoList = new ArrayList<Long>(unfinishedEntries.keySet());
        // Sort the days in ascending order.
        Collections.sort(summaryInfoList);

        for (Long unfinishedDayMs : summaryInfoList)
        {
            // Despite the variable name, this holds the local day start built from the bucket key;
            // it is converted back with fromLocal before graph data is built.
            DTDateTime unfinishedDayUtc = new DTDateTime(unfinishedDayMs);
            // The header is added before that day's rows, so the returned list is headers
            // interleaved with each day's rows, in day order.
            hostEditReviewList.add(new HostEditReviewDate(unfinishedDayUtc));

            // Store the logDate.
            logDateList.add(unfinishedDayUtc);

            if (unfinishedDayUtc.isGreaterEq(oldHistoryDay))
            {
                // Builds both current and original daily data for this day; the graph data is also
                // stored under the same day key for the result.
                HostEditReviewGraphData hostEditReviewGraphData = getHostEditReviewGraphData(DTUtils.fromLocal(unfinishedDayUtc));
                unfinishedEntriesList.put(unfinishedDayMs, hostEditReviewGraphData);

                // The detail list and the symbol list from the graph data are read by the same
                // index below, so they are expected to be aligned position for position.
                List<IDriverLogEntry> dailyLogDetailList = hostEditReviewGraphData.getAllDailyLogDetailList();

                // Loop through logDetailSymbolList (currently, this list shows the display position).
                for (int entryLoop = 0; entryLoop < dailyLogDetailList.size(); entryLoop++)
                {
                    IDriverLogEntry logEntry = dailyLogDetailList.get(entryLoop);
                    // Only entries that carry edit state produce review rows; other detail entries
                    // only consume a symbol position.
                    if (logEntry instanceof IDriverLogEntryEdit)
                    {
                        IDriverLogEntryEdit entryEdit = (IDriverLogEntryEdit) logEntry;
                        List<String> logDetailSymbolList = hostEditReviewGraphData.getAllLogDetailSymbolList();
                        String logEntrySymbol = logDetailSymbolList.get(entryLoop);
                        mCurrentDateUtc = logEntry.getTimestamp();
                        // Updated is checked before added and deleted, so an entry that is both
                        // updated and added is shown by its update. An update with no original on
                        // record is shown as an add.
                        if (entryEdit.isUpdated())
                        {
                            IDriverLogEntry originalLogEntry = mDriverLog.getOriginalDriverLogEntry(logEntry);
                            if (originalLogEntry == null)
                            {
                                hostEditReviewList.add(new HostEditReviewAdd(logEntry, logEntrySymbol));
                            }
                            else
                            {
                                // The original's symbol is found by raw database id within this
                                // same day's list; if the original sits on another day the symbol
                                // is empty.
                                String originalLogEntrySymbol = findOriginalLogEntrySymbol(originalLogEntry, dailyLogDetailList, logDetailSymbolList);
                                hostEditReviewList.add(new HostEditReviewUpdate(logEntry, logEntrySymbol, originalLogEntry, originalLogEntrySymbol));
                            }
                        }
                        else if (entryEdit.isAdded())
                        {
                            hostEditReviewList.add(new HostEditReviewAdd(logEntry, logEntrySymbol));
                        }
                        else if (entryEdit.isDeleted())
                        {
                            hostEditReviewList.add(new HostEditReviewDelete(logEntry, logEntrySymbol));
                        }
                    }
                }
            }
            // Days before the display window are listed without graph data
            else
            {
                // Days older than the window skip graph data. Symbols here are made from a counter
                // that starts at 0 for each day and advances for every entry in the bucket,
                // including entries that produce no row. Suffixes mark the kind of change:
                // asterisk for updated, plus for added, minus for deleted.
                ILogEntryIdGenerator logEntryIdGenerator = mContainer.resolve(ILogEntryIdGenerator.class);
                int logDetailNormalIndex = 0;
                List<IDriverLogEntry> unfinishedEntryList = unfinishedEntries.get(unfinishedDayMs);
                if (unfinishedEntryList != null)
                {
                    for (IDriverLogEntry logEntry : unfinishedEntryList)
                    {
                        mCurrentDateUtc = logEntry.getTimestamp();
                        // The index advances even for skipped vehicle-association adds and
                        // non-edit entries. So with entries [plain, add, delete], the symbols are
                        // id(0) (unused), id(1)+ and id(2)-.
                        String logEntrySymbol = logEntryIdGenerator.generateLogEntryId(logDetailNormalIndex++);
                        if (logEntry instanceof IDriverLogEntryEdit)
                        {
                            IDriverLogEntryEdit entryEdit = (IDriverLogEntryEdit) logEntry;
                            if (entryEdit.isUpdated())
                            {
                                // No original is looked up for these old days, so the update row
                                // gets placeholder text for the original time and event, and a
                                // note naming the display-day count.
                                hostEditReviewList.add(new HostEditReviewUpdate(logEntry,
                                                                                logEntrySymbol + '*',
                                                                                getContext().getString(R.string.no_original_event_present_time),
                                                                                getContext().getString(R.string.no_original_event_present),
                                                                                getContext().getString(R.string.logs_prior_to_display_days, mLogDisplayDays)));
                            }
                            else if (entryEdit.isAdded())
                            {
                                // Skip the Vehicle Association Report
                                if (!(logEntry instanceof IVehicleAssociationDriverLogEntry))
                                {
                                    hostEditReviewList.add(new HostEditReviewAdd(logEntry, logEntrySymbol + '+'));
                                }
                            }
                            else if (entryEdit.isDeleted())
                            {
                                hostEditReviewList.add(new HostEditReviewDelete(logEntry, logEntrySymbol + '-'));
                            }
                        }
                    }
                }
            }
        }

        // Post Special Condition Entries
        hostEditReviewList = checkForMatchingDutyStatus(hostEditReviewList);

        // Post UVA Entries to Add list
        hostEditReviewList = checkForUvaStarts(hostEditReviewList);

        // The result is cached before it is returned, so onStartLoading can redeliver it on the
        // next start.
        mHostEditReviewData = new HostEditReviewData(mCurrentDateUtc, unfinishedEntriesList, hostEditReviewList, logDateList, mLogDisplayDays);

        Logger.get().v(LOG_TAG, String.format(Locale.US, "loadInBackground(): Total processing time: %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart()));
        return mHostEditReviewData;
    }

    /**
     * Marks a duty-status row as a UVA start when another row shares its non-empty UVA pair id and
     * has a strictly later timestamp. For example, with two rows sharing an id at 10:00 and 10:30,
     * only the 10:00 entry is marked. The flag is set on the entry object itself, and the returned
     * copy holds the same rows in the same order.
     */
    private List<HostEditReview> checkForUvaStarts(List<HostEditReview> hostEditReviewList)
    {
        // Shallow copy: the rows and their entries are the same objects, so the flag set below is
        // visible through the returned list.
        List<HostEditReview> safeReviewList = new ArrayList<HostEditReview>(hostEditReviewList);
        for(HostEditReview current : hostEditReviewList)
        {
            IDriverLogEntry currentChanged = current.getHostDriverLogEntryChanged();
            if (currentChanged instanceof IDutyStatusDriverLogEntry)
            {

                IDutyStatusDriverLogEntry currentDutyStatusChanged = (IDutyStatusDriverLogEntry) currentChanged;
                if(!StringUtils.isEmpty(currentDutyStatusChanged.getUvaPairGuid()))
                {
                    for(HostEditReview check : safeReviewList)
                    {
                        IDriverLogEntry checkChanged = check.getHostDriverLogEntryChanged();

                        if (checkChanged instanceof IDutyStatusDriverLogEntry )
                        {
                            IDutyStatusDriverLogEntry checkDutyStatusChanged = (IDutyStatusDriverLogEntry) checkChanged;
                            // A row compared with itself never matches, because isLess is false
                            // for equal timestamps; a missing timestamp on either side also skips
                            // the pair.
                            if (currentDutyStatusChanged.getUvaPairGuid().equals(checkDutyStatusChanged.getUvaPairGuid())
                                    && checkDutyStatusChanged.getTimestamp() != null
                                    && currentDutyStatusChanged.getTimestamp() != null
                                    && currentDutyStatusChanged.getTimestamp().isLess(checkDutyStatusChanged.getTimestamp()))
                            {
                                // Only true is ever set here, and the scan stops at the first
                                // later partner found.
                                currentDutyStatusChanged.setUvaStart(true);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return safeReviewList;
    }

    /**
     * Checks the current Review List for Duty Status Log Entries with a +/- 1 second into the same Duty Status,
     * a Special Condition starting the log at a different time than the Yard Move or PC.
     */
    private List<HostEditReview> checkForMatchingDutyStatus(List<HostEditReview> hostEditReviewList)
    {
        // The returned list holds the same rows in the same order; matches are recorded on the
        // rows themselves through setMatchingDutyStatus.
        List<HostEditReview> safeReviewList = new ArrayList<HostEditReview>(hostEditReviewList);

        for(HostEditReview current : hostEditReviewList)
        {
            IDriverLogEntry currentChanged = current.getHostDriverLogEntryChanged();
            // Only yard-move and personal-conveyance rows are matched, and each one is compared
            // against every row with a timestamped duty-status entry.
            if (currentChanged instanceof IYardMoveDriverLogEntry || currentChanged instanceof IPersonalConveyanceDriverLogEntry)
            {
                for(HostEditReview check : safeReviewList)
                {
                    IDriverLogEntry checkChanged = check.getHostDriverLogEntryChanged();

                    if (checkChanged != null && checkChanged.getTimestamp() != null)
                    {
                        if (current.getHostDriverLogEntryChanged().getTimestamp() != null && checkChanged instanceof IDutyStatusDriverLogEntry)
                        {
                            // check to see if special condition starts 1 second before/after matching Duty Status
                            long secondsBetweenEntries = Math.abs(current.getHostDriverLogEntryChanged().getTimestamp().getDiffInSeconds(checkChanged.getTimestamp()));
                            // Example: a yard move at 08:00:00 matches a duty status at 07:59:59
                            // or 08:00:01, but not one at 08:00:00 itself. The first match in list
                            // order wins.
                            if (secondsBetweenEntries == SPECIAL_CONDITION_MATCHING_TIME_SEC)
                            {
                                current.setMatchingDutyStatus(checkChanged);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return safeReviewList;
   }

    /**
     * Linear search for the first entry whose raw database id equals the original's; the symbol at
     * the same index is returned, or an empty string when no entry matches.
     */
    private String findOriginalLogEntrySymbol(IDriverLogEntry originalRoot, List<IDriverLogEntry> logEntryEntryList, List<String> logDetailSymbolList)
    {
        String logEntrySymbol = "";

        boolean exitTheLoop = false;
        for(int i = 0; i < logEntryEntryList.size() && !exitTheLoop; i++)
        {
            IDriverLogEntry logEntry = logEntryEntryList.get(i);
            if (logEntry.getDbRawId() == originalRoot.getDbRawId())
            {
                logEntrySymbol = logDetailSymbolList.get(i);
                exitTheLoop = true;
            }
        }
        return logEntrySymbol;
    }

    /**
     * Get the current daily and original daily data.
     *
     * @param currentLocalDateTime DTDateTime day in UTC
     *
     * @return HostEditReviewGraphData
     */
    private HostEditReviewGraphData getHostEditReviewGraphData(DTDateTime currentLocalDateTime)
    {
        // With no driver log, returns graph data with empty strings and lists, flags false and a
        // null paper-log timestamp.
        if (mDriverLog == null)
        {
            return new HostEditReviewGraphData(currentLocalDateTime, "", "", false, false, null, new ArrayList<String>(),
                                                new ArrayList<String>(), new ArrayList<IDriverLogEntry>(), new ArrayList<>(), false);
        }

        PerformanceTimer timer = new PerformanceTimer();
        timer.start();
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): FirstLoad=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

        // The given time is converted to local and snapped to its log-day start; that start and
        // the matching day end, converted back with fromLocal, bound the entry query below.
        DTDateTime currentLocalDateTimeLocal = DTUtils.toLocal(currentLocalDateTime);
        DTDateTime currentLocalDate = currentLocalDateTimeLocal.getDayStart(mDayStartHour);

        Logger.get().v(LOG_TAG, String.format("getHostEditReviewGraphData(): current local date %1$s", currentLocalDateTimeLocal.toString()));

        final DTDateTime currentLocalDateUtc = DTUtils.fromLocal(currentLocalDate);
        // The day end is also the time used to find the HOS rule in force for this day.
        final DTDateTime nextLocalDateUtc = DTUtils.fromLocal(currentLocalDateTimeLocal.getDayEnd(mDayStartHour));

        // Get driver session
        DriverSession thisDriverSession = mLoginApplication.getDriverSession();

        // Use the co-driver session when this log does not belong to the driver
        if (!thisDriverSession.getDriverId().equals(mDriverLog.getDriverId()))
        {
            thisDriverSession = mLoginApplication.getCoDriverSession();
        }
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): Point1=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

        // The paper-log cutoff is fetched only in paper log mode; outside that mode it stays null,
        // and the paper-log filters below keep every entry.
        boolean inPaperLogMode = thisDriverSession.getPaperLogMode().isInPaperLogMode();
        DTDateTime lastPaperLogRemarkTimestamp = null;

        if (inPaperLogMode)
        {
            IDriverLogEntry lastPaperLogRemark = mDriverLog.getLastPaperLogRemark(DTDateTime.now());

            if (lastPaperLogRemark != null)
            {
                lastPaperLogRemarkTimestamp = lastPaperLogRemark.getTimestamp();
            }
        }
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): Point2=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

        // get driver log entries for current day
        List<IDriverLogEntry> hosEntriesList = null;
        // If the last paper-log remark is earlier than this day's start, the whole day lies past
        // the cutoff and no entries are loaded. Example: a remark yesterday at 15:00 gives an
        // empty list for today.
        if (lastPaperLogRemarkTimestamp != null && lastPaperLogRemarkTimestamp.isLess(currentLocalDateUtc))
        {
            hosEntriesList = new ArrayList<IDriverLogEntry>();
        }
        else
        {
            hosEntriesList = mDriverLog.getHosGraphicLogEntriesInclusive(currentLocalDateUtc, nextLocalDateUtc, -4);
        }
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): Point3=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));
        List<IDriverLogEntry> driverLogEntries = new ArrayList<IDriverLogEntry>();
        List<IDriverLogEntry> headerLogList = new ArrayList<IDriverLogEntry>();
        List<IDriverLogEntry> originalDriverLogEntries = new ArrayList<IDriverLogEntry>();
        List<IDriverLogEntry> originalHeaderLogList = new ArrayList<IDriverLogEntry>();
        List<IDriverLogEntry> logDetailAllStatusIncludeSpecial = new ArrayList<IDriverLogEntry>();
        // Set true when any processed entry is reported as valid by
        // addDriverLogEntryToDriverLogEntries; it also controls the header flag passed to the
        // first paper-log filters.
        boolean hasValidEntry = false;

        int logIndex = 0;
        int size = hosEntriesList.size();
        for (; logIndex < size; logIndex++)
        {
            IDriverLogEntry logEntry = hosEntriesList.get(logIndex);

            // Exclude Vehicle Association reports
            if(logEntry  instanceof IRemarkDriverLogEntry)
            {
                IRemarkDriverLogEntry entry = (IRemarkDriverLogEntry) logEntry;
                // Exclude the "Vehicle Association Report" (99) and system admin (12) remarks
                if (entry.getRemarkType() == 99 || entry.getRemarkType() == 12)
                {
                    // Remarks of type 99 or 12 feed neither the graph lists nor the detail lists.
                    continue;
                }
            }
            // Each entry goes through both classifiers: the first fills the current and original
            // graph-segment lists, and the second fills the detail lists used for symbols and
            // review rows.
            hasValidEntry |= addDriverLogEntryToDriverLogEntries(logEntry, driverLogEntries, originalDriverLogEntries);
            addDriverLogEntryToLogDetailNormalList(logEntry, headerLogList, originalHeaderLogList, logDetailAllStatusIncludeSpecial);
        }
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): AddedLogDetail=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

        IDutyStatusDriverLogEntry lastDutyStatus;
        int onDutyCalculation;

        // set the current last duty status (including the deleted entries)
        lastDutyStatus = (IDutyStatusDriverLogEntry) mDriverLog.getLastDriverLogEntryBeforeCertainTime(41,
                                                                                                        currentLocalDateUtc, 5, true);
        // set the original last duty status (not including the deleted entries)
        IDutyStatusDriverLogEntry lastOriginalDutyStatus = (IDutyStatusDriverLogEntry) mDriverLog.getLastDriverLogEntryBeforeCertainTime(41,
                                                                                        currentLocalDateUtc);
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): lastDutyStatusFind=%1$.6fs",
                timer.getElapsedTimeAtThisPointFromStart()));

        // Picks the duty status in force before the day: whichever of the current and original
        // lookups is later. If only one exists it is used. If a timestamp is missing the current
        // one is kept. Example: current at 22:00 and original at 23:00 gives the original.
        if (lastDutyStatus == null && lastOriginalDutyStatus == null)
        {
            Logger.get().v(LOG_TAG, "getHostEditReviewGraphData(): no duty status entry was found before current date");
            lastDutyStatus = null;
        }
        else
        {
            if(lastDutyStatus != null)
            {
                if(lastOriginalDutyStatus != null)
                {
                    DTDateTime current = lastDutyStatus.getTimestamp();
                    DTDateTime original = lastOriginalDutyStatus.getTimestamp();
                    if (current != null && original != null)
                    {
                        if (current.isLess(original))
                        {
                            lastDutyStatus = lastOriginalDutyStatus;
                        }
                    }
                }
            }
            else
            {
                lastDutyStatus = lastOriginalDutyStatus;
            }
        }

        // With no earlier duty status, both the type and the calculation status start at 0 for the
        // day's totals.
        int lastDutyStatusType = 0;
        if (lastDutyStatus == null)
        {
            onDutyCalculation = 0;
        }
        else
        {
            lastDutyStatusType = lastDutyStatus.getDutyStatus();
            onDutyCalculation = mDriverLog.getCalculationDutyStatus(lastDutyStatus);
        }
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): currentDailyInit=%1$.6fs",
                timer.getElapsedTimeAtThisPointFromStart()));

        int originalOnDutyCalculation;
        int originalLastDutyStatusType = 0;

        // The original side always uses its own lookup, so the original graph can start from a
        // different status than the current one.
        if (lastOriginalDutyStatus == null)
        {
            Logger.get().v(LOG_TAG, "getHostEditReviewGraphData(): no original duty status entry was found before current date");
            originalOnDutyCalculation = 0;
        }
        else
        {
            originalLastDutyStatusType = lastOriginalDutyStatus.getDutyStatus();
            originalOnDutyCalculation = mDriverLog.getCalculationDutyStatus(lastOriginalDutyStatus);
        }
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): originalDailyInit=%1$.6fs",
                timer.getElapsedTimeAtThisPointFromStart()));

        // The same previous-day check runs twice: the current variant includes deleted entries and
        // filters them through the driver log, and the original variant does not.
        boolean previousDateInvalidCoDriverInPCEnd = checkPreviousDayInvalidCoDriverInPassengerEntryEnd(currentLocalDateUtc, false);
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): currentPreviousDayInvalid=%1$.6fs",
                timer.getElapsedTimeAtThisPointFromStart()));

        boolean previousDateOriginalInvalidCoDriverInPCEnd = checkPreviousDayInvalidCoDriverInPassengerEntryEnd(currentLocalDateUtc, true);
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): originalPreviousDayInvalid=%1$.6fs",
                timer.getElapsedTimeAtThisPointFromStart()));

        // Reported to the graph data as the previous-day flag; see
        // checkPreviousDayViolationEntryEnd for how the last violation or duty-status entry
        // decides it.
        boolean previousDatePCEnd = checkPreviousDayViolationEntryEnd(currentLocalDateUtc);
        // Symbol counters restart for each day; getLogDetailSymbolList resets them again before
        // each list it builds.
        mAddCount = 0;
        mAddPosition = 0;

        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): violationEnd=%1$.6fs",  timer.getElapsedTimeAtThisPointFromStart()));

        // Sort the lists by entry time for the graphic log.
        Collections.sort(originalDriverLogEntries, IDriverLogEntry.ENTRY_TIME_COMPARATOR);

        // The original header list must be in time order, because added entries get their symbol
        // position from where they fall among these originals.
        Collections.sort(originalHeaderLogList, IDriverLogEntry.ENTRY_TIME_COMPARATOR);

        Collections.sort(logDetailAllStatusIncludeSpecial, IDriverLogEntry.ENTRY_TIME_COMPARATOR);
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): AfterSort=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

        // log that is displayed by symbol
        List<String> logDetailSymbolList = getLogDetailSymbolList(headerLogList, originalHeaderLogList);
        // log that is displayed in list view from edit log
        List<String> originalLogDetailSymbolList = getLogDetailSymbolList(logDetailAllStatusIncludeSpecial, originalHeaderLogList);

        // log details removed in paper log mode
        List<IDriverLogEntry> headerOriginalDailyLogRemovedInPaperLogList = new ArrayList<IDriverLogEntry>();
        // Collects original header entries that the paper-log filter drops; the current header
        // pass fills its own removed list, and both feed removeInPaperLogMode.
        List<IDriverLogEntry> originalHeaderLogRemovedInPaperLogList = new ArrayList<IDriverLogEntry>();

        // normal list in paper log mode
        List<IDriverLogEntry> headDailyLogDetailList = removeLogsInPaperLogMode(driverLogEntries, inPaperLogMode, lastPaperLogRemarkTimestamp,
                                                    hasValidEntry);
        // Header lists use hasValidEntry as the header flag. When it is false, remarks with the
        // barred sub-types are also dropped from this list and recorded as removed.
        List<IDriverLogEntry> headOriginalDailyLogDetailList = removeLogsInPaperLogMode(headerLogList, inPaperLogMode, lastPaperLogRemarkTimestamp,
                                                    hasValidEntry, headerOriginalDailyLogRemovedInPaperLogList);

        // Original lists pass true, so only the paper-log cutoff removes entries; edited remarks
        // are kept.
        List<IDriverLogEntry> originalDailyDriverLogEntries = removeLogsInPaperLogMode(originalDriverLogEntries, inPaperLogMode, lastPaperLogRemarkTimestamp, true);
        List<IDriverLogEntry> originalDailyHeaderLogList = removeLogsInPaperLogMode(originalHeaderLogList, inPaperLogMode, lastPaperLogRemarkTimestamp,
                                                    true, originalHeaderLogRemovedInPaperLogList);
        // Edits the combined detail list in place, removing entries dropped from the current
        // header list when they or their originals appear among the dropped originals.
        List<IDriverLogEntry> logDetailAllStatusIncludeSpecialRemoveInPaperLog = removeInPaperLogMode(logDetailAllStatusIncludeSpecial,
                                                    headerOriginalDailyLogRemovedInPaperLogList, originalHeaderLogRemovedInPaperLogList);

        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): removePaperLogs=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));
        // -------------------------------------
        // Load values for the original daily log data
        // -------------------------------------
        GraphicLogUtils.calculateFourStatusTime(originalDailyDriverLogEntries, currentLocalDateTime,
                                                originalOnDutyCalculation,
                                                mDayStartHour);

        // calculateFourStatusTime leaves its totals in GraphicLogUtils, which are read back
        // through getters that take no day argument. So the original totals must be read here,
        // before the next calculation overwrites them.
        int originalOffDuty = GraphicLogUtils.getDailyOffDutySeconds();
        int originalSleepBerth = GraphicLogUtils.getDailySleeperBerthSeconds();
        int originalDriving = GraphicLogUtils.getDailyDriveSeconds();
        int originalOnDuty = GraphicLogUtils.getDailyOnDutySeconds();
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): originalDailyCalc=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

        // -------------------------------------
        // Load values for the recorder's current view daily log data
        // -------------------------------------
        GraphicLogUtils.calculateFourStatusTime(headDailyLogDetailList, currentLocalDateTime,
                                                onDutyCalculation,
                                                mDayStartHour);
        // Same pattern for the current view: these totals come from the head list and start from
        // the current calculation status.
        int offDuty = GraphicLogUtils.getDailyOffDutySeconds();
        int sleepBerth = GraphicLogUtils.getDailySleeperBerthSeconds();
        int driving = GraphicLogUtils.getDailyDriveSeconds();
        int onDuty = GraphicLogUtils.getDailyOnDutySeconds();
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): currentDailyCalc=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

        // -------------------------------------
        // Load the rest of the view details
        // -------------------------------------
        int hosRuleId = mDriverLog.getLastHosRuleIdByTime(nextLocalDateUtc);
        // Retrieve the name of the current HOS rule.
        IHosRule rule = mConfig.getHosRules().getRule(hosRuleId);
        // An unknown rule id leaves the abbreviation empty instead of failing.
        String ruleName = rule != null ? rule.getRuleAbbreviation() : "";
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): ruleInfo=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));

        // Driver Info
        String driverInfoContentDescription = GraphicLogUtils.getDriverInfo(mIsPrimaryDriver);

        // Vehicle Info
        String linkedVehicleName = GraphicLogUtils.getLinkedVehicleName();
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): vehicle=%1$.6fs", timer.getElapsedTimeAtThisPointFromStart()));
        // True when the driver log reports at least one drive entry for the given argument.
        boolean hasDrivingEvent = mDriverLog.getDriveLogEntriesCount(5) > 0;

        // The graph data keeps the symbol lists (either may be null when its source list was
        // empty) and the paper-filtered combined detail list.
        HostEditReviewGraphData aHostEditReviewGraphData = new HostEditReviewGraphData(currentLocalDateTime, driverInfoContentDescription,
                                                                                        linkedVehicleName, hasValidEntry, previousDatePCEnd,
                                                                                        lastPaperLogRemarkTimestamp, logDetailSymbolList,
                                                                                        originalLogDetailSymbolList, logDetailAllStatusIncludeSpecialRemoveInPaperLog,
                                                                                        new ArrayList<>(), hasDrivingEvent);
        // Current daily view: head lists from the current entries, current totals, and the current
        // previous-day co-driver flag.
        aHostEditReviewGraphData.addCurrentDaily(aHostEditReviewGraphData.new Daily(ruleName, mLogDisplayDays, offDuty, sleepBerth, driving, onDuty,
                                                                                    headDailyLogDetailList, headOriginalDailyLogDetailList,
                                                                                    lastDutyStatusType, previousDateInvalidCoDriverInPCEnd));
        // Original daily view, built from the original lists and totals so the screen can compare
        // both versions.
        aHostEditReviewGraphData.addOriginalDaily(aHostEditReviewGraphData.new Daily(ruleName, mLogDisplayDays, originalOffDuty, originalSleepBerth,
                                                                                originalDriving, originalOnDuty, originalDailyDriverLogEntries,
                                                                                originalDailyHeaderLogList, originalLastDutyStatusType,
                                                                                previousDateOriginalInvalidCoDriverInPCEnd));

        Logger.get().v(LOG_TAG, "getHostEditReviewGraphData(): daily log details count = " + headOriginalDailyLogDetailList.size());
        Logger.get().v(LOG_TAG, "getHostEditReviewGraphData(): daily driver log entries count = " + headDailyLogDetailList.size());

        double elapsedTime = timer.getElapsedTimeAtThisPointFromStart();
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): total=%1$.6fs", elapsedTime));

        // Adds this call's time to the shared static histogram, whose full contents are then
        // logged.
        mTimeHistogram.addValue(elapsedTime);
        Logger.get().v(LOG_TAG, String.format(Locale.US, "getHostEditReviewGraphData(): DailyDataLoad=%1$s", mTimeHistogram.toString()));
        return aHostEditReviewGraphData;
    }

    /**
     * Adds the given log entry to the driverLogEntries property if it should be included on the current day's graph segments.
     * @param logEntry an IDriverLogEntry
     * @return true if the entry counts as a valid entry
     */
    protected boolean addDriverLogEntryToDriverLogEntries(IDriverLogEntry logEntry, List<IDriverLogEntry> driverLogEntries, List<IDriverLogEntry> originalDriverLogEntries)
    {
        // Unconditional cast: every entry passed in must carry edit state, or this throws
        // ClassCastException; the caller only filters out some remark types first.
        IDriverLogEntryEdit logEntryEdit = (IDriverLogEntryEdit) logEntry;
        // Only Normal (1) or Modified (3) log entries are considered
        if (logEntryEdit.getRecordStatus() == 1 || logEntryEdit.getRecordStatus() == 3)
        {
            // Any edited entry counts as valid. Added and updated entries go to the current list,
            // deleted ones to the original list, and an edited entry with none of those flags goes
            // to neither.
            if (logEntryEdit.isEdited())
            {
                if (logEntryEdit.isAdded())
                {
                    driverLogEntries.add(logEntry);
                }
                else
                {
                    if (logEntryEdit.isUpdated())
                    {
                        driverLogEntries.add(logEntry);
                    }
                    else
                    {
                        if (logEntryEdit.isDeleted())
                        {
                            originalDriverLogEntries.add(logEntry);
                        }
                    }
                }

                return true;
            }
            else
            {
                // Unedited entries count only with record status 1. Status-3 entries that are not
                // edited add nothing and return false, as do all entries when there is no driver
                // log.
                if (logEntryEdit.getRecordStatus() == 1)
                {
                    if (mDriverLog != null)
                    {
                        int type = mDriverLog.getOriginalDriverLogEntryType(logEntry);
                        switch (type)
                        {
                            // Type 0 entries go to both lists yet still fall through to return
                            // false, so they never set hasValidEntry on their own.
                            case 0:
                                // original header log: added to both lists without counting as valid
                                driverLogEntries.add(logEntry);
                                originalDriverLogEntries.add(logEntry);
                                break;
                            case 1:
                                // original special log
                                originalDriverLogEntries.add(logEntry);
                                return true;
                            // Any other type adds nothing but still counts as valid.
                            default:
                                return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Adds the given log entry to logDetailNormal list of the received property if it should be included.
     *
     * @param logEntry an IDriverLogEntry
     */
    protected void addDriverLogEntryToLogDetailNormalList(IDriverLogEntry logEntry, List<IDriverLogEntry> headerLogList,
                                                            List<IDriverLogEntry> originalHeaderLogList,
                                                            List<IDriverLogEntry> logDetailAllStatusIncludeSpecial)
    {
        // Unlike the graph-segment classifier, this one ignores entries without display info and
        // never casts blindly. Display entries without edit state go into all three lists.
        if (logEntry instanceof IDisplayInfo)
        {
            // If the record is editable, then check its associated Record Status.
            // If it is normal (1) or modified (3), then it will be added.
            if (logEntry instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit logEntryEdit = (IDriverLogEntryEdit) logEntry;
                // Same record-status and edit rules as addDriverLogEntryToDriverLogEntries, except
                // that every included entry also goes into the combined list, whatever its edit
                // kind.
                if (logEntryEdit.getRecordStatus() == 1 || logEntryEdit.getRecordStatus() == 3)
                {
                    if (logEntryEdit.isEdited())
                    {
                        if (logEntryEdit.isAdded())
                        {
                            headerLogList.add(logEntry);
                            logDetailAllStatusIncludeSpecial.add(logEntry);
                        }
                        else
                        {
                            if (logEntryEdit.isUpdated())
                            {
                                headerLogList.add(logEntry);
                                logDetailAllStatusIncludeSpecial.add(logEntry);
                            }
                            else
                            {
                                if (logEntryEdit.isDeleted())
                                {
                                    originalHeaderLogList.add(logEntry);
                                    logDetailAllStatusIncludeSpecial.add(logEntry);
                                }
                            }
                        }
                    }
                    else
                    {
                        if (logEntryEdit.getRecordStatus() == 1)
                        {
                            if (mDriverLog != null)
                            {
                                // Type 0 goes to both header lists, type 1 only to the original
                                // list, and any other type is left out of all three.
                                int type = mDriverLog.getOriginalDriverLogEntryType(logEntry);
                                switch (type)
                                {
                                    case 0:
                                        // original header log
                                        headerLogList.add(logEntry);
                                        originalHeaderLogList.add(logEntry);
                                        logDetailAllStatusIncludeSpecial.add(logEntry);
                                        break;
                                    case 1:
                                        // original special log
                                        originalHeaderLogList.add(logEntry);
                                        logDetailAllStatusIncludeSpecial.add(logEntry);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                headerLogList.add(logEntry);
                originalHeaderLogList.add(logEntry);
                logDetailAllStatusIncludeSpecial.add(logEntry);
            }
        }
    }

    /**
     * Remove not-allowed Edit list on certain logs in the paper log mode
     *
     * @param  listToBeRemoved    list to be removed
     * @param  inPaperLogMode     if in paper log mode
     * @param  lastPaperRemarkTs  last paper log remark timestamp
     * @param  isHeaderLog        if log being removed is header log
     *
     * @return List<IDriverLogEntry> log list after removal
     */
    protected List<IDriverLogEntry> removeLogsInPaperLogMode(List<IDriverLogEntry> listToBeRemoved, boolean inPaperLogMode, DTDateTime lastPaperRemarkTs,
                                                                boolean isHeaderLog)
    {
        // Convenience overload that drops the removed entries instead of collecting them.
        return removeLogsInPaperLogMode(listToBeRemoved, inPaperLogMode, lastPaperRemarkTs, isHeaderLog, null);
    }

    /**
     * Remove not-allowed Edit list on certain logs in the paper log mode
     *
     * @param  listToBeRemoved    list to be removed
     * @param  inPaperLogMode     if in paper log mode
     * @param  lastPaperRemarkTs  last paper log remark timestamp
     * @param  isHeaderLog        if log being removed is header log
     * @param  removedLogList     list of removed logs
     *
     * @return List<IDriverLogEntry> log list after removal
     */
    protected List<IDriverLogEntry> removeLogsInPaperLogMode(List<IDriverLogEntry> listToBeRemoved, boolean inPaperLogMode,
                                                                        DTDateTime lastPaperRemarkTs, boolean isHeaderLog,
                                                                        List<IDriverLogEntry> removedLogList)
    {
        // Builds a new list; the input list is left unchanged.
        List<IDriverLogEntry> temp = new ArrayList<IDriverLogEntry>();

        for (IDriverLogEntry logEntry : listToBeRemoved)
        {
            DTDateTime ts = logEntry.getTimestamp();
            // Entries strictly after the last paper-log remark are dropped in paper mode. Example:
            // with a remark at 14:00, an entry at 14:00 is kept and one at 14:01 is removed.
            // Entries with no timestamp are always kept by this rule.
            if ((inPaperLogMode && lastPaperRemarkTs != null && ts != null && ts.isGreater(lastPaperRemarkTs)))
            {
                if (removedLogList != null)
                {
                    removedLogList.add(logEntry);
                }
            }
            else
            {
                // For non-header lists, edited remarks with sub-type 103 or 102 are also dropped;
                // unedited remarks and remarks without edit state stay.
                if (!isHeaderLog && logEntry instanceof IRemarkDriverLogEntry)
                {
                    IRemarkDriverLogEntry remark = (IRemarkDriverLogEntry) logEntry;
                    if (logEntry instanceof IDriverLogEntryEdit)
                    {
                        IDriverLogEntryEdit entryEdit = (IDriverLogEntryEdit) logEntry;
                        // remove not-allowed remark Edit list
                        if (entryEdit.isEdited() && (remark.getRemarkSubType() == 103
                                                        || remark.getRemarkSubType() == 102))
                        {
                            // The removed list is optional; with null, dropped entries are just
                            // left out.
                            if (removedLogList != null)
                            {
                                removedLogList.add(logEntry);
                            }
                        }
                        else
                        {
                            temp.add(logEntry);
                        }
                    }
                    else
                    {
                        temp.add(logEntry);
                    }
                }
                else
                {
                    temp.add(logEntry);
                }
            }
        }

        return temp;
    }

    /**
     * Edits logList in place and returns the same list. Each removed entry is taken out of logList
     * when its own record id is among the original entries, when it is an added edit, or when its
     * original's record id is among the original entries.
     */
    public List<IDriverLogEntry> removeInPaperLogMode(List<IDriverLogEntry> logList, List<IDriverLogEntry> removedLogList,
                                                                                List<IDriverLogEntry> originalLogEntries)
    {
        for(IDriverLogEntry removedEntry: removedLogList)
        {
            // Removed entries without edit state are never taken out of logList.
            if(removedEntry instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit editEntry = (IDriverLogEntryEdit) removedEntry;
                // Entries also present in the original list
                int remove = findOriginalLogDetailNormalIndex(removedEntry, originalLogEntries);
                if( remove != -1 )
                {
                    // remove(Object) takes out only the first equal element, so a duplicate of the
                    // entry would stay.
                    logList.remove(removedEntry);
                }
                else
                {
                    if (editEntry.isEdited())
                    {
                        if (editEntry.isAdded())
                        {
                            logList.remove(removedEntry);
                        }
                        // for others. Update and Delete
                        else
                        {
                            // With no driver log, updated and deleted entries cannot be traced to
                            // an original and stay in logList.
                            if (mDriverLog != null)
                            {
                                IDriverLogEntry originalEntry = mDriverLog.getOriginalDriverLogEntry(removedEntry);
                                if (originalEntry != null)
                                {
                                    remove = findOriginalLogDetailNormalIndex(originalEntry, originalLogEntries);
                                    if( remove != -1 )
                                    {
                                        logList.remove(removedEntry);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return logList;
    }

    /**
     * Construct a list of symbol for all log detail.
     *
     * @param  logDetailNormal  log detail normal list
     *
     * @return List<String> symbol list
     */
    protected List<String> getLogDetailSymbolList(List<IDriverLogEntry> logDetailNormal, List<IDriverLogEntry> deletedLogList)
    {
        // An empty or null input gives null, not an empty list, so a day with no details stores
        // null symbol lists.
        if (logDetailNormal == null || logDetailNormal.size() == 0)
        {
            return null;
        }

        // Counters restart so each list's added-entry numbering starts fresh; the returned symbols
        // line up index for index with the input list.
        mAddCount = 0;
        mAddPosition = 0;

        List<String> symbolList = new ArrayList<String>();
        int size = logDetailNormal.size();
        for (int loop = 0; loop < size; loop++)
        {
            symbolList.add(getLogDetailSymbol(logDetailNormal.get(loop), deletedLogList));
        }

        return symbolList;
    }

    /**
     * Construct a symbol for the given log entry.
     *
     * @param  logEntry         logEntry
     * @param  deletedLogList   normal deleted list
     *
     * @return String symbol
     */
    protected String getLogDetailSymbol(IDriverLogEntry logEntry, List<IDriverLogEntry> deletedLogList)
    {
        String symbol = "";

        // Entries without edit state get an empty symbol.
        if (!(logEntry instanceof IDriverLogEntryEdit))
        {
            return symbol;
        }

        // The id generator is resolved on every call from the shared container.
        ILogEntryIdGenerator logEntryIdGenerator = mContainer.resolve(ILogEntryIdGenerator.class);

        // With no original list, every edit entry counts as an add and gets a running id. Example:
        // three entries give id(0)+, id(1)+, id(2)+. A non-zero position left from earlier calls
        // resets the counter once first.
        if (deletedLogList == null || deletedLogList.size() == 0)
        {
            if (mAddPosition != 0)
            {
                mAddPosition = 0;
                mAddCount = 0;
            }
            symbol = logEntryIdGenerator.generateLogEntryId(mAddCount++) + "+";
            return symbol;
        }

        int size = deletedLogList != null ? deletedLogList.size() : 0;
        IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit) logEntry;

        for (int loop = 0; loop < size; loop++)
        {
            // Unedited entries take the id of their own position among the originals; this and the
            // update and delete branches finish on the first pass of the loop.
            if (!driverLogEntryEdit.isEdited())
            {
                int position = findOriginalLogDetailNormalIndex(logEntry, deletedLogList);
                symbol = logEntryIdGenerator.generateLogEntryId(position);
                break;
            }
            else
            {
                // An added entry scans the originals until it meets one that is not earlier than
                // it, or reaches the last one.
                if (driverLogEntryEdit.isAdded())
                {
                    IDriverLogEntry temp = deletedLogList.get(loop);
                    int compareResult = IDriverLogEntry.ENTRY_TIME_COMPARATOR.compare(logEntry, temp);

                    if (compareResult > 0 && loop != size - 1)
                    {
                        continue;
                    }

                    // Example with originals at 08:00, 10:00 and 12:00: an add at 09:00 stops at
                    // index 1, sorts earlier, so it gets position 0. An add at 07:00 stops at
                    // index 0 and also gets 0. An add at 13:00 reaches the last index and gets 2.
                    // An add with an equal time keeps the index it stopped at.
                    int position = 0;
                    if (compareResult < 0)
                    {
                        if (loop == 0)
                        {
                            position = 0;
                        }
                        else
                        {
                            position = loop - 1;
                        }
                    }
                    else
                    {
                        position = loop;
                    }

                    // The counter restarts whenever the position changes, so adds sharing a
                    // position get numbered only when they are handled one after another.
                    if (mAddPosition != position)
                    {
                        mAddPosition = position;
                        mAddCount = 0;
                    }

                    symbol = logEntryIdGenerator.generateLogEntryId(position);
                    if (mAddCount == 0)
                    {
                        symbol += "+";
                        mAddCount++;
                    }
                    else
                    {
                        // The second add at the same position becomes id + "2+", the third id +
                        // "3+", and so on; the first gets just id + "+".
                        symbol += ++mAddCount + "+";
                    }

                    break;
                }
                else
                {
                    // Updated and deleted entries reuse their own position among the originals;
                    // the asterisk or minus suffix is added only when the generator returned text.
                    if (driverLogEntryEdit.isUpdated())
                    {
                        int position = findOriginalLogDetailNormalIndex(logEntry, deletedLogList);
                        symbol = logEntryIdGenerator.generateLogEntryId(position);
                        if (StringUtils.hasContent(symbol))
                        {
                            symbol += "*";
                        }
                        break;
                    }
                    else
                    {
                        if (driverLogEntryEdit.isDeleted())
                        {
                            int position = findOriginalLogDetailNormalIndex(logEntry, deletedLogList);
                            symbol = logEntryIdGenerator.generateLogEntryId(position);
                            if (StringUtils.hasContent(symbol))
                            {
                                symbol += "-";
                            }
                            break;
                        }
                    }
                }
            }
        }

        return symbol;
    }

    /**
     * find the original matching index of the given log entry.
     *
     * @param  logEntry         logEntry
     * @param  deletedLogList   normal deleted list
     *
     * @return int index
     */
    protected int findOriginalLogDetailNormalIndex(IDriverLogEntry logEntry, List<IDriverLogEntry> deletedLogList)
    {
        // Returns the first index whose record id equals the entry's, or -1 when the entry has no
        // edit state or no match exists; the list must not be null.
        int index = -1;

        if (logEntry instanceof IDriverLogEntryEdit)
        {
            IDriverLogEntryEdit edit = (IDriverLogEntryEdit) logEntry;

            for (int loop = 0; loop < deletedLogList.size() && index == -1; loop++)
            {
                IDriverLogEntry temp = deletedLogList.get(loop);

                // List members without edit state are skipped and can never match.
                if (temp instanceof IDriverLogEntryEdit)
                {
                    IDriverLogEntryEdit tempEdit = (IDriverLogEntryEdit) temp;
                    if (edit.getRecordUuid().compareTo(tempEdit.getRecordUuid()) == 0)
                    {
                        index = loop;
                    }
                }
            }
        }

        return index;
    }

    /**
     * Check if the previous day ended with an invalid co-driver passenger entry.
     *
     * @param  currentDate  current date
     * @param  isOriginal   whether to check the original entries
     *
     * @return false if the previous day ended in an invalid co-driver passenger period
     */
    protected boolean checkPreviousDayInvalidCoDriverInPassengerEntryEnd(DTDateTime currentDate, boolean isOriginal)
    {
        List<IDriverLogEntry> logEntryList = null;
        // Event types fetched before the day: 40, 43, 41 and 45; the backward scan below looks
        // only at these.
        Integer[] table = {40, 43, 41, 45};

        boolean useDeleted = !isOriginal;
        // The original variant leaves deleted entries out, while the current one includes them and
        // then passes them through the driver log's current-entry filter.
        int recordStatus = isOriginal ? -2 : -4;
        if(mDriverLog != null)
        {
            logEntryList = mDriverLog.getDriverLogEntriesBeforeCertainTime(table, currentDate, recordStatus, useDeleted);
            if(!isOriginal)
            {
                logEntryList = mDriverLog.filterCurrentDriverLogEntries(logEntryList);
            }
        }
        else
        {
            logEntryList = new ArrayList<IDriverLogEntry>();
        }

        // The scan starts at the last entry, so the entries are taken to be ordered oldest first.
        // An empty list skips the loop and returns true.
        int entryLoop = logEntryList.size() - 1;
        // The result starts as true and only a co-driver passenger remark (type 5) found before any
        // event 40, 41 or co-driver 1/2 entry sets it to false, which draws the open period.
        boolean coDriverInPassengerEntryEnd = true;
        while (entryLoop >= 0)
        {
            IDriverLogEntry lastInvalidEntry = logEntryList.get(entryLoop);
            int eventType = lastInvalidEntry.getEventType();
            if (eventType == 40)
            {
                coDriverInPassengerEntryEnd = true; // hide the label
                break;
            }
            // A type-43 entry must be a co-driver entry, or the cast throws; flags other than 1 or
            // 2 do not end the scan.
            if (eventType == 43)
            {
                // Check Passenger Type Only
                ICoDriverDriverLogEntry coDriverDriverLogEntry = (ICoDriverDriverLogEntry)lastInvalidEntry;
                if (coDriverDriverLogEntry.getTypeFlag() == 2
                                            || coDriverDriverLogEntry.getTypeFlag() == 1)
                {
                    coDriverInPassengerEntryEnd = true;
                    break;
                }
            }
            if (eventType == 41)
            {
                coDriverInPassengerEntryEnd = true; // hide the label
                break;
            }
            // A type-45 entry must be a remark, or the cast throws; only remark type 5 returns
            // false.
            if (eventType == 45 && ((IRemarkDriverLogEntry) lastInvalidEntry).getRemarkType() == 5)
            {
                coDriverInPassengerEntryEnd = false; // show the label
                break;
            }
            entryLoop--;
        }

        return coDriverInPassengerEntryEnd;
    }

    /**
     * Check if need to show the Previous Day In Violation label.
     *
     * @param  currentDate  current date
     *
     * @return boolean if ended in Violation
     */
    protected boolean checkPreviousDayViolationEntryEnd(DTDateTime currentDate)
    {
        List<IDriverLogEntry> logEntryList = null;
        Integer[] table;

        // driver violation (48) and duty status (41) entries
        table = new Integer[]{48, 41};
        if(mDriverLog != null)
        {
            // Fetches type-48 and type-41 entries before the day, with status -2 and without
            // deleted entries.
            logEntryList = mDriverLog.getDriverLogEntriesBeforeCertainTime(table, currentDate, -2, false);
        }
        else
        {
            logEntryList = new ArrayList<IDriverLogEntry>();
        }

        if (!logEntryList.isEmpty())
        {
            // Walking back from the newest entry, the first deciding entry wins. A type-41 entry
            // with any duty status other than 2 returns true. A type-41 entry with status 2 is
            // passed over. A type-48 entry returns false.
            for (int entryLoop = logEntryList.size() - 1; entryLoop >= 0; entryLoop--)
            {
                IDriverLogEntry lastInvalidEntry = logEntryList.get(entryLoop);
                int entryType = lastInvalidEntry.getEventType();
                if (entryType == 41)
                {
                    IDutyStatusDriverLogEntry temp = (IDutyStatusDriverLogEntry) lastInvalidEntry;
                    if (temp.getDutyStatus() != 2)
                    {
                        return true;
                    }
                }
                if (entryType == 48)
                {
                    return false;
                }
            }
        }

        // When nothing decides, including an empty list or one with only status-2 duty entries,
        // the result is true.
        return true;
    }
}
