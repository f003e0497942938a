/*
 * Turns a set of boundary events into review data for the driver's log. The events are sorted by
 * time and grouped by local log day; stop events are moved 360 seconds later before grouping. For
 * each day, every event becomes an editable duty-status log entry. Those entries are paired into
 * start, stop and start-stop review items, after a date item for that day. The same entries then
 * feed getUvaGraphData, which computes the daily status totals and graph data. The last result is
 * kept on the single shared worker.
 */
package com.pelrarel.ignition.application.hos.worker;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.edit.IDutyStatusDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.model.uvareview.IUvaReview;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewData;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewFactory;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewGraphData;
import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.Histogram;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.hos.UvaReviewSource;
import com.pelrarel.ignition.application.hos.graphiclog.logic.GraphicLogUtils;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.module.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UvaReviewDataWorker
{
	private static final String LOG_TAG = UvaReviewDataWorker.class.getSimpleName();
	/**
	 * Created lazily by getInstance and reused afterwards, so the dependencies resolved in the
	 * constructor are looked up only once per process.
	 */
	private static UvaReviewDataWorker instance;

    private final IDriverLogEntryFactory mDriverLogEntryFactory;
    private final IDriverLog mDriverLog;
    /**
     * Holds the result of the most recent buildReviewData call, which replaces it on each build.
     */
    private IUvaReviewData mUvaReviewData;
    private IUvaReviewFactory mUvaReviewFactory;
    /**
     * Set at the start of each buildReviewData call and read later by getUvaGraphData, so graph
     * data must only be built from inside a build.
     */
    private int mLogDisplayDays;

    /**
     * Orders events by ascending date time and returns 0 on equal times; List.sort is stable, so
     * events with the same time keep their input order.
     */
    private static final Comparator<HosEldObcEntry> ENTRY_TIME_COMPARATOR = (e1, e2) ->
    {
        DTDateTime dt1 = e1.getDateTime();
        DTDateTime dt2 = e2.getDateTime();
        if (dt1.isLess(dt2))
        {
            return -1;
        }
        else if (dt1.isGreater(dt2))
        {
            return 1;
        }
        else
        {
            return 0;
        }
    };

    /**
     * Static and shared by every getUvaGraphData call; it collects the time each day's graph data
     * took to build.
     */
    private static final Histogram mTimeHistogram = new Histogram();
    /**
     * Returns the driver log resolved once in the constructor, the same log this worker reads the
     * rule, day start hour and driver ids from.
     */
    public IDriverLog getDriverLog(){ return  mDriverLog;}

    private UvaReviewDataWorker()
    {
        IPortableIoC sContainer = Container.getInstance();
        mDriverLogEntryFactory = sContainer.resolve(IDriverLogEntryFactory.class);
        // The flag passed to getDriverLog is fixed at true, and the log obtained here is kept for
        // the life of the singleton.
        mDriverLog = sContainer.resolve(IDriverLogManager.class).getDriverLog(true);
        mUvaReviewFactory = sContainer.resolve(IUvaReviewFactory.class);

		// Initialize histogram
		mTimeHistogram.addHistogramElement(0.0);
		// These values are registered only once, because the constructor is private and runs only
		// when getInstance finds no instance yet.
		mTimeHistogram.addHistogramElement(0.001);
		mTimeHistogram.addHistogramElement(0.01);
		mTimeHistogram.addHistogramElement(0.1);
		mTimeHistogram.addHistogramElement(1.0);
		mTimeHistogram.addHistogramElement(10.0);
		mTimeHistogram.addHistogramElement(100.0);
	}
	

	/**
	 * Synchronized so that concurrent first calls cannot create two workers or register the
	 * histogram values twice.
	 */
	public synchronized static UvaReviewDataWorker getInstance()
	{
		if (instance == null)
		{
			instance = new UvaReviewDataWorker();
		}
		return instance;
	}

    /**
     * Copies the source's events into a new list, so the sort in buildReviewData reorders this
     * copy and not the list the source returned.
     */
    public IUvaReviewData buildReviewDataFromSource(UvaReviewSource source)
    {
        List<HosEldObcEntry> boundaryEvents = new ArrayList<>(source.toBoundaryEvents());
        return buildReviewData(boundaryEvents);
    }

    /**
     * Build UVA review data from boundary events
     * @param boundaryEvents    boundary events
     */
    public IUvaReviewData buildReviewData(List<HosEldObcEntry> boundaryEvents)
	{
        PerformanceTimer wholeBuildTimer = new PerformanceTimer();
        wholeBuildTimer.start();
        // The rule comes from the driver log's last HOS rule id; when Config has no rule for that
        // id, 7 display days are used.
        int lastHosRuleId = mDriverLog.getLastHosRuleId();
        IHosRule hosRule = Config.getInstance().getHosRules().getRule(lastHosRuleId);
        mLogDisplayDays = (hosRule != null) ? hosRule.getLogDisplayDays() : 7;
        // The same day start hour is read again in getUvaGraphData, so grouping and graph
        // boundaries follow the same log-day rule.
        final int startHour = mDriverLog.getDayStartHour();

        Map<Long, List<HosEldObcEntry>> entriesPerDay = new HashMap<>();
        long serialNumber = 0;
        if (boundaryEvents != null)
        {
            // Sort events by time
            boundaryEvents.sort(ENTRY_TIME_COMPARATOR);

            // Divide boundary them to days
            for (HosEldObcEntry entry : boundaryEvents)
            {
                // Stop entries are shifted by the stop offset
                DTDateTime ts = (entry.getCrrHosState() == 2) ?
                        entry.getDateTime().getDateOffsetBySeconds(360L) :
                        entry.getDateTime();
                // The key is the millisecond start of the local log day that holds the shifted
                // time. With a day start hour of 0, a stop at 23:57 local moves to 00:03 and is
                // filed under the next day.
                final Long localDayStart = DTUtils.toLocal(ts).getDayStart(startHour).getTime();
                if (!entriesPerDay.containsKey(localDayStart))
                {
                    entriesPerDay.put(localDayStart, new ArrayList<>());
                }
                List<HosEldObcEntry> entriesLst = entriesPerDay.get(localDayStart);
                if (entriesLst != null)
                {
                    entriesLst.add(entry);
                }
                // Takes the first non-zero serial number in time order; if every event has serial
                // 0 or there are no events, the vehicle lookup below runs with 0.
                if (serialNumber == 0)
                {
                    serialNumber = entry.getSerialNumber();
                }
            }
        }

        Tractor vehicle = Fleet.getInstance().getTractor(serialNumber);
        // An HOS-exempt vehicle moves with status 3; a missing or non-exempt vehicle uses 2. The
        // value applies to every start entry of every day.
        int moveStatus = ((vehicle != null) && vehicle.isHosExempt()) ?
                3 :
                2;

        // Generate UVA Review Graph Data for each day (keys soreted ascending)
        List<Long> days = new ArrayList<>(entriesPerDay.keySet());
        // Sorting with a null comparator uses the natural Long order, so days are processed from
        // oldest to newest.
        days.sort(null);
        Map<Long, IUvaReviewGraphData> graphData = new HashMap<>();

        List<IUvaReview> uvaReviewList = new ArrayList<>();
        ILogEntryIdGenerator uvaReviewEntryIDGenerator = Container.getInstance().resolve(ILogEntryIdGenerator.class);

        for (Long dayMs : days)
        {
            // Prepare boundary event items
            DTDateTime localDateTime = new DTDateTime(dayMs);
            DTDateTime utcDateTime = DTUtils.fromLocal(localDateTime);

            // The date item goes into the shared list before that day's review items, so the list
            // alternates date markers with the reviews that follow them.
            uvaReviewList.add(mUvaReviewFactory.createUvaReviewDate(localDateTime));
            List<HosEldObcEntry> entries = entriesPerDay.get(dayMs);

            List<Tuple<String, IDutyStatusDriverLogEntry>> boundaryEventsEntries = new ArrayList<>();
            if (entries == null)
            {
                continue;
            }

            // Add entry to all data
            IDutyStatusDriverLogEntry dayStartDriverLogEntry = null;
            HosEldObcEntry dayStartObcEntry = null;
            String dayStartEventID = null;

            for (int i = 0; i < entries.size(); i++)
            {
                HosEldObcEntry boundaryEntry = entries.get(i);

                // The index restarts at 0 for each day, so the id depends on an event's position
                // within its day; a "+" is appended only when the generator returned content.
                String eventID = uvaReviewEntryIDGenerator.generateLogEntryId(i);
                if (StringUtils.hasContent(eventID))
                {
                    eventID += "+";
                }
                DTDateTime eventTime = boundaryEntry.getDateTime();
                if (boundaryEntry.getCrrHosState() == 2)
                {
                    // The association time is read again for each stop and passed to
                    // resolveStopDutyStatusTimestamp, which may use it instead of the shifted stop
                    // time.
                    DTDateTime pendingStopTime = VehicleApplication.getInstance().readFirstDriverAssociationTime();
                    DTDateTime stopTime = resolveStopDutyStatusTimestamp(boundaryEntry, pendingStopTime);
                    Logger.get().i(LOG_TAG, String.format("buildReviewData(): stop ts=%1$s (association=%2$s, uvaTime=%3$s, pairingStop=%4$s)",
                            stopTime, pendingStopTime, eventTime, isPairingStop(boundaryEntry)));
                    eventTime = stopTime;
                }

                IDutyStatusDriverLogEntry entry = mDriverLogEntryFactory.createDutyStatusDriverLogEntry(
                        eventTime, mDriverLog.getDriverId(), boundaryEntry, mDriverLog);
    
                // Only entries that the factory returns as editable get these properties and go
                // into the graph or review lists; any other entry is dropped from this day
                // entirely.
                if (entry instanceof IDutyStatusDriverLogEntryEdit)
                {
                	((IDutyStatusDriverLogEntryEdit)entry).setSerialNumber(boundaryEntry.getSerialNumber());
                    // Set log entry properties
                	((IDutyStatusDriverLogEntryEdit) entry).setMode(4);
                	((IDutyStatusDriverLogEntryEdit) entry).setRecordOrigin(4);
                	((IDutyStatusDriverLogEntryEdit) entry).setRecordStatus(1);
                	((IDutyStatusDriverLogEntryEdit) entry).setEditedTime(DTDateTime.now());
                	((IDutyStatusDriverLogEntryEdit) entry).setEditAction(1);
                	((IDutyStatusDriverLogEntryEdit) entry).setEditedBySid(mDriverLog.getDriverSid());

                    // Update location
                    if (entry instanceof IDriverLogEntryLocation)
                    {
                        ((IDriverLogEntryLocation) entry).setLocation(
                                                new GpsLocation(
                                                        boundaryEntry.getLatitude(),
                                                        boundaryEntry.getLongitude(),
                                                        boundaryEntry.getStateCode()),
                                                null,
                                                null);
                    }
                    // The tuple is added before the duty status is set below, and the status is
                    // set on this same entry object afterwards.
                    boundaryEventsEntries.add(new Tuple<>(eventID, entry));

                    // Build UVA review work entry item
                    if (i == 0 && boundaryEntry.getCrrHosState() == 2)
                    {
                        // Stop at the beggining of the day
                        ((IDutyStatusDriverLogEntryEdit) entry).setDutyStatus(3);
                        // A stop that opens the day has no start before it in that day, so it
                        // becomes a stop-only review with status 3.
                        uvaReviewList.add(mUvaReviewFactory.createUvaReviewStop(entry, boundaryEntry, eventID));
                    }
                    else if (i == (entries.size() - 1) && boundaryEntry.getCrrHosState() == 1)
                    {
                        if (i == 0 && entries.size() != 1)
                        {
                            continue;
                        }
                        // Start at the end of the day
                        ((IDutyStatusDriverLogEntryEdit) entry).setDutyStatus(moveStatus);
                        // A start that closes the day has no stop after it in that day, so it
                        // becomes a start-only review with the move status.
                        uvaReviewList.add(mUvaReviewFactory.createUvaReviewStart(entry, boundaryEntry, eventID));
                    }
                    else if (boundaryEntry.getCrrHosState() == 1)
                    {
                        ((IDutyStatusDriverLogEntryEdit) entry).setDutyStatus(moveStatus);
                        // Any other start is held as pending and only becomes a review when a
                        // later stop pairs with it; a second start before that stop replaces the
                        // held one.
                        dayStartObcEntry = boundaryEntry;
                        dayStartDriverLogEntry = entry;
                        dayStartEventID = eventID;
                    }
                    else
                    {
                        // normal start/stall
                        ((IDutyStatusDriverLogEntryEdit) entry).setDutyStatus(3);
                        // A stop pairs with the held start. For a day of stop, start, stop, start
                        // this yields a stop review, one start-stop review, and a start review.
                        if (dayStartDriverLogEntry != null)
                        {
                            uvaReviewList.add(mUvaReviewFactory.createUvaReviewStartStop(dayStartDriverLogEntry, dayStartObcEntry, dayStartEventID, entry, boundaryEntry, eventID));
                        }
                    }
                }
            }
            // The day's graph is keyed by the same local day start used for grouping, but it is
            // built from the UTC form of that start.
            graphData.put(dayMs, getUvaGraphData(utcDateTime, boundaryEventsEntries, moveStatus));
        }

        // Create UVA Review Data
		mUvaReviewData = mUvaReviewFactory.createUvaReviewData(graphData, uvaReviewList, mLogDisplayDays);

		
		Logger.get().i(LOG_TAG, String.format(Locale.US, "buildReviewData(): total=%d", uvaReviewList.size()));

        return mUvaReviewData;
    }

    static DTDateTime resolveStopDutyStatusTimestamp(DTDateTime uvaStopTime, DTDateTime associationTime)
    {
        // Shifts the stop 360 seconds later. For a stop at 10:00:00 the result is 10:06:00, unless
        // the association time falls within that window: an association at 10:04 gives 10:04,
        // while null or 09:59 keeps 10:06.
        DTDateTime stopTime = uvaStopTime.getDateOffsetBySeconds(360L);
        if (associationTime != null && associationTime.isBetweenPeriodInclusive(uvaStopTime, stopTime))
        {
            stopTime = associationTime;
        }
        return stopTime;
    }

    static DTDateTime resolveStopDutyStatusTimestamp(HosEldObcEntry stopUvaEntry, DTDateTime associationTime)
    {
        // Pairing stops use the entry time without the stop offset
        DTDateTime baseTime = stopUvaEntry.getDateTime();
        // For pairing stops the raw entry time is returned and the association time is ignored.
        if (isPairingStop(stopUvaEntry))
        {
            return baseTime;
        }
        return resolveStopDutyStatusTimestamp(baseTime, associationTime);
    }

    public static boolean isPairingStop(HosEldObcEntry uvaEntry)
    {
        // Setting bit 0x400 in the event trigger alone makes the stop a pairing stop, whatever the
        // speeds.
        if ((uvaEntry.getEventTrigger() & 0x400) != 0)
        {
            return true;
        }

        // With known speeds and a positive threshold, a stop above the threshold counts as pairing stop
        float vehicleSpeed = uvaEntry.getVehicleSpeed();
        float triggeringSpeed = uvaEntry.getTrigThresholdSpeed();
        // -1.0F marks an unknown speed. With speed 12.0 and threshold 10.0 the result is true;
        // with equal values, a zero threshold or either speed unknown it is false.
        if (vehicleSpeed != -1.0F && triggeringSpeed != -1.0F && triggeringSpeed > 0)
        {
            return vehicleSpeed > triggeringSpeed;
        }
        return false;
    }

	/**
	 * Get UVA graph data for the day day
     * @param utcDayStart - day start in UTC time for which graph data will be retrieved
     * @param boundaryDutyStatusChanges - day duty status changes prepared from OBC UVA boundary event entries
     * @param defaultMoveStatus - duty status used for movement, depending on vehicle HOS exempt status
	 * @return graph data
	 */
	private IUvaReviewGraphData getUvaGraphData(DTDateTime utcDayStart,
                                                List<Tuple<String, IDutyStatusDriverLogEntry>> boundaryDutyStatusChanges,
                                                int defaultMoveStatus)
	{
        // Measure get current data duration

        PerformanceTimer perfTimer = new PerformanceTimer();
		perfTimer.start();
        // The UTC day start is turned back to local time so that the log day's end can be taken
        // using the driver log's day start hour.
        DTDateTime currentDateLocal = DTUtils.toLocal(utcDayStart);
        Logger.get().i(LOG_TAG, String.format("getUvaGraphData(): current local date %1$s", currentDateLocal));
        final int dayStartHour = mDriverLog.getDayStartHour();
        DTDateTime nextDateLocal = currentDateLocal.getDayEnd(dayStartHour);
        // One second past the UTC day end; the rule lookup below subtracts that second again, so
        // the rule in force at the very end of the day is the one used.
        DTDateTime weekViewMode = DTUtils.fromLocal(nextDateLocal).getDateOffsetBySeconds(1);

        // Get the current daily log details
        Logger.get().z(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): Point1=%1$.6fs", perfTimer.getElapsedTimeAtThisPointFromStart()));

        // Daily log details normal list
        final List<IDriverLogEntry> currentDailyLogDetails = new ArrayList<>();
        // Original daily log details normal list
        final List<IDriverLogEntry> originalDailyLogDetails = new ArrayList<>();
        // Original daily extra log entries
        final List<IDriverLogEntry> originalDailyLogDetailsExtra = new ArrayList<>();

        // Current daily driver log entries
        final List<IDriverLogEntry> currentDailyLogEntries = new ArrayList<>();
        //Original daily driver log entries
        final List<IDriverLogEntry> originalDailyLogEntries = new ArrayList<>();

        // Add entries identities for the day
        final List<String> boundaryEvenIDSList = new ArrayList<>();

        // Add boundary entries to daily set
        IDutyStatusDriverLogEntry currentDuty = null;
        // Each entry goes into both the entry lists and the detail lists in the order the builder
        // produced them; the first one is kept as currentDuty.
        for (int i = 0; i < boundaryDutyStatusChanges.size(); i++)
        {
			Tuple<String, IDutyStatusDriverLogEntry> dutyChange = boundaryDutyStatusChanges.get(i);
			IDutyStatusDriverLogEntry dutyStatusEntry = dutyChange.getSecond();
			boundaryEvenIDSList.add(dutyChange.getFirst());

            if (i == 0)
			{
                currentDuty = dutyStatusEntry;
            }
            addDriverLogEntryToDriverLogEntries(dutyStatusEntry, currentDailyLogEntries, originalDailyLogEntries);
            addDriverLogEntryToLogDetailNormalList(dutyStatusEntry, currentDailyLogDetails, originalDailyLogDetails,
                    originalDailyLogDetailsExtra);
        }
		Logger.get().i(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): AddedLogDetail=%1$.6fs", perfTimer.getElapsedTimeAtThisPointFromStart()));

        // Default hos status
        int lastLoggedHosStatus = defaultMoveStatus;
        // An empty day gives 0. A first entry with status 2 gives 3. Otherwise the move status is
        // used, so a day that opens with a stop (status 3) gets 2 on a non-exempt vehicle and 3 on
        // an exempt one.
        if (currentDuty == null)
        {
            lastLoggedHosStatus = 0;
        }
        else if (currentDuty.getDutyStatus() == 2)
        {
            lastLoggedHosStatus = 3;
        }
        // The four daily totals are read right after this call through static getters that take no
        // arguments; keep them after the calculation, since nothing else here passes the day's
        // entries to GraphicLogUtils.
        GraphicLogUtils.calculateFourStatusTime(currentDailyLogEntries, utcDayStart, lastLoggedHosStatus, dayStartHour);

        // Current daily amounts
        final int currentDailyOffDuty = GraphicLogUtils.getDailyOffDutySeconds();
        final int currentDailySleep = GraphicLogUtils.getDailySleeperBerthSeconds();
        final int currentDailyDrive = GraphicLogUtils.getDailyDriveSeconds();
        final int currentDailyOnDuty = GraphicLogUtils.getDailyOnDutySeconds();
        Logger.get().i(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): currentDailyCalc=%1$.6fs", perfTimer.getElapsedTimeAtThisPointFromStart()));

        // Get the current rule abbreviation
        int ruleId = mDriverLog.getLastHosRuleIdByTime(weekViewMode.getDateOffsetBySeconds(-1));
        IHosRule ruleInfo = Config.getInstance().getHosRules().getRule(ruleId);
        // If Config has no rule for the id, the abbreviation is an empty string rather than null.
        String ruleAbbrev = (ruleInfo != null) ? ruleInfo.getRuleAbbreviation() : "";
        Logger.get().z(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): ruleInfo=%1$.6fs", perfTimer.getElapsedTimeAtThisPointFromStart()));

        final String driverInfo = GraphicLogUtils.getDriverInfo(true);
        final String vehicleInfo = GraphicLogUtils.getLinkedVehicleName();
        Logger.get().i(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): vehicle=%1$.6fs", perfTimer.getElapsedTimeAtThisPointFromStart()));

        // Total observed driver and vehicle data
        IUvaReviewGraphData graphData = mUvaReviewFactory.createUvaReviewGraphData(DTUtils.fromLocal(currentDateLocal), driverInfo, vehicleInfo, boundaryEvenIDSList);

        // Add totals for selected day
		graphData.addCurrentDaily(mUvaReviewFactory.createHosGraphDataDaily(graphData, ruleAbbrev, mLogDisplayDays, currentDailyOffDuty, currentDailySleep,
                													   currentDailyDrive, currentDailyOnDuty, currentDailyLogEntries, currentDailyLogDetails, lastLoggedHosStatus, true));
        // Add original totals for selected day
        graphData.addOriginalDaily(mUvaReviewFactory.createHosGraphDataDaily(graphData, ruleAbbrev, mLogDisplayDays, 0, 0, 0, 0, originalDailyLogEntries, originalDailyLogDetails,
                                                                         lastLoggedHosStatus, true ));

        Logger.get().i(LOG_TAG, "getUvaGraphData(): daily log details count = " + currentDailyLogDetails.size());
        Logger.get().i(LOG_TAG, "getUvaGraphData(): daily driver log entries count = " + currentDailyLogEntries.size());
		double totalTime = perfTimer.getElapsedTimeAtThisPointFromStart();
		Logger.get().i(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): total=%1$.6fs", totalTime));

		// Records the whole per-day duration, from the timer start up to this point, in the shared
		// histogram; the histogram is then logged with its current contents.
		mTimeHistogram.addValue(totalTime);
		Logger.get().i(LOG_TAG, String.format(Locale.US, "getUvaGraphData(): DailyDataLoad=%1$s", mTimeHistogram));

        return graphData;
	}

	/**
     * Add driver log entries to normal and original list
     * @param dle - log entry to be added
     * @param normalList - log entry list to be added for normal state
     * @param originalList - log entry list to be added for original state
	 */
	private void addDriverLogEntryToDriverLogEntries(IDriverLogEntry dle,
												List<IDriverLogEntry> normalList, List<IDriverLogEntry> originalList)
	{
		// Both lists receive the same entry object, so a change made to it through one list shows
		// in the other.
		normalList.add(dle);
		originalList.add(dle);
	}
	
	/**
     * Add log entry to normal list, original list and extra list
     * @param dle - log entry to be added
     * @param normalList - log entry list to be added for normal state
     * @param originalList - log entry list to be added for original state
     * @param originalListExtra - log entry list to be added for original state as extra
	 */
	private void addDriverLogEntryToLogDetailNormalList(IDriverLogEntry dle, List<IDriverLogEntry> normalList,
														List<IDriverLogEntry> originalList, List<IDriverLogEntry> originalListExtra)
	{
		// The entry object is added to all three lists passed in.
		normalList.add(dle);
		originalList.add(dle);
		originalListExtra.add(dle);
	}
}
